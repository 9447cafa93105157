/*
 * Reports a failed track info lookup with a long toast. It leaves the track info fields and
 * showingTrackInfo unchanged and opens no dialog.
 */
package com.mivorio.dev614087.app992844;

import android.widget.Toast;

final class Audio550423ErrorRunnable implements Runnable {
    final Audio550680 owner;

    Audio550423ErrorRunnable(Audio550680 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
