/*
 * Failure path of a track info lookup. It shows a long toast with the unable_to_get_track_info
 * string and makes no change to the track info fields or showingTrackInfo.
 */
package com.mivorio.dev614087.app992844;

import android.widget.Toast;

final class Audio550658ErrorRunnable implements Runnable 
{
	final Audio550680 owner;

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}

	Audio550658ErrorRunnable(Audio550680 audio) 
	{
		this.owner = audio;
	}
}
