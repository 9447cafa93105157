/*
 * Page fetch callback bound to one Audio550680 and one AudioItem. A loaded ItemInfo is passed to
 * showTrackInfo with that item, and a -3 or -1 error stores the URL.
 */
package com.mivorio.dev614087.app992844;

final class Audio550658TrackInfoListener implements PageFetchTask.LoadCallback
{
	final Audio550680 owner;
	final AudioItem item;

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 mark the item as failed. Other codes leave lastBadUrl as it was.
		if ((code == -3) || (code == -1))
			this.owner.lastBadUrl = url;
		return;
	}

	@Override
	public final void onLoaded(ItemInfo loadResult)
	{
		this.owner.showTrackInfo(this.item, loadResult);
		return;
	}

	Audio550658TrackInfoListener(Audio550680 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}
}
