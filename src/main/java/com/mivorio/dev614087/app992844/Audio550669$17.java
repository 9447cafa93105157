package com.mivorio.dev614087.app992844;

/**
 * Fills the track info fields from the item and the looked-up info, then shows dialog 2.
 */
final class Audio550669$17
  implements DialogCallback
{
  final Audio550669 this$0;
  final AudioItem val$a;

  Audio550669$17(Audio550669 paramAudio550669, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio550669;
    this.val$a = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audio550669.access$5300(this.this$0);
    this.this$0.trackInfoTitle = this.val$a.title;
    // Without info, artist, album and year are set to empty strings so no values from the previous
    // track remain.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoComment = "";
    this.this$0.trackInfoLocation = this.val$a.location;
    Audio550669.access$5100(this.this$0);
    // Marked ready only after every field is assigned and before the dialog is shown.
    this.this$0.trackInfoReady = true;
    Audio550669.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
