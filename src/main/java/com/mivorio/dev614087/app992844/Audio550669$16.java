package com.mivorio.dev614087.app992844;

/**
 * A load callback bound to one audio item. It hands the loaded info to the owning Audio550680.
 */
final class Audio550669$16
  implements PageFetchTask.LoadCallback
{
  final Audio550680 this$0;
  final AudioItem val$a;

  Audio550669$16(Audio550680 paramAudio550669, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio550669;
    this.val$a = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(ItemInfo paramItemInfo)
  {
    this.this$0.showTrackInfo(this.val$a, paramItemInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the message; every other code is ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.lastBadHtml = paramString;
    }
  }
}
