package com.mivorio.dev614087.app992844;

final class Audio550681$16 implements PageFetchTask.LoadCallback
{
	final Audio550680 audio;
	final AudioItem item;
	
	Audio550681$16(Audio550680 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ItemInfo itemInfo)
	{
		// Passes the item along so the handler knows which item the info belongs to.
		audio.showTrackInfo(item, itemInfo);		
	}
	
	@Override
	public final void onError(String html, int errorType)
	{
		// Keep the returned html for these error types
		if (errorType == -3 || errorType == -1)
		{
			audio.lastBadHtml = html;
		}
	}
}
