/*
 * Ends a failed track info lookup on Audio550680 without touching its track info fields or
 * showingTrackInfo, and without opening dialog 2.
 */
package com.mivorio.dev614087.app992844;

import android.widget.Toast;

final class Audio550421ErrorRunnable implements Runnable
{
    final Audio550680 audio;
    
    Audio550421ErrorRunnable(final Audio550680 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast in place of dialog 2.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
