/*
 * Shows the item's title and description as track info with every other field blank, after
 * removing dialog 3, and finishes by showing dialog 2.
 */
package com.mivorio.dev614087.app992844;

final class Audio550681TrackInfoRunnable implements Runnable
{
	final Audio550680 audio;
	final AudioItem item;

	Audio550681TrackInfoRunnable(Audio550680 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio550680.resetTrackInfo(audio);
		// Unlike the track-info callback, the UI is refreshed before the fields and flag change.
		Audio550680.refreshDisplay(audio);

		audio.trackInfoTitle = item.title;
		// No track info is available here, so these fields are always blank.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio550680.updateTrackInfo(audio);
		// The flag is set only after refreshDisplay has run, so that refresh still sees the value
		// the flag had before this call.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
