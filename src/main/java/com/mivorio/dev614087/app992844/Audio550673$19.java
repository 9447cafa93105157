package com.mivorio.dev614087.app992844;

import android.widget.Toast;

final class Audio550673$19
    implements Runnable
{

    final Audio550673 activity;

    Audio550673$19(Audio550673 activity1)
    {
        activity = activity1;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
