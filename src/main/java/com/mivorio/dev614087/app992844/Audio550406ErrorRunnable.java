/*
 * Dismisses dialog 3 on the Audio550406, which also serves as the toast's context, and shows a
 * long toast saying the track information could not be fetched.
 */
package com.mivorio.dev614087.app992844;

import android.widget.Toast;

final class Audio550406ErrorRunnable implements Runnable {
    private final Audio550406 audio;

    Audio550406ErrorRunnable(Audio550406 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
