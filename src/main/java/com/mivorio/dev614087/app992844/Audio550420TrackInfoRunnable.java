/*
 * Opens dialog 2 for an AudioItem without any tag lookup. It closes dialog 3, resets the info
 * fields, fills the title and description from the item and blanks everything else.
 */
package com.mivorio.dev614087.app992844;

final class Audio550420TrackInfoRunnable implements Runnable
{
    final AudioItem audioItem;
    final Audio550680 audio;
    
    Audio550420TrackInfoRunnable(final Audio550680 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        // This path shows dialog 2 with only the item's name and description.
        this.audio.removeDialog(3);
        Audio550680.resetTrackInfo(this.audio);
        audio.trackInfoTitle = this.audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.audioItem.description;
        // Called only after all six fields are assigned. The flag is set and the display refreshed
        // before the dialog opens.
        Audio550680.updateTrackInfo(this.audio);
        audio.showingTrackInfo = true;
        Audio550680.refreshDisplay(this.audio);
        this.audio.showDialog(2);
    }
}
