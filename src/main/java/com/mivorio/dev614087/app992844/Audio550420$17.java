package com.mivorio.dev614087.app992844;

final class Audio550420$17 implements DialogCallback
{
    final AudioItem audioItem;
    final Audio550420 audio;
    
    Audio550420$17(final Audio550420 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo item) {
        // Dialog 3 is dismissed before the info fields are rebuilt and dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio550420.clearTrackInfo(this.audio);
        audio.infoName = this.audioItem.name;
        if (item != null) {
            audio.infoTitle = item.title;
            audio.infoArtist = item.artist;
            audio.infoAlbum = item.album;
        }
        else {
            audio.infoTitle = "";
            audio.infoArtist = "";
            audio.infoAlbum = "";
        }
        audio.infoExtra = "";
        audio.infoDescription = this.audioItem.description;
        Audio550420.updateTrackInfo(this.audio);
        audio.infoReady = true;
        Audio550420.refreshDisplay(this.audio);
        this.audio.showDialog(2);
    }
}
