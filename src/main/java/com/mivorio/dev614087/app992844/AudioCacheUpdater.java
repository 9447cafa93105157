/*
 * Each request runs on the worker thread, and the index it changes is only written back, never
 * registered. Without a registered map, a fresh map is read from the file, or starts empty when
 * there is no file.
 */
package com.mivorio.dev614087.app992844;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded in the cache index AUDIO_CACHE_FILENAME, which is not the
 * cache service's current one (its registered map, or else the index read from its file), and
 * writes that file. Broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). Started as a foreground service, so it shows its own notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.KEY");
        final File file = getFileStreamPath(fileName);
        String action = "com.mivorio.dev614087.app992844.AudioCacheUpdater.broadcast.ERROR";
        // When a map is registered, the change goes into it, so its status listener also hears
        // DOWNLOADED.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        try {
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists()) {
                    map.readFrom(file);
                }
            }
            // The lock is set first, through item(), which creates the entry if needed. Once
            // locked, the entry counts as cached for isCached and is never trimmed by later
            // additions.
            map.setLocked(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The file is written even when it did not exist before, holding the map's entries
            // plus this key.
            map.writeTo(file);
            action = "com.mivorio.dev614087.app992844.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
