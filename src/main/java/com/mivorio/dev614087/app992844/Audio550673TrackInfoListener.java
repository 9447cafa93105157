/*
 * Load callback binding one AudioItem to an Audio550673 instance. A loaded ItemInfo goes to
 * showTrackInfo with that item, and URLs from -3 or -1 errors go to lastBadUrl.
 */
package com.mivorio.dev614087.app992844;

final class Audio550673TrackInfoListener implements PageFetchTask.LoadCallback
{
    final Audio550673 activity;
    final AudioItem item;

    Audio550673TrackInfoListener(Audio550673 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ItemInfo result)
    {
        this.activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the message. All other error codes are ignored.
        if (code == -3 || code == -1)
        {
            this.activity.lastBadUrl = url;
        }
    }
}
