package com.mivorio.dev614087.app992844;

final class Audio550422$17 implements DialogCallback {
    final  Audio550422 outer;
	  final  AudioItem item;
		
    Audio550422$17(  Audio550422 audio,   AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
           Audio550422.access$5300(this.outer);
        this.outer.trackTitle = this.item.title;
        if(info != null) {
            this.outer.trackArtist = info.artist;
            this.outer.trackAlbum = info.album;
            this.outer.trackGenre = info.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }

        // The comment is always cleared, even when info is present.
        this.outer.trackComment = "";
        this.outer.trackLocation = this.item.location;
           Audio550422.access$5100(this.outer);
        // Set before dialog 2 is shown.
        this.outer.trackInfoShown = true;
           Audio550422.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
