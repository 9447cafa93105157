/*
 * Opens dialog 2 on an Audio550673 for an AudioItem without tag data. It closes dialog 3, resets
 * the fields, sets the title and description from the item and leaves the artist, album, year and
 * shoutcast text empty.
 */
package com.mivorio.dev614087.app992844;

final class Audio550673TrackInfoRunnable implements Runnable
{
    final Audio550673 activity;
    final AudioItem item;

    Audio550673TrackInfoRunnable(Audio550673 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        activity.resetTrackInfo();
        // updateTrackInfo applies the blanked artist, album and year; the view is refreshed after.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfo();
        // The flag is set after updateTrackInfo and before refreshDisplay, matching
        // Audio550673DialogCallback.
        this.activity.showingTrackInfo = true;
        activity.refreshDisplay();
        activity.showDialog(2);
    }
}
