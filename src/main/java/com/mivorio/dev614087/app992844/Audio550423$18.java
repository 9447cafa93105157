package com.mivorio.dev614087.app992844;

/**
 * Fallback that opens the info dialog with only title and location filled.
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
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio550680.updateTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audio550680.refreshDisplay(owner);
        owner.showDialog(2);
    }
}
