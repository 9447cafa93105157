/*
 * Bridges a PageFetchTask load for one item back to the Audio550680 screen. A successful load is
 * handed to showTrackInfo together with the item, and a failed one only records the URL.
 */
package com.mivorio.dev614087.app992844;

final class Audio550681TrackInfoListener implements PageFetchTask.LoadCallback
{
	final Audio550680 audio;
	final AudioItem item;
	
	Audio550681TrackInfoListener(Audio550680 audio, AudioItem item)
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
	
	/**
	 * Any other error code leaves lastBadUrl unchanged, and this callback changes nothing on the
	 * screen for it.
	 */
	@Override
	public final void onError(String url, int code)
	{
		// Keep the station URL for these error codes
		if (code == -3 || code == -1)
		{
			audio.lastBadUrl = url;
		}
	}
}
