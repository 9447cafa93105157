package com.mivorio.dev614087.app992844;

final class Audio550678$16 implements PageFetchTask.LoadCallback {
    final Audio550678 owner;
    final AudioItem audioItem;
    
    Audio550678$16(final Audio550678 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onLoaded(final ItemInfo itemInfo) {
        // Success is passed through unchanged.
        Audio550678.showTrackInfo(this.owner, this.audioItem, itemInfo);
    }
    
    /**
     * Any other code leaves the previous trackInfoError in place and does nothing else.
     */
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 keep their message.
        if (code == -3 || code == -1) {
            this.owner.trackInfoError = message;
        }
    }
}
