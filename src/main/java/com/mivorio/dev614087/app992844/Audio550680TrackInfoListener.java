/*
 * Holds one Audio550680 and one AudioItem. onLoaded passes the ItemInfo and that item to
 * showTrackInfo, and onError writes lastBadUrl for only two error codes.
 */
package com.mivorio.dev614087.app992844;

/**
 * Callback for a page fetch tied to one item. A successful result is forwarded with that item.
 */
final class Audio550680TrackInfoListener implements PageFetchTask.LoadCallback
{

    final Audio550680 audio;
    final AudioItem item;

    @Override
    public final void onLoaded(ItemInfo itemInfo)
    {
        audio.showTrackInfo(item, itemInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the failing station URL in lastBadUrl. Every other error is
        // ignored.
        if (code == -3 || code == -1)
        {
            // This replaces any earlier value, and the code itself is not kept.
            audio.lastBadUrl = url;
            return;
        } else
        {
            return;
        }
    }

    Audio550680TrackInfoListener(Audio550680 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
