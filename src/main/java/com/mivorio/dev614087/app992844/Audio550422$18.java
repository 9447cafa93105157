package com.mivorio.dev614087.app992844;

final class Audio550422$18 implements Runnable {
    final  Audio550422 outer;
	  final  AudioItem item;
		
    Audio550422$18(  Audio550422 audio,   AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This path has no TrackInfo, so all metadata apart from the title and location is
        // blanked.
        this.outer.removeDialog(3);
        	Audio550422.access$5300(this.outer);
        	Audio550422.access$5500(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackLocation = this.item.location;
           Audio550422.access$5100(this.outer);
        // Set before dialog 2 is shown, as in the TrackInfo path.
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}
