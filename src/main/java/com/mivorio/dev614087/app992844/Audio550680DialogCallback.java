/*
 * Completion callback of a tag lookup for one AudioItem. It writes into the shared track info
 * fields of the Audio550680 given at construction and finishes by setting showingTrackInfo,
 * refreshing and opening dialog 2.
 */
package com.mivorio.dev614087.app992844;

/**
 * Fills the track info fields for the item and switches from dialog 3 to dialog 2. A null
 * trackInfo blanks artist, album and year so no values from a previous item remain.
 */
final class Audio550680DialogCallback
    implements DialogCallback
{

    final Audio550680 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        // Runs after dialog 3 is removed and before the title is assigned.
        Audio550680.resetTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for items.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Called only after all six fields are assigned.
        Audio550680.updateTrackInfo(audio);
        audio.showingTrackInfo = true;
        Audio550680.refreshDisplay(audio);
        audio.showDialog(2);
    }

    Audio550680DialogCallback(Audio550680 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
