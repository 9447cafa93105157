/*
 * Completion callback of a track info lookup. Every call closes dialog 3, resets and rewrites all
 * six shared track info fields on Audio550680 and reopens dialog 2, so the latest call's values
 * replace earlier ones.
 */
package com.mivorio.dev614087.app992844;

/**
 * Fills the track info fields from the item and the looked-up info, then shows dialog 2.
 */
final class Audio550669DialogCallback
  implements DialogCallback
{
  final Audio550680 audio;
  final AudioItem item;

  Audio550669DialogCallback(Audio550680 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio550680.resetTrackInfo(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // Without info, artist, album and year are set to empty strings so no values from the previous
    // track remain.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The shoutcast text is cleared on both branches, and the description always comes from the
    // item, not from the lookup.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio550680.updateTrackInfo(this.audio);
    // Marked ready only after every field is assigned and before the dialog is shown.
    this.audio.showingTrackInfo = true;
    Audio550680.refreshDisplay(this.audio);
    this.audio.showDialog(2);
  }
}
