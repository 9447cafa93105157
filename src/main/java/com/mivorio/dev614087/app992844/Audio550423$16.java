package com.mivorio.dev614087.app992844;

final class Audio550423$16 implements PageFetchTask.LoadCallback {
    final Audio550680 owner;
    final AudioItem item;

    Audio550423$16(Audio550680 audio550423, AudioItem audioitem)
    {
        owner = audio550423;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 are kept as the last error message; any other code is dropped.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    @Override
    public final void onLoaded(ItemInfo iteminfo)
    {
        owner.showTrackInfo(item, iteminfo);
    }
}
