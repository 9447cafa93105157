/*
 * Fallback display path. It closes dialog 3, resets Audio550680's track info fields and fills them
 * from the AudioItem with empty artist, album, year and shoutcast text, then refreshes and opens
 * dialog 2.
 */
package com.mivorio.dev614087.app992844;

/**
 * Shows the same dialog using only the item's title and description, with all other fields blank.
 */
final class Audio550669TrackInfoRunnable
  implements Runnable
{
  final Audio550680 audio;
  final AudioItem item;

  Audio550669TrackInfoRunnable(Audio550680 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio550680.resetTrackInfo(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Uses the same order as Audio550669DialogCallback: updateTrackInfo, then the flag,
    // refreshDisplay and dialog 2.
    Audio550680.updateTrackInfo(this.audio);
    // Set only after all fields are assigned.
    this.audio.showingTrackInfo = true;
    Audio550680.refreshDisplay(this.audio);
    this.audio.showDialog(2);
  }
}
