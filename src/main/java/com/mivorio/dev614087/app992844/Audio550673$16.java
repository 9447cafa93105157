package com.mivorio.dev614087.app992844;

final class Audio550673$16 implements PageFetchTask.LoadCallback
{
    final Audio550673 activity;
    final AudioItem item;

    Audio550673$16(Audio550673 activity, AudioItem audioitem)
    {
        this.activity = activity;
        this.item = audioitem;
    }

    @Override
    public final void onLoaded(ItemInfo result)
    {
        this.activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep the message. All other error codes are ignored.
        if (code == -3 || code == -1)
        {
            this.activity.lastBadHtml = message;
        }
    }
}
