/*
 * Copies the item's title and description into the screen's track-info fields and blanks the other
 * four, then refreshes the display with showingTrackInfo already set. Dialog 3 is removed before
 * anything changes, and dialog 2 is shown last.
 */
package com.mivorio.dev614087.app992844;

/**
 * Fallback when no track info is available. It shows the same dialog as a null result.
 */
final class Audio550680TrackInfoRunnable
    implements Runnable
{

    final Audio550680 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio550680.resetTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // updateTrackInfo runs only after all six fields are assigned, so it sees the item's
        // values and not what resetTrackInfo left.
        Audio550680.updateTrackInfo(audio);
        audio.showingTrackInfo = true;
        Audio550680.refreshDisplay(audio);
        audio.showDialog(2);
    }

    Audio550680TrackInfoRunnable(Audio550680 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
