/*
 * Failure path of a tag lookup for Audio550680. It uses the unable_to_get_track_info string and
 * leaves the track info fields and showingTrackInfo unchanged.
 */
package com.mivorio.dev614087.app992844;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast.
 */
final class Audio550680ErrorRunnable
    implements Runnable
{

    final Audio550680 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio550680ErrorRunnable(Audio550680 audio)
    {
        this.audio = audio;
    }
}
