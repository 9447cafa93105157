/*
 * Receives a TrackInfo lookup result for one AudioItem and rewrites Audio550680's track info
 * fields from it, closing dialog 3 first and opening dialog 2 last. The AudioItem is the only
 * source of the title and description, and TrackInfo, when not null, is the only source of the
 * artist, album and year.
 */
package com.mivorio.dev614087.app992844;

final class Audio550678DialogCallback implements DialogCallback {
    final Audio550680 owner;
    final AudioItem audioItem;
    
    Audio550678DialogCallback(final Audio550680 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        // The reset runs after the dialog removal and before any field is assigned.
        Audio550680.resetTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.audioItem.title;
        // Without TrackInfo, artist, album and year become empty strings. The shoutcast field is
        // always cleared here.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        // Taken from the item on both branches.
        this.owner.trackInfoDescription = this.audioItem.description;
        Audio550680.updateTrackInfo(this.owner);
        // The flag and the hidden fields are set after the views are updated and before dialog 2
        // is shown.
        this.owner.showingTrackInfo = true;
        Audio550680.refreshDisplay(this.owner);
        this.owner.showDialog(2);
    }
}
