/*
 * Handles a TrackInfo result, possibly null, for one AudioItem on behalf of Audio550680. It
 * rewrites the track info fields in a fixed order: reset, title, tagged fields, shoutcast text and
 * description. It then calls updateTrackInfo, sets the showingTrackInfo flag and calls
 * refreshDisplay.
 */
package com.mivorio.dev614087.app992844;

final class Audio550422DialogCallback implements DialogCallback {
    final  Audio550680 outer;
	  final  AudioItem item;
		
    Audio550422DialogCallback(  Audio550680 audio,   AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
           Audio550680.resetTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // With info present, the artist, album and year are copied as given. Without it they
        // become empty strings.
        if(info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // The station text is always cleared, even when info is present.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
           Audio550680.updateTrackInfo(this.outer);
        // Set before dialog 2 is shown.
        this.outer.showingTrackInfo = true;
           Audio550680.refreshDisplay(this.outer);
        this.outer.showDialog(2);
    }
}
