package com.mivorio.dev614087.app992844;

final class Audio550681$17 implements DialogCallback
{
	final Audio550681 audio;
	final AudioItem item;

	Audio550681$17(Audio550681 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.disableControlsForLongOperation();

		audio.trackTitle = item.title;
		// Without track info the artist, album and year fall back to empty strings.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		// The shoutcast text is always cleared because this path shows an item, not a stream.
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.stopUpdateWithoutStoppingServiceLoop();

		// The flag is set before the UI refresh so that the refresh runs with track info marked as
		// showing.
		audio.showingTrackInfo = true;
		audio.updateUIFromServiceOnServiceThread();

		audio.showDialog(2);		
	}
}
