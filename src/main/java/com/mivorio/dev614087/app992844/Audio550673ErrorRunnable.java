/*
 * Failure path for Audio550673. It closes dialog 3 and shows the unable_to_get_track_info string
 * as a long toast, leaving the track info fields and showingTrackInfo unchanged.
 */
package com.mivorio.dev614087.app992844;

import android.widget.Toast;

final class Audio550673ErrorRunnable
    implements Runnable
{

    final Audio550673 activity;

    Audio550673ErrorRunnable(Audio550673 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
