package com.mivorio.dev614087.app992844;

final class Audio550421$18 implements Runnable
{
    final AudioItem audioItem;
    final Audio550421 audio;
    
    Audio550421$18(final Audio550421 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        // This path shows dialog 2 with only the item's name and description. Unlike the callback
        // path, the display is refreshed before the fields are filled.
        this.audio.removeDialog(3);
        Audio550421.clearTrackInfo(this.audio);
        Audio550421.refreshDisplay(this.audio);
        audio.infoName = this.audioItem.name;
        audio.infoTitle = "";
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoExtra = "";
        audio.infoDescription = this.audioItem.description;
        Audio550421.updateTrackInfo(this.audio);
        audio.infoReady = true;
        this.audio.showDialog(2);
    }
}
