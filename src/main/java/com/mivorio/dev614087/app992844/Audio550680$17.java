package com.mivorio.dev614087.app992844;

/**
 * Fills the track info fields for the item and switches from dialog 3 to dialog 2. A null
 * trackinfo blanks artist, album and year so no values from a previous item remain.
 */
final class Audio550680$17
    implements DialogCallback
{

    final Audio550680 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio550680.resetTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for items.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio550680.updateTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        Audio550680.refreshDisplay(this$0);
        this$0.showDialog(2);
    }

    Audio550680$17(Audio550680 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
