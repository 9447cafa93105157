package com.mivorio.dev614087.app992844;

import android.os.AsyncTask;

/**
 * The common base of the track-info tasks. A screen keeps the running one in one field and cancels
 * it. Results reach the callbacks on the UI thread.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
