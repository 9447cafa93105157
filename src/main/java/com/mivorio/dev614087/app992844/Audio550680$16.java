package com.mivorio.dev614087.app992844;

/**
 * Callback for a page fetch tied to one item. A successful result is forwarded with that item.
 */
final class Audio550680$16 implements PageFetchTask.LoadCallback
{

    final Audio550680 this$0;
    final AudioItem val$item;

    @Override
    public final void onLoaded(ItemInfo itemInfo)
    {
        this$0.showTrackInfo(val$item, itemInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the failing station URL in lastBadHtml. Every other error is
        // ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
            return;
        } else
        {
            return;
        }
    }

    Audio550680$16(Audio550680 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
