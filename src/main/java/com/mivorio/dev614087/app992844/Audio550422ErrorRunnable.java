/*
 * Ends a failed track info lookup for Audio550680.
 */
package com.mivorio.dev614087.app992844;

import android.widget.Toast;

final class Audio550422ErrorRunnable implements Runnable {
    final  Audio550680 outer;

    Audio550422ErrorRunnable(  Audio550680 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Shown after dialog 3 is removed, using the long duration. The info fields and
        // showingTrackInfo stay as they were.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
