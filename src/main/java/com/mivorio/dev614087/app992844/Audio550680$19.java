package com.mivorio.dev614087.app992844;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
 */
final class Audio550680$19
    implements Runnable
{

    final Audio550680 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio550680$19(Audio550680 audio)
    {
        this$0 = audio;
    }
}
