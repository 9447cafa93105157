package com.mivorio.dev614087.app992844;

import android.widget.Toast;

final class Audio550422$19 implements Runnable {
    final  Audio550680 outer;

    Audio550422$19(  Audio550680 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
