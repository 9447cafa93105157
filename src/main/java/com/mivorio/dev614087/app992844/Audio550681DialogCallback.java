/*
 * Receives the result of a track-info lookup for one item and puts it on the Audio550680 screen.
 * Title and description always come from the item. Artist, album and year come from the result
 * when there is one. The steps run in a fixed order: dialog 3 is removed, the fields are reset and
 * filled, updateTrackInfo and refreshDisplay run, and dialog 2 is shown.
 */
package com.mivorio.dev614087.app992844;

final class Audio550681DialogCallback implements DialogCallback
{
	final Audio550680 audio;
	final AudioItem item;

	Audio550681DialogCallback(Audio550680 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Removing dialog 3 first means it is gone on both branches below, whether or not a result
		// arrived.
		audio.removeDialog(3);
		Audio550680.resetTrackInfo(audio);

		audio.trackInfoTitle = item.title;
		// Without track info the artist, album and year fall back to empty strings.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast text is always cleared because this path shows an item, not a stream.
		audio.trackInfoShoutcast = "";
		// The description is taken from the item even when trackInfo is non-null, because
		// TrackInfo's own fields are not read for it.
		audio.trackInfoDescription = item.description;
		Audio550680.updateTrackInfo(audio);

		// The flag is set before the UI refresh so that the refresh runs with track info marked as
		// showing.
		audio.showingTrackInfo = true;
		Audio550680.refreshDisplay(audio);

		audio.showDialog(2);		
	}
}
