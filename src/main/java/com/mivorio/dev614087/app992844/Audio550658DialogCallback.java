/*
 * Callback that receives the TrackInfo for one AudioItem and moves Audio550680 from dialog 3 to
 * dialog 2, rebuilding its track info fields in between.
 */
package com.mivorio.dev614087.app992844;

final class Audio550658DialogCallback implements DialogCallback 
{
	final Audio550680 owner;
	final AudioItem item;

	/**
	 * Without info, artist, album and year become empty strings. The station text is always cleared, and the
	 * description always comes from the item. Dialog 2 opens only after showingTrackInfo is set.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.owner.removeDialog(3);
		// The reset happens after dialog 3 is removed and before any field is assigned.
		Audio550680.resetTrackInfo(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		if (info != null) 
		{
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// updateTrackInfo follows the last field assignment, and refreshDisplay follows the flag.
		Audio550680.updateTrackInfo(this.owner);
		this.owner.showingTrackInfo = true;
		Audio550680.refreshDisplay(this.owner);
		this.owner.showDialog(2);
		return;
	}

	Audio550658DialogCallback(Audio550680 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}
}
