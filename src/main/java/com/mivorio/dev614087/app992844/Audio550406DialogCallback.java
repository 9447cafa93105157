package com.mivorio.dev614087.app992844;

final class Audio550406DialogCallback implements DialogCallback {
    final Audio550406 audio;
    final AudioItem item;

    Audio550406DialogCallback(Audio550406 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and year
     * blank. All fields are set before updateTrackInfo and refreshDisplay.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.refreshDisplay();
        audio.showDialog(2);
    }
}
