package com.mivorio.dev614087.app992844;

import android.widget.Toast;

final class Audio550678$19 implements Runnable {
    final Audio550680 owner;
    
    Audio550678$19(final Audio550680 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
