/*
 * Closes dialog 3 and rebuilds Audio550680's track info fields from an AudioItem alone, with the
 * artist, album, year and shoutcast text set to empty strings. It then sets showingTrackInfo,
 * refreshes and opens dialog 2.
 */
package com.mivorio.dev614087.app992844;

/**
 * Fallback that opens the info dialog with only title and description filled.
 */
final class Audio550423TrackInfoRunnable implements Runnable {
    final Audio550680 owner;
    final AudioItem item;

    Audio550423TrackInfoRunnable(Audio550680 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio550680.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Called after every field is assigned.
        Audio550680.updateTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audio550680.refreshDisplay(owner);
        owner.showDialog(2);
    }
}
