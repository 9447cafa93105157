/*
 * Ties a page fetch to one Audio550680 and one AudioItem given at construction. A loaded ItemInfo
 * is routed to showTrackInfo, and the URL of a -3 or -1 error goes to lastBadUrl.
 */
package com.mivorio.dev614087.app992844;

final class Audio550678TrackInfoListener implements PageFetchTask.LoadCallback {
    final Audio550680 owner;
    final AudioItem audioItem;
    
    Audio550678TrackInfoListener(final Audio550680 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onLoaded(final ItemInfo itemInfo) {
        // Success is passed through unchanged.
        this.owner.showTrackInfo(this.audioItem, itemInfo);
    }
    
    /**
     * Any other code leaves the previous lastBadUrl in place and does nothing else.
     */
    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 keep their message.
        if (code == -3 || code == -1) {
            // Later matching errors overwrite this, and the code value is not stored.
            this.owner.lastBadUrl = url;
        }
    }
}
