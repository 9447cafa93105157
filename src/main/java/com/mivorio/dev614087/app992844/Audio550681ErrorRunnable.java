/*
 * Ends a failed track-info lookup: it removes dialog 3 and shows a long toast saying the info
 * could not be fetched.
 */
package com.mivorio.dev614087.app992844;

import android.widget.Toast;

final class Audio550681ErrorRunnable implements Runnable
{
	final Audio550680 audio;

	Audio550681ErrorRunnable(Audio550680 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
