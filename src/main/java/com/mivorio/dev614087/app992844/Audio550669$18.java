package com.mivorio.dev614087.app992844;

/**
 * Shows the same dialog using only the item's title and location, with all other fields blank.
 */
final class Audio550669$18
  implements Runnable
{
  final Audio550680 this$0;
  final AudioItem val$a;

  Audio550669$18(Audio550680 paramAudio550669, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio550669;
    this.val$a = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio550680.resetTrackInfo(this.this$0);
    this.this$0.trackInfoTitle = this.val$a.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    Audio550680.updateTrackInfo(this.this$0);
    // Set only after all fields are assigned.
    this.this$0.showingTrackInfo = true;
    Audio550680.refreshDisplay(this.this$0);
    this.this$0.showDialog(2);
  }
}
