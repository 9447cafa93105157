/*
 * Applies a TrackInfo result for one AudioItem to an Audio550673 instance. Unlike the Audio550680
 * callbacks, it calls resetTrackInfo, updateTrackInfo and refreshDisplay as instance methods. The
 * sequence is: close dialog 3, reset, assign the fields, update, set showingTrackInfo, refresh,
 * and open dialog 2.
 */
package com.mivorio.dev614087.app992844;

final class Audio550673DialogCallback
    implements DialogCallback
{
    final Audio550673 activity;
    final AudioItem item;

    Audio550673DialogCallback(Audio550673 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked so values from an earlier track
        // do not remain.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared here. updateTrackInfo runs only after every field is set.
        activity.trackInfoShoutcast = "";
        // The description comes from the item even when TrackInfo is present.
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        activity.refreshDisplay();
        this.activity.showDialog(2);
    }
}
