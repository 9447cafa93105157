package com.mivorio.dev614087.app992844;

/**
 * Fills the track info fields from the item and the looked-up info, then shows dialog 2.
 */
final class Audio550669$17
  implements DialogCallback
{
  final Audio550680 this$0;
  final AudioItem val$a;

  Audio550669$17(Audio550680 paramAudio550669, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio550669;
    this.val$a = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audio550680.resetTrackInfo(this.this$0);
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
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    Audio550680.updateTrackInfo(this.this$0);
    // Marked ready only after every field is assigned and before the dialog is shown.
    this.this$0.showingTrackInfo = true;
    Audio550680.refreshDisplay(this.this$0);
    this.this$0.showDialog(2);
  }
}
