/*
 * Runs playlist work (loading from a file, expanding from string-array resources, and saving) on
 * the single worker thread of an IntentService, so queued requests run one at a time. A CANCEL
 * request is handled on the calling thread instead, so it can reach the loader or expander that is
 * running now. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, which the static readers use so other components can check progress. A static
 * cached playlist links the steps: a load fills it, an expand reads it and replaces it, and a save
 * writes it. Results and failures go out as local broadcasts.
 */
package com.mivorio.dev614087.app992844;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio550421_PlaylistManager extends IntentService {
    /**
     * Created in onCreate, so it is not available before the service is created.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * broadcasts report its name as the current status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so a CANCEL handled on the main thread sees the loader the worker thread made last,
     * whether it was made for loading or for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives each service instance; it is what EXPAND and SAVE work on.
     */
    private static Playlist cachedPlaylist;
    /**
     * Set only by a CANCEL intent, and nothing here clears it, so it holds for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app992844.Audio550421.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * The four broadcast actions here are package-visible so receivers can filter for them.
     */
    static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app992844.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app992844.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app992844.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app992844.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app992844.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app992844.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app992844.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app992844.PlaylistManager.extra.STATUS";
    /**
     * Used only when a LOAD intent carries no max-age extra: a file saved two days before the load
     * is then older than this one day and counts as stale.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    private static final String PREFS_FILENAME = "com.mivorio.dev614087.app992844.Audio550421.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Lets receivers build filters that match every action and broadcast of this service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the status last written by setStatus, from any component that has a context, and gives
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences;
        sharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREF_STATUS)) {
                // Values are only stored as status.name(), so valueOf gets back the same enum
                // constant.
                status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio550421_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio550421_PlaylistManager() {
        super("Audio550421_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
     * request is still running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                	cancelled = true;
                if (loader != null) {
                    // Sets the loader state directly so the loader sees the cancellation while it
                    // is still working.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // CANCEL intents are still passed on and queued; onHandleIntent then finds no matching
        // branch for them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
      if (intent == null)
    	  return;
        final String action = intent.getAction();

        // <editor-fold defaultstate="collapsed" desc="LOAD action">
        if (ACTION_LOAD.equals(action)) {
            // Stored first so isLoadingOrExpanding is true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
            Playlist playlist = null;
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillis);
            } else {
                // An empty or null filename fails at once, and the error broadcast carries
                // ERROR_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Stop if loading was cancelled.
            if (cancelled || loader != null && loader.isCancelled()
                    || expander != null && expander.isCancelled()) {
                // A cancellation is checked before the result, so a playlist that did load is
                // dropped and is not cached.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Cached before the broadcast, so a receiver that reacts to it finds the new
                    // playlist.
                    cachedPlaylist = playlist;
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(localIntent);
                }
            } else {
                Intent localIntent = new Intent();
                localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the reason loadPlaylist stored, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent);
            }
            return;
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="EXPAND action">
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;

            // Only the cached playlist is expanded.
            Playlist playlist = cachedPlaylist;
            // With nothing cached there is nothing to expand, so the error has neither filename
            // nor id.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String id = playlist.id;
            // Each resource id defaults to 0 when its extra is missing.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                    0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test as well; savePlaylist then rejects it and reports
            // ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                expandedPlaylist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // Keeps the id and name of the cached playlist, so the expanded playlist
                    // replaces it under the same id.
                    expander = new Playlist.PlaylistExpander(playlist.id,
                            playlist.name);
                    if (expander != null) {
                        String files[] = res.getStringArray(filesResId);
                        String titles[] = res.getStringArray(titlesResId);
                        String descriptions[] = res
                                .getStringArray(descriptionsResId);
                        String trackTypes[] = res.getStringArray(trackTypesResId);
                        // Copies the playlist's settings so the expanded playlist keeps its modes and
                        // screen.
                        expander.expandMode = playlist.expandMode;
                        expander.repeatMode = playlist.repeatMode;
                        expander.order = playlist.order;
                        expander.className = playlist.className;
                        // Adds one track for each entry of the four arrays, then builds the
                        // expanded playlist.
                        expandedPlaylist = expander.addTracks(files, titles,
                                descriptions, trackTypes).build();
                    }
                }
            }
            // Stop if expanding was cancelled.
            if (expander != null && expander.isCancelled()) {
                // The id was kept from before, so the error still names the playlist that was
                // being expanded.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }

            if (expandedPlaylist != null) {
                // AudioService gets the expanded playlist before the broadcast goes out.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedPlaylist = expandedPlaylist;
                    localIntent
                            .putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(localIntent);
                }
                if (saveAfterExpanding) {
                    // Status moves on to SAVING and then SAVED or ERROR_SAVING, so the stored
                    // status no longer shows EXPANDED.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }

            return;
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="SAVE action">
        if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again; if nothing is cached or the filename is empty it
            // ends with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(cachedPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        // </editor-fold>

    }

    /**
     * Reports every failure and cancellation on one action; the status name tells receivers which
     * kind it was, and filename and id are only added when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Updates the field that broadcasts read and the stored value that readStatus reads, always in
     * that order.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * On success status becomes SAVED and a saved broadcast follows; null playlist, empty filename
     * or an IOException all end in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader; onDestroy will not cancel it while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Lets other code set the playlist that the next EXPAND or SAVE will use.
     */
    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * A loader still waiting or running is cancelled only when the status is not SAVING, so a save
     * in progress is not cut short.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void saveStatus(String prefName, PlaylistStatus status) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;

        sharedPreferences = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);

        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit writes before it returns, so a readStatus call made after setStatus sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled and is fresh enough;
     * otherwise it returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not add to the
                // playlist's age.
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!loader.isCancelled()) {
                    // Example: a max age of 86,400,000 and a timestamp 3,600,000 ms before start
                    // give an age of 3,600,000, which is FRESH; a timestamp after start gives a
                    // negative age, which is STALE unless the max age is zero or less.
                    long age = start - loader.timestamp;


                    // A max age of zero or less accepts a playlist of any age.
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists, before the caller
                        // caches or broadcasts them.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fne) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

}
