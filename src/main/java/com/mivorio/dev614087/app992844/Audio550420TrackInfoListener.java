/*
 * Forwards a page fetch outcome for one AudioItem to Audio550680. A loaded ItemInfo goes to
 * showTrackInfo with that item, and an error with code -3 or -1 stores its URL in lastBadUrl.
 */
package com.mivorio.dev614087.app992844;

/**
 * Callback for one item's info load. It keeps the activity and the item that was asked for, so the
 * result lands on that activity.
 */
final class Audio550420TrackInfoListener implements PageFetchTask.LoadCallback
{
    final AudioItem audioItem;
    final Audio550680 audio;
    
    Audio550420TrackInfoListener(final Audio550680 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onLoaded(final ItemInfo info) {
        this.audio.showTrackInfo(this.audioItem, info);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only these codes carry a message worth keeping
        if (code != -3 && code != -1) {
            return;
        }
        // This overwrites any earlier value, so lastBadUrl holds only the latest matching URL.
        audio.lastBadUrl = url;
    }
}
