/*
 * Fills an Audio550406's track-info fields from an AudioItem alone, then swaps dialog 3 for dialog
 * 2.
 */
package com.mivorio.dev614087.app992844;

final class Audio550406TrackInfoRunnable implements Runnable {
    final Audio550406 audio;
    final AudioItem item;

    Audio550406TrackInfoRunnable(Audio550406 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows only the item's own title and description, with the other fields blank.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        // The fields are assigned between resetTrackInfo and updateTrackInfo, and showingTrackInfo
        // is set before refreshDisplay, so both calls run with this item's values already in
        // place.
        audio.resetTrackInfo();
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.refreshDisplay();
        audio.showDialog(2);
    }
}
