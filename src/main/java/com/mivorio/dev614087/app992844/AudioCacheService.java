/*
 * Runs as a bound and started Android service that keeps a map of cached audio files, keyed by
 * source URI, and drives separate worker services through in-process local broadcasts. Requests
 * come in through onStartCommand actions or the AudioCacheApi methods. Downloads are sent to
 * FileDownloader, map saves to AudioCacheSaver, map loads to AudioCacheLoader, and downloads that
 * belong to another cache file go to AudioCacheUpdater. Four inner receivers take the workers'
 * result broadcasts, update currentMap, pendingUrls and activeTaskCount, and re-broadcast
 * AudioCache events. A foreground progress notification stays up while counted downloads run; when
 * the count reaches zero it is removed and any unsaved changes are saved.
 */
package com.mivorio.dev614087.app992844;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one current cache map (currentMap) for the cache file named currentFileName. Other maps
 * are kept in the static cacheMaps registry under their own file names.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Handles FileDownloader results. Every action is acted on only when FROM_URI is non-empty and
     * either the download was started for the current cache file or currentMap already has an
     * entry for that URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.AUDIO_CACHE_FILENAME");
            // True only when the broadcast's AUDIO_CACHE_FILENAME equals currentFileName;
            // startDownload stamps that extra with the file name current at start time. A missing
            // extra gives false.
            final boolean isCurrentCacheFile = cacheFileName != null && cacheFileName.equals(currentFileName);
            // DOWNLOADING adds the URI to pendingUrls, so the terminal broadcast later knows this
            // download is counted in activeTaskCount. It then forwards the event as an AudioCache
            // DOWNLOADING broadcast.
            if ("com.mivorio.dev614087.app992844.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCacheFile || currentMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // startDownload normally added the URI already; pendingUrls is a set, so
                    // adding it again keeps one entry.
                    addPendingUrl(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev614087.app992844.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev614087.app992844.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev614087.app992844.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.mivorio.dev614087.app992844.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCacheFile || currentMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.TO_PATH");
                    // The finished item is locked and marked DOWNLOADED. deleteCacheFile is the
                    // place that unlocks it again.
                    currentMap.setLocked(fromUri, true);
                    currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // The PendingIntent passed to startDownload rides along in the download intent
                    // and is fired here once the file is complete. If it has been cancelled, the
                    // exception is swallowed and nothing plays.
                    if (intent.getBooleanExtra("com.mivorio.dev614087.app992844.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app992844.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // This must be read before the URI is removed from pendingUrls; after the
                    // removal isPendingDownload would always return false.
                    boolean removedPending = isCurrentCacheFile || isPendingDownload(fromUri);
                    // pendingUrls goes back to null when empty; addPendingUrl recreates it lazily
                    // and isPendingDownload treats null as empty.
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // Worked case: two downloads started give activeTaskCount 2. The first
                    // DOWNLOADED makes it 1 and the notification stays; the second makes it 0,
                    // which saves changed data and removes the notification. The clamp keeps an
                    // extra result from driving the count negative.
                    if (removedPending) {
                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Download belongs to another cache file: hand it to the updater
                if ( !isCurrentCacheFile ) {
                    // This runs whenever the broadcast names a different cache file, even when the
                    // block above also ran because currentMap holds the URI. It needs the file
                    // name, URI and path all non-empty.
                    String toPath = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.TO_PATH");
                    if ( cacheFileName != null && !cacheFileName.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty() ) {
                        // The updater intent starts from a copy of every incoming extra, so
                        // AUTOPLAY and AUTOPLAY_INTENT travel with it. KEY and PATH are then
                        // added. ContextCompat uses startForegroundService on API 26 and above and
                        // startService below.
                        Intent updaterIntent = new Intent(
                                "com.mivorio.dev614087.app992844.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(), AudioCacheUpdater.class
                        );
                        if ( intent != null ) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.mivorio.dev614087.app992844.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        updaterIntent.putExtra("com.mivorio.dev614087.app992844.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.mivorio.dev614087.app992844.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            // PROGRESS changes only the notification, never the map. The text shown is the last
            // path segment of TO_PATH.
            if ("com.mivorio.dev614087.app992844.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCacheFile || currentMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev614087.app992844.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev614087.app992844.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        // Example: "/x/audio_cache/a.mp3" gives "a.mp3". A backslash is tried only
                        // when there is no '/'. A name with neither separator is shown whole.
                        int p = toPath.lastIndexOf('/');
                        if (p < 0)
                            p = toPath.lastIndexOf('\\');
                        if (p >= 0)
                            fileName = toPath.substring(p + 1);
                        else
                            fileName = toPath;
                    }
                    // The shared builder is reused, so this text and progress remain on later
                    // notifications built from it. Using the foreground notification ID replaces
                    // that notification in place.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Every matching item gets CANCELLED. The task count drops only when this download was
            // counted, meaning it was started for the current file or is still in pendingUrls.
            if ("com.mivorio.dev614087.app992844.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCacheFile || currentMap.contains(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentCacheFile || isPendingDownload(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // With an ERROR_MESSAGE the error is reported for this URI; otherwise a generic error
            // with an empty FILE is sent.
            if ("com.mivorio.dev614087.app992844.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCacheFile || currentMap.contains(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorFor(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentCacheFile || isPendingDownload(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheSaver results only for the name in savingFileName; results for any other
     * name are ignored. Each of the three outcomes clears savingFileName and then starts the
     * queued load, if a name is queued.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614087.app992844.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.FILENAME");
                // A save for another name started after this one replaces savingFileName, so this
                // result would then be dropped.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The time the save started: a change made while it ran still counts as
                    // unsaved.
                    lastSavedTime = saveStartedTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev614087.app992844.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev614087.app992844.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared so a later startSaveFile for the same name is no longer skipped.
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // loadFile does nothing if that name is already loading; queuedFileName is
                        // cleared in either case.
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            // lastSavedTime is left unchanged on cancel, so hasChangedSinceSave stays true and the
            // next saveIfChanged tries again.
            if ("com.mivorio.dev614087.app992844.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev614087.app992844.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Failed saves also leave lastSavedTime unchanged and report a generic error.
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheLoader results for two kinds of load. Plain loads are started by loadFile
     * and tracked through loadingFileName. Merge-and-delete loads are started by queueLoad, carry
     * MERGE_AND_DELETE, and are not tracked.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614087.app992844.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app992844.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Loaded file is not the current cache file, merge and delete it,
                    // but don't change current file setting.
                    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                        // The loaded map is looked up in cacheMaps by the loaded file's name; if
                        // nothing is registered under it, the broadcast has no effect.
                        AudioCacheMap otherMap = getCacheMap(fileName);
                        if (otherMap != null) {
                            if (otherMap != null) {
                                otherMap.deleteListener = mapDeleteListener;
                                otherMap.statusListener = broadcastStatusListener;
                                if (otherMap != currentMap) {
                                    if (currentMap != null) {
                                        // The current entries are merged into the loaded map. That
                                        // map then becomes currentMap and is registered under
                                        // currentFileName, so the current name now owns the
                                        // combined data.
                                        otherMap.mergeFrom(currentMap);
                                    }
                                }
                                currentMap = otherMap;
                                registerCacheMap(currentFileName, currentMap);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The old file is deleted asynchronously and the delete
                            // result is not used.
                            final File file = getFileStreamPath(fileName);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(deleted -> {
                                    // nothing to do
                                }).execute(path);
                            }
                            // The name is marked not found so queueLoad will not request it again.
                            // Its registry entry is removed, and lastChangedTime is bumped so
                            // saveIfChanged will persist the merged map.
                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(fileName);
                            }
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                } else {
                    // LOADED for a plain load switches files only when it matches currentFileName.
                    // loadingFileName is cleared only after switchToFile. If no map is registered
                    // under the name, switchToFile calls loadFile, and a load started by loadFile
                    // is then skipped because loadingFileName still holds this name.
                    if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName)) {
                        // Passing merge=true folds the entries currentMap gathered during the load
                        // into the loaded map, when the loaded map is a different object.
                        switchToFile(fileName, true);
                        // A queued request for the same file is satisfied by this load.
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName != null && fileName.equals(loadingFileName)) {
                        // Another file than the current one: its map stays registered under its
                        // name for a later switch.
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            // Only a cancel for the tracked plain load is reported; clearing loadingFileName lets
            // the same name be loaded again.
            if ("com.mivorio.dev614087.app992844.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            // For merge-and-delete loads a missing file is only recorded in preferences, with no
            // broadcast. For the tracked plain load it is reported as a generic error.
            if ("com.mivorio.dev614087.app992844.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app992844.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            // Errors in merge-and-delete loads are ignored and not recorded, so a later queueLoad
            // can ask for the same file again.
            if ("com.mivorio.dev614087.app992844.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app992844.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheUpdater results, keyed by the KEY extra, for downloads that finished under
     * another cache file. The task count changes only for keys still in pendingUrls.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean removedPending;
            // SAVED fires the autoplay intent and broadcasts DOWNLOADED whether or not the key was
            // pending. Only a pending key also frees a task slot.
            if ( "com.mivorio.dev614087.app992844.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                final String key = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.KEY");
                if ( key != null && key.length() > 0 ) {
                    final String path = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev614087.app992844.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app992844.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if ( isPendingDownload(key) ) {
                        removedPending = true;
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (removedPending) {
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ( "com.mivorio.dev614087.app992844.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                final String key = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removedPending = true;
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (removedPending) {
                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ( "com.mivorio.dev614087.app992844.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                final String key = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removedPending = true;
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeTaskCount--;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * SharedPreferences file that holds the not-found markers written by markNotFound.
     */
    private static final String PREFS_FILENAME = "AudioCacheService";
    /**
     * Marker key is this prefix plus the cache file name; for example "cache2" is stored as
     * "notfound_cache2".
     */
    private static final String KEY_PREFIX_NOT_FOUND = "notfound_";
    /**
     * Name of the cache file that currentMap belongs to. It is set only by switchToFile, and empty
     * means no file has been chosen.
     */
    private String currentFileName = "";
    /**
     * Name whose load waits for the running save to finish. The shown code only ever clears it.
     */
    private String queuedFileName = "";
    /**
     * Name of the plain load in progress. It is "" when idle and reset in onCreate once the loader
     * receiver is registered.
     */
    private String loadingFileName;
    /**
     * Name of the save in progress. It is "" when idle, and startSaveFile skips that same name
     * while it is set.
     */
    private String savingFileName;
    /**
     * Changes count as unsaved while lastChangedTime > lastSavedTime. Example: a change at 100, a
     * save started at 200, a change at 250, then SAVED at 300 sets lastSavedTime to 200, so the
     * data is still unsaved.
     */
    private long lastChangedTime;
    private long lastSavedTime;
    /**
     * Recorded by startSaveFile and copied into lastSavedTime only when SAVED arrives.
     */
    private long saveStartedTime;
    /**
     * Every event this service sends or receives goes through this in-process
     * LocalBroadcastManager.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static and created lazily as a ConcurrentHashMap. It is shared by every instance of the
     * service and lasts as long as the process, across onDestroy.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Counts downloads shown under the foreground notification. It rises in
     * showForegroundNotification and falls on terminal results for pending URLs, never below zero.
     */
    private int activeTaskCount;
    /**
     * URLs whose download is in flight and counted in activeTaskCount. It is null rather than
     * empty when nothing is pending.
     */
    private Set<String> pendingUrls;
    /**
     * Created once and shared by the foreground notification and every progress update.
     */
    private NotificationCompat.Builder progressNotificationBuilder;

    /**
     * Turns the map's own file-delete results into DELETED or ERROR broadcasts carrying the key
     * and path.
     */
    private AudioCacheMap.FileDeleteListener mapDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onDeleteResult(String key, String filePath, boolean deleted) {
            if (deleted)
                broadcastDeleted(key, filePath);
            else
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * Built at construction with defaultCacheSize(). Its status listener is attached only in
     * onCreate, so status changes made before then send no broadcast.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);

    /**
     * Every status change marks the data as changed, broadcasts STATUS_CHANGE with the state's
     * enum name and the key, and then forwards the change to externalStatusListener when one is
     * set.
     */
    private AudioCacheApi.StatusListener broadcastStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev614087.app992844.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev614087.app992844.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev614087.app992844.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };
    private AudioCacheApi.StatusListener externalStatusListener;

    /**
     * Bound clients get a ServiceBinder wrapping this instance and call the AudioCacheApi methods
     * on it directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets the static AudioCacheMap.cacheDirectory to "<app cache dir>/audio_cache", creates the
     * notification channel, and registers the four receivers once each.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.cacheDirectory = new File(getCacheDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only on API 26 and above. The id "audio_cache" must match the one used in
        // getNotificationBuilder, and the channel is low importance with no badge, lights or
        // vibration and is hidden on the lock screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final String channelId = "audio_cache";
            NotificationChannel notificationChannel = new NotificationChannel(channelId
                    , getString(R.string.audio_manager_notification_channel)
                    , NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A null map or the shared EMPTY map is replaced by a fresh one, so status listeners are
        // never attached to EMPTY.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
        }
        currentMap.statusListener = broadcastStatusListener;
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app992844.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev614087.app992844.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev614087.app992844.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev614087.app992844.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app992844.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app992844.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev614087.app992844.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app992844.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The name trackers are reset as each receiver is registered, so no leftover name
                // blocks a new save or load.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app992844.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev614087.app992844.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev614087.app992844.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app992844.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if ( updaterReceiver == null ) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app992844.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev614087.app992844.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app992844.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if ( updaterReceiver != null ) {
                broadcastManager.registerReceiver(updaterReceiver,filter);
            }
        }
    }

    /**
     * Unregisters the receivers and clears the name trackers. It then starts a save of changed
     * data while currentMap still exists, and detaches and drops the map. After this, the API
     * getters return their empty defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if ( updaterReceiver != null ) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaveFile registers currentMap in the static registry before the map reference is
        // dropped below.
        saveIfChanged();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE
     * fall back to currentFileName when FILENAME is missing or empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev614087.app992844.AudioCache.action.START")) {

        }
        if (action.equals("com.mivorio.dev614087.app992844.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev614087.app992844.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when there are unsaved changes; without
            // it, the save always runs.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveFile(fileName);
            }
        }
        if (action.equals("com.mivorio.dev614087.app992844.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        }
        if (action.equals("com.mivorio.dev614087.app992844.AudioCache.action.SET_ITEM")) {

        }
        if (action.equals("com.mivorio.dev614087.app992844.AudioCache.action.DOWNLOAD")) {
            final String key = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.FROM_URI");
            boolean forceDownload = intent.getBooleanExtra("com.mivorio.dev614087.app992844.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev614087.app992844.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app992844.extra.AUTOPLAY_INTENT");
            startDownload(key, forceDownload, autoplay, autoplayIntent);
        }
        if (action.equals("com.mivorio.dev614087.app992844.AudioCache.action.DELETE")) {
            final String key = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.FROM_URI");
            deleteCacheFile(key);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Size given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }
    /**
     * Null or empty names are ignored. A null map removes the entry for the name; otherwise the
     * map replaces any earlier one under that name.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {

        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                }
                else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }
    /**
     * Returns null for null or empty names, before anything has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }
    /**
     * With a registered map, adopts it and, when merge is true and it is a different object,
     * merges the current entries into it. With no registered map, it registers a fresh empty map,
     * makes it current and starts a load of the file. In that branch the previous map is dropped
     * whatever merge says. currentFileName is set last in both cases.
     */
    private void switchToFile(String fileName, boolean merge) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            currentMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
            currentMap.statusListener = broadcastStatusListener;
            registerCacheMap(fileName, currentMap);
            loadFile(fileName);
        } else {
            map.deleteListener = mapDeleteListener;
            map.statusListener = broadcastStatusListener;
            if (merge && currentMap != null) {
                if ( map != currentMap ) {
                    map.mergeFrom(currentMap);
                }
            }
            currentMap = map;
        }
        currentFileName = fileName;
    }
    /**
     * apply() writes the marker asynchronously. Null or empty names are not recorded.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(KEY_PREFIX_NOT_FOUND + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Null or empty names and names never marked give false.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(KEY_PREFIX_NOT_FOUND + fileName, false);
            }
        }
        return false;
    }
    /**
     * The map is registered under fileName before the saver starts, and the saver intent carries
     * only the name. A save for a different name while one runs replaces savingFileName.
     */
    private void startSaveFile(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, map);
            intent.putExtra("com.mivorio.dev614087.app992844.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartedTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }
    private void saveFile(String fileName) {
        startSaveFile(fileName, currentMap);
    }
    /**
     * Saves under currentFileName; if that is empty, startSaveFile does nothing.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaveFile(currentFileName, currentMap);
        }
    }
    /**
     * Registers currentMap under the current name before saving it, as setCurrentFile needs before
     * it switches maps.
     */
    private void saveCurrentFile() {
        registerCacheMap(currentFileName, currentMap);
        saveFile(currentFileName);
    }
    private boolean hasChangedSinceSave() {
        return lastChangedTime > lastSavedTime;
    }
    /**
     * Starts a plain load unless that name is already loading. Unlike saves, the loader is started
     * with startService, not as a foreground service.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev614087.app992844.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }
    /**
     * Creates the set on first use; see pendingUrls for the null rule.
     */
    private void addPendingUrl(final String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }
    /**
     * Each call counts one more task. Repeated startForeground calls with the same ID replace the
     * notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeTaskCount++;
        startForeground(R.id.audio_download_notification, notification);
    }
    private NotificationCompat.Builder getNotificationBuilder() {
        if (progressNotificationBuilder == null) {
            progressNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return progressNotificationBuilder;
    }
    /**
     * Null-safe for both the set and the key.
     */
    final boolean isPendingDownload(final String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }
    /**
     * Returns true when the URL is already pending, when it is cached and its file exists, or when
     * a download was started. It returns false for an empty URL, a null map, or when
     * CachePreferences.canDownload() is false.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        if ( isPendingDownload(url) ) {
            result = true;
        } else {
            if ( currentMap != null && url != null && url.length() > 0) {
                // A cached entry whose file is missing on disk falls through and is downloaded
                // again; overwrite skips this check entirely.
                if (!overwrite && currentMap.isCached(url)) {
                    String filePath = currentMap.getFilePath(url);
                    if ( new File(filePath).exists() ) {
                        currentMap.setStatus(url, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(url, filePath);
                        result = true;
                    }
                }
                if (!result && CachePreferences.canDownload()) {
                    // The foreground notification and the count go up before the service starts.
                    // The URL joins pendingUrls only after startService.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());
                    currentMap.setStatus(url, CacheItem.CacheState.QUEUED);
                    new File(currentMap.getCacheDirectory()).mkdirs();
                    // Stores the temp path the map computes for this URL on the item itself.
                    currentMap.setTempPath(url, currentMap.getTempPath(url));
                    final Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev614087.app992844.extra.FROM_URI", url);
                    intent.putExtra("com.mivorio.dev614087.app992844.extra.TO_PATH", currentMap.getFilePath(url));
                    intent.putExtra("com.mivorio.dev614087.app992844.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev614087.app992844.extra.AUTOPLAY", autoplay);
                    // Stamps the current cache file name so the receiver can tell whether this
                    // download still belongs to the current file when it finishes.
                    intent.putExtra("com.mivorio.dev614087.app992844.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.mivorio.dev614087.app992844.extra.TIMESTAMP", System.currentTimeMillis());
                    if ( autoplayIntent != null ) {
                        intent.putExtra("com.mivorio.dev614087.app992844.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.mivorio.dev614087.app992844.extra.OVERWRITE", overwrite);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    // text/html is listed as unacceptable, so a page served in place of audio can
                    // be refused.
                    intent.putStringArrayListExtra("com.mivorio.dev614087.app992844.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                    addPendingUrl(url);
                    result = true;
                }
            }
        }
        return result;
    }
    /**
     * Returns true whenever the URL is cached, even if the file delete later fails. It returns
     * false when not cached, when the map is null, or when canDownload() is false.
     */
    public final boolean deleteCacheFile(String url) {
        if ( currentMap != null && url != null && url.length() > 0 && CachePreferences.canDownload() ) {
            if ( currentMap.isCached(url) ) {
                final String path = currentMap.getFilePath(url);
                if ( path != null && path.length() > 0 ) {
                    if ( new File(path).exists() ) {
                        // The callback runs after the asynchronous delete and reads currentMap at
                        // that later time. On success the item is unlocked and set READY, then
                        // DELETED is broadcast.
                        new FileDeleteTask(deleted -> {
                            if ( deleted ) {
                                currentMap.setLocked(url, false);
                                currentMap.setStatus(url, CacheItem.CacheState.READY);
                                broadcastDeleted(url, path);
                            } else {
                                broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    } else {
                        // A cached entry whose file is already gone is unlocked and reset at once,
                        // with no broadcast.
                        currentMap.setLocked(url, false);
                        currentMap.setStatus(url, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Only items in QUEUED or DOWNLOADING get a CANCEL request. The downloader's CANCELLED
     * broadcast later updates the status and the task count.
     */
    public final void cancelDownload(String url) {
        if ( currentMap != null && url != null && url.length() > 0 ) {
            final CacheItem.CacheState status = currentMap.getStatus(url);
            if ( status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING ) {
                final Intent intent = new Intent(
                        "com.mivorio.dev614087.app992844.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev614087.app992844.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev614087.app992844.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev614087.app992844.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }
    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(final String key) {
        return startDownload(key, false, false, null);
    }
    /**
     * Applies a status supplied from outside to the current map; it does nothing after onDestroy.
     */
    public final void onStatusChanged(String key, CacheItem.CacheState status) {
        if ( currentMap != null ) {
            currentMap.setStatus(key, status);
        }
    }
    /**
     * This getter and the ones below return empty defaults when currentMap is null, as it is after
     * onDestroy.
     */
    public final String getCacheDirectory() {
        return currentMap != null ? currentMap.getCacheDirectory() : "";
    }
    public final CacheItem getCacheItem(String key) {
        return currentMap != null ? currentMap.getItem(key) : CacheItem.empty();
    }
    public final boolean hasCacheEntry(String key) {
        return currentMap != null ? currentMap.contains(key) : false;
    }
    public final boolean isFileCached(String key) {
        return currentMap != null ? currentMap.isCached(key) : false;
    }
    public final String getFilePath(String key) {
        return currentMap != null ? currentMap.getFilePath(key) : "";
    }
    public final String getCacheFileName(String key) {
        return currentMap != null ? currentMap.getCacheFileName(key) : "";
    }
    /**
     * Does nothing for the current name or an empty one. With no current name it switches with
     * merge, so entries gathered before a file was chosen move into the chosen file's registered
     * map. Otherwise it saves the current map under its own name first and switches without
     * merging.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentMap != null) {
                if (!fileName.equals(currentFileName)) {
                    if (currentFileName == null || currentFileName.length() <= 0) {
                        switchToFile(fileName, true);
                    } else {
                        saveCurrentFile();
                        switchToFile(fileName, false);
                    }
                }
            }
            else {
                switchToFile(fileName, false);
            }
        }
    }
    /**
     * Skips names marked not found and the current name. These loads set no loadingFileName, and
     * their LOADED result merges the file into the current map and deletes it.
     */
    public final void queueLoad(String fileName) {
        if ( fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName) ) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev614087.app992844.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev614087.app992844.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }
    public final void setFileLocked(String key, boolean locked) {
        if ( currentMap != null ) {
            currentMap.setLocked(key, locked);
        }
    }

    /**
     * The size is passed on unchanged, in KiB as the parameter name gives it.
     */
    public final void setFileSize(String key, int sizeKiB) {
        if ( currentMap != null ) {
            currentMap.setFileSize(key, sizeKiB);
        }
    }
    public final void setFileSizeAndStatus(String key, int sizeKiB, CacheItem.CacheState status) {
        if ( currentMap != null ) {
            currentMap.setFileSizeAndStatus(key, sizeKiB, status);
        }
    }

    /**
     * Error tied to one key. The FILE extra carries the key.
     */
    final void broadcastErrorFor(String key, String errMsg) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app992844.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app992844.extra.ERROR_MESSAGE", errMsg);
        intent.putExtra("com.mivorio.dev614087.app992844.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Generic error; FILE is the empty string so receivers can tell it from a per-key error.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app992844.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app992844.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Carries the cache file name in FILENAME, unlike the per-item events, which use FROM_URI or
     * FILE.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app992844.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app992844.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent both for downloads in the current map and for those the updater finished for another
     * cache file.
     */
    final void broadcastDownloaded(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app992844.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app992844.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev614087.app992844.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent by startDownload when the cached file already exists, instead of starting a download.
     */
    private void broadcastAlreadyInCache(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app992844.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app992844.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev614087.app992844.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Shared by deleteCacheFile and the map's delete listener.
     */
    final void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app992844.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app992844.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev614087.app992844.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent for plain loads and for merge-and-delete loads; FILENAME is the loaded file's name.
     */
    final void broadcastLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app992844.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app992844.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
}
