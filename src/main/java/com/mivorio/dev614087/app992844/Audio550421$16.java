package com.mivorio.dev614087.app992844;

/**
 * Callback for one item's info load. It keeps the activity and the item that was asked for, so the
 * result lands on that activity.
 */
final class Audio550421$16 implements PageFetchTask.LoadCallback
{
    final AudioItem audioItem;
    final Audio550680 audio;
    
    Audio550421$16(final Audio550680 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onLoaded(final ItemInfo item) {
        this.audio.showTrackInfo(this.audioItem, item);
    }
    
    @Override
    public final void onError(final String message, final int alertBitmapResource) {
        // Only these codes carry a message worth keeping
        if (alertBitmapResource != -3 && alertBitmapResource != -1) {
            return;
        }
        audio.lastBadHtml = message;
    }
}
