/*
 * Instances hold a fixed Audio550680 and AudioItem. onLoaded forwards to showTrackInfo, and
 * onError may store the URL.
 */
package com.mivorio.dev614087.app992844;

/**
 * A load callback bound to one audio item. It hands the loaded info to the owning Audio550680.
 */
final class Audio550669TrackInfoListener
  implements PageFetchTask.LoadCallback
{
  final Audio550680 audio;
  final AudioItem item;

  Audio550669TrackInfoListener(Audio550680 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(ItemInfo info)
  {
    this.audio.showTrackInfo(this.item, info);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 record the message; every other code is ignored.
    if ((code == -3) || (code == -1)) {
      // This replaces any earlier value, and the error code itself is not kept.
      this.audio.lastBadUrl = url;
    }
  }
}
