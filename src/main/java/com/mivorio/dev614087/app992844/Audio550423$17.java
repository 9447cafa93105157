package com.mivorio.dev614087.app992844;

final class Audio550423$17 implements DialogCallback {
    final Audio550680 owner;
    final AudioItem item;

    Audio550423$17(Audio550680 audio550423, AudioItem audioitem)
    {
        owner = audio550423;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio550680.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre blanked so values
        // from an earlier track do not show.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio550680.updateTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audio550680.refreshDisplay(owner);
        owner.showDialog(2);
    }
}
