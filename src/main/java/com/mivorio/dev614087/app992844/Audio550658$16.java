package com.mivorio.dev614087.app992844;

final class Audio550658$16 implements PageFetchTask.LoadCallback
{
	final Audio550680 owner;
	final AudioItem item;

	@Override
	public final void onError(String id, int rc)
	{
		// Only codes -3 and -1 mark the item as failed. Other codes leave lastBadHtml as it was.
		if ((rc == -3) || (rc == -1))
			this.owner.lastBadHtml = id;
		return;
	}

	@Override
	public final void onLoaded(ItemInfo loadResult)
	{
		this.owner.showTrackInfo(this.item, loadResult);
		return;
	}

	Audio550658$16(Audio550680 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}
}
