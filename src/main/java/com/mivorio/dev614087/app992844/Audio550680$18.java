package com.mivorio.dev614087.app992844;

/**
 * Fallback when no track info is available. It shows the same dialog as a null result.
 */
final class Audio550680$18
    implements Runnable
{

    final Audio550680 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio550680.resetTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio550680.updateTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        Audio550680.refreshDisplay(this$0);
        this$0.showDialog(2);
    }

    Audio550680$18(Audio550680 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
