package com.mivorio.dev614087.app992844;

final class Audio550423$16 implements PageFetchTask.LoadCallback {
    final Audio550423 owner;
    final AudioItem item;

    Audio550423$16(Audio550423 audio550423, AudioItem audioitem)
    {
        owner = audio550423;
        item = audioitem;
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // Only codes -3 and -1 are kept as the last error message; any other code is dropped.
        if(i == -3 || i == -1)
            owner.lastErrorMessage = s;
    }

    @Override
    public final void onLoaded(ItemInfo iteminfo)
    {
        Audio550423.access$3300(owner, item, iteminfo);
    }
}
