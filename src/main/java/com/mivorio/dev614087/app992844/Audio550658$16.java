package com.mivorio.dev614087.app992844;

final class Audio550658$16 implements PageFetchTask.ResultListener
{
	final Audio550658 owner;
	final AudioItem item;

	@Override
	public final void onPathResult(String id, int rc)
	{
		// Only codes -3 and -1 mark the item as failed. Other codes leave failedItemId as it was.
		if ((rc == -3) || (rc == -1))
			this.owner.failedItemId = id;
		return;
	}

	@Override
	public final void onItemInfo(LoadResult loadResult)
	{
		Audio550658.access$3300(this.owner, this.item, loadResult);
		return;
	}

	Audio550658$16(Audio550658 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}
}
