/*
 * Builds a TrackInfo from the tags in a packaged asset's byte range using the platform metadata
 * retriever, then passes the result, or null, to the DialogCallback given at construction.
 */
package com.mivorio.dev614087.app992844;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, given as an AssetFileDescriptor, and hands them to the
 * callback; null when they can't be read. The descriptor is closed afterwards.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final DialogCallback callback;

    AssetTrackInfoTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's slice of the shared file
            // descriptor, and only the first descriptor passed in is read.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The retriever is released before the descriptor is closed.
                retriever.release();
                files[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
