/*
 * Applies a TrackInfo lookup result for one AudioItem to Audio550680's track info fields. It
 * closes dialog 3 before anything else and opens dialog 2 last, with the reset, field assignments,
 * updateTrackInfo, flag and refreshDisplay in between.
 */
package com.mivorio.dev614087.app992844;

final class Audio550423DialogCallback implements DialogCallback {
    final Audio550680 owner;
    final AudioItem item;

    Audio550423DialogCallback(Audio550680 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audio550680.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked so values
        // from an earlier track do not show.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared on both branches, so shoutcast text never carries over into this dialog.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio550680.updateTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audio550680.refreshDisplay(owner);
        owner.showDialog(2);
    }
}
