/*
 * Runs one save request at a time on the worker thread and writes nothing unless AudioCacheService
 * has a map registered under that file name. The map is written while its lock is held, so it
 * cannot change mid-write. The result goes out as a local broadcast that carries every extra of
 * the request.
 */
package com.mivorio.dev614087.app992844;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in internal
 * storage. Broadcasts SAVED, or ERROR when there is no such map or the write fails, with FILENAME.
 * Started as a foreground service, so it shows its own notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification is built on the audio_cache channel with a sync icon and no text.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default, so a missing map and a failed write produce the same broadcast.
        String action = "com.mivorio.dev614087.app992844.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(fileName));
                action = "com.mivorio.dev614087.app992844.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
