package com.mivorio.dev614087.app992844;

import android.widget.Toast;

final class Audio550681$19 implements Runnable
{
	final Audio550680 audio;

	Audio550681$19(Audio550680 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
