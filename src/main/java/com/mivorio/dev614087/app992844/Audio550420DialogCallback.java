/*
 * Receives a TrackInfo, or null, for one AudioItem and rebuilds the track info fields of the
 * Audio550680 instance from it, then swaps dialog 3 for dialog 2. The item supplies the title and
 * description, and the result supplies the artist, album and year.
 */
package com.mivorio.dev614087.app992844;

final class Audio550420DialogCallback implements DialogCallback
{
    final AudioItem audioItem;
    final Audio550680 audio;
    
    Audio550420DialogCallback(final Audio550680 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is dismissed before the info fields are rebuilt and dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio550680.resetTrackInfo(this.audio);
        audio.trackInfoTitle = this.audioItem.title;
        // A null result still opens dialog 2, with empty strings for the three tagged fields.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.audioItem.description;
        Audio550680.updateTrackInfo(this.audio);
        audio.showingTrackInfo = true;
        Audio550680.refreshDisplay(this.audio);
        this.audio.showDialog(2);
    }
}
