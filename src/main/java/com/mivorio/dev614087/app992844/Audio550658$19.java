package com.mivorio.dev614087.app992844;

import android.widget.Toast;

final class Audio550658$19 implements Runnable 
{
	final Audio550680 owner;

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		// Dialog 3 is closed first. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
		return;
	}

	Audio550658$19(Audio550680 audio) 
	{
		this.owner = audio;
	}
}
