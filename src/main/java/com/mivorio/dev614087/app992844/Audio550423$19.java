package com.mivorio.dev614087.app992844;

import android.widget.Toast;

final class Audio550423$19 implements Runnable {
    final Audio550680 owner;

    Audio550423$19(Audio550680 audio550423)
    {
        owner = audio550423;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
