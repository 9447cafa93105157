package com.mivorio.dev614087.app992844;

final class Audio550681$18 implements Runnable
{
	final Audio550681 audio;
	final AudioItem item;

	Audio550681$18(Audio550681 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.disableControlsForLongOperation();
		// Unlike the track-info callback, the UI is refreshed before the fields and flag change.
		audio.updateUIFromServiceOnServiceThread();

		audio.trackTitle = item.title;
		// No track info is available here, so these fields are always blank.
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.stopUpdateWithoutStoppingServiceLoop();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
