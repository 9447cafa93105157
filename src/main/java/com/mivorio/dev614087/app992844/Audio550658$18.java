package com.mivorio.dev614087.app992844;

final class Audio550658$18 implements Runnable 
{
	final Audio550658 owner;
	final AudioItem item;

	/**
	 * This is the no-info path. Only the title and description are kept, and dialog 2 opens with
	 * trackInfoReady already true.
	 */
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Audio550658.access$5300(this.owner);
		Audio550658.access$5500(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoGenre = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio550658.access$5100(this.owner);
		this.owner.trackInfoReady = true;
		this.owner.showDialog(2);
		return;
	}

	Audio550658$18(Audio550658 audio, AudioItem audioItem) 
	{
		this.owner = audio;
		this.item = audioItem;
	}
}
