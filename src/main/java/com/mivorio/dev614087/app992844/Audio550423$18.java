package com.mivorio.dev614087.app992844;

/**
 * Fallback that opens the info dialog with only title and location filled; unlike the track-info
 * callback, access$5500 runs before the fields are set.
 */
final class Audio550423$18 implements Runnable {
    final Audio550423 owner;
    final AudioItem item;

    Audio550423$18(Audio550423 audio550423, AudioItem audioitem)
    {
        owner = audio550423;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio550423.access$5300(owner);
        Audio550423.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audio550423.access$5100(owner);
        owner.infoDialogShown = true;
        owner.showDialog(2);
    }
}
