/*
 * Opens dialog 2 for an AudioItem with no tag lookup, closing dialog 3 first. Apart from the
 * missing artist, album and year, it runs the same field sequence as Audio550422DialogCallback.
 */
package com.mivorio.dev614087.app992844;

final class Audio550422TrackInfoRunnable implements Runnable {
    final  Audio550680 outer;
	  final  AudioItem item;
		
    Audio550422TrackInfoRunnable(  Audio550680 audio,   AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This path has no TrackInfo, so all metadata apart from the title and description is
        // blanked.
        this.outer.removeDialog(3);
        	Audio550680.resetTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
           // Runs once all six fields hold their values. The title and description come straight
           // from the item.
           Audio550680.updateTrackInfo(this.outer);
        // Set before dialog 2 is shown, as in the TrackInfo path.
        this.outer.showingTrackInfo = true;
        Audio550680.refreshDisplay(this.outer);
        this.outer.showDialog(2);
    }
}
