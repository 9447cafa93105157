package com.mivorio.dev614087.app992844;

final class Audio550673$18 implements Runnable
{
    final Audio550673 activity;
    final AudioItem item;

    Audio550673$18(Audio550673 activity, AudioItem audioitem)
    {
        this.activity = activity;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        activity.resetTrackInfo();
        // The view is refreshed before the fields are set. updateTrackInfo then applies the blanked
        // artist, album and year.
        activity.refreshDisplay();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
