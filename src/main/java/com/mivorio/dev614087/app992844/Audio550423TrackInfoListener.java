/*
 * Load callback for one AudioItem. onLoaded hands the ItemInfo and that item to
 * Audio550680.showTrackInfo, while onError may record the URL.
 */
package com.mivorio.dev614087.app992844;

final class Audio550423TrackInfoListener implements PageFetchTask.LoadCallback {
    final Audio550680 owner;
    final AudioItem item;

    Audio550423TrackInfoListener(Audio550680 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 are kept as the last error message; any other code is dropped.
        if(code == -3 || code == -1)
            owner.lastBadUrl = url;
    }

    @Override
    public final void onLoaded(ItemInfo info)
    {
        // The item is the one captured at construction, not one taken from the result.
        owner.showTrackInfo(item, info);
    }
}
