/*
 * Closes dialog 3 on Audio550680 and reports a failed lookup as a long toast with the
 * unable_to_get_track_info string. No info fields change.
 */
package com.mivorio.dev614087.app992844;

import android.widget.Toast;

final class Audio550678ErrorRunnable implements Runnable {
    final Audio550680 owner;
    
    Audio550678ErrorRunnable(final Audio550680 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
