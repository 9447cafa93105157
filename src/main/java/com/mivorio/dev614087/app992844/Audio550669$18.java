package com.mivorio.dev614087.app992844;

/**
 * Shows the same dialog using only the item's title and location, with all other fields blank.
 */
final class Audio550669$18
  implements Runnable
{
  final Audio550669 this$0;
  final AudioItem val$a;

  Audio550669$18(Audio550669 paramAudio550669, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio550669;
    this.val$a = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio550669.access$5300(this.this$0);
    Audio550669.access$5500(this.this$0);
    this.this$0.trackInfoTitle = this.val$a.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoComment = "";
    this.this$0.trackInfoLocation = this.val$a.location;
    Audio550669.access$5100(this.this$0);
    // Set only after all fields are assigned.
    this.this$0.trackInfoReady = true;
    this.this$0.showDialog(2);
  }
}
