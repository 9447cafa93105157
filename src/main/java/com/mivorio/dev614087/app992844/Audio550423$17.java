package com.mivorio.dev614087.app992844;

final class Audio550423$17 implements DialogCallback {
    final Audio550423 owner;
    final AudioItem item;

    Audio550423$17(Audio550423 audio550423, AudioItem audioitem)
    {
        owner = audio550423;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio550423.access$5300(owner);
        owner.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre blanked so values
        // from an earlier track do not show.
        if(trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audio550423.access$5100(owner);
        owner.infoDialogShown = true;
        Audio550423.access$5500(owner);
        owner.showDialog(2);
    }
}
