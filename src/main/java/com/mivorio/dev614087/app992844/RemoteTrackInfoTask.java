/*
 * Reads artist, album and year from a track's URL on a background thread and delivers them to a
 * dialog callback on the UI thread.
 */
package com.mivorio.dev614087.app992844;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track, given by its URL, and hands them to the callback; null when
 * they can't be read.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final DialogCallback callback;

    RemoteTrackInfoTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // A new retriever is made for each call and released in finally, whether the read succeeds
        // or fails.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is read, and no extra request headers are sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Runs on the UI thread, so the callback may touch views.
        callback.onTrackInfo(trackInfo);
    }
}
