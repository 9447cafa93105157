package com.mivorio.dev614087.app992844;

/**
 * Fallback that opens the info dialog with only title and location filled; unlike the track-info
 * callback, refreshDisplay runs before the fields are set.
 */
final class Audio550423$18 implements Runnable {
    final Audio550680 owner;
    final AudioItem item;

    Audio550423$18(Audio550680 audio550423, AudioItem audioitem)
    {
        owner = audio550423;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio550680.resetTrackInfo(owner);
        Audio550680.refreshDisplay(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio550680.updateTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
