/*
 * Runs one load request at a time on the IntentService worker thread. The index file is read into
 * a fresh map sized by AudioCacheService.defaultCacheSize(), which has no delete listener. The map
 * is registered only after the whole file has been read, so a partly read map is never registered.
 */
package com.mivorio.dev614087.app992844;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache index FILENAME from internal storage into a new map and registers it with
 * AudioCacheService under that name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with the
 * request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.FILENAME");
        final File file = getFileStreamPath(fileName);
        // FILE_NOT_FOUND stays the action only when the file does not exist; every other path
        // overwrites it.
        String action = "com.mivorio.dev614087.app992844.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (file.exists()) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try {
                map.readFrom(file);
                AudioCacheService.registerCacheMap(fileName, map);
                action = "com.mivorio.dev614087.app992844.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                action = "com.mivorio.dev614087.app992844.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied into the broadcast, so receivers can tell which
        // file and which merge choice the result belongs to.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
