/*
 * Shows dialog 2 for an AudioItem with no TrackInfo. It closes dialog 3, resets and refills
 * Audio550680's track info fields, then updates, sets showingTrackInfo, refreshes and opens the
 * dialog.
 */
package com.mivorio.dev614087.app992844;

final class Audio550678TrackInfoRunnable implements Runnable {
    final Audio550680 owner;
    final AudioItem audioItem;
    
    Audio550678TrackInfoRunnable(final Audio550680 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio550680.resetTrackInfo(this.owner);
        // Every field except title and description is left empty.
        this.owner.trackInfoTitle = this.audioItem.title;
        // These empty strings match the null-TrackInfo branch of Audio550678DialogCallback, so
        // both paths give the same field values when a lookup is missing.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        Audio550680.updateTrackInfo(this.owner);
        this.owner.showingTrackInfo = true;
        Audio550680.refreshDisplay(this.owner);
        this.owner.showDialog(2);
    }
}
