/*
 * Shows dialog 2 for an AudioItem when no tag data is available, after closing dialog 3 and
 * resetting the info fields.
 */
package com.mivorio.dev614087.app992844;

final class Audio550658TrackInfoRunnable implements Runnable 
{
	final Audio550680 owner;
	final AudioItem item;

	/**
	 * This is the no-info path. Only the title and description are kept, and dialog 2 opens with
	 * showingTrackInfo already true.
	 */
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Audio550680.resetTrackInfo(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// The artist, album, year and shoutcast text are set to empty strings, as in the null
		// branch of Audio550658DialogCallback.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio550680.updateTrackInfo(this.owner);
		this.owner.showingTrackInfo = true;
		Audio550680.refreshDisplay(this.owner);
		this.owner.showDialog(2);
		return;
	}

	Audio550658TrackInfoRunnable(Audio550680 audio, AudioItem audioItem) 
	{
		this.owner = audio;
		this.item = audioItem;
	}
}
