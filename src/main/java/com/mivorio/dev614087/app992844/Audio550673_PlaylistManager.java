package com.mivorio.dev614087.app992844;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads/expands/cancels/saves playlists and broadcasts results.
 *
 */
public class Audio550673_PlaylistManager extends IntentService {

    /**
     * Action names share the prefix returned by getActionPrefix(); the EXTRA_ names below use a
     * different one, without "Audio550673".
     */
    static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev614087.app992844.Audio550673.PlaylistManager.action.LOAD";
    static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev614087.app992844.Audio550673.PlaylistManager.action.SAVE";
    static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev614087.app992844.Audio550673.PlaylistManager.action.EXPAND";
    static final String ACTION_PLAYLIST_LOAD_CANCEL = "com.mivorio.dev614087.app992844.Audio550673.PlaylistManager.action.CANCEL";

    static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_ARRAY = "com.mivorio.dev614087.app992844.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_ARRAY = "com.mivorio.dev614087.app992844.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_ARRAY = "com.mivorio.dev614087.app992844.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_ARRAY = "com.mivorio.dev614087.app992844.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app992844.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app992844.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev614087.app992844.Audio550673.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev614087.app992844.Audio550673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev614087.app992844.Audio550673.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev614087.app992844.Audio550673.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev614087.app992844.Audio550673.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_STATUS = "com.mivorio.dev614087.app992844.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app992844.PlaylistManager.extra.PLAYLIST_ID";

    // Current state of this service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Whether {@link #ACTION_PLAYLIST_LOAD_CANCEL} has been received by this service.
     */
    private volatile boolean cancelled;

    /** Currently running task that loads or saves the playlist file. */
    private volatile Playlist.PlaylistLoader fileTask;

    /** Currently running task that expands the playlist. */
    private volatile Playlist.PlaylistExpander expandTask;

    /** Sends status broadcasts within the application. **/
    private LocalBroadcastManager broadcastManager;

    /** The currently loaded or expanded playlist. */
    private static Playlist sharedPlaylist;

    /**
     * @return the currently loaded or expanded playlist, or null if there is none.
     */
    static Playlist getSharedPlaylist() {
        // The field is static, so it outlives any one service instance and stays set after this
        // service stops.
        return sharedPlaylist;
    }

    /**
     * Builds an intent that starts this service to load the playlist from the file with the given
     * filename. A playlist loaded with this intent is never treated as stale.
     * @param context Context to use for starting the service.
     * @param playlistFilename The filename of the playlist file.
     * @return the load intent.
     */
    static Intent buildLoadIntent(Context context, String playlistFilename) {
        Intent serviceIntent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio550673_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
        // The extra is a long: an int extra would not be returned by getLongExtra, so
        // onHandleIntent would fall back to its one-day default instead of 0.
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * Returns a playlist only when the file was read and judged fresh. Stale, missing, unreadable,
     * failed or cancelled reads all return null, leaving the reason in status.
     */
    private Playlist loadPlaylist(String playlistFilePath, long maxPlaylistAge) {
        fileTask = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (fileTask != null) {
            try {
                // The time is taken before the read, so time spent reading does not count toward
                // the playlist's age.
                long currentTime = System.currentTimeMillis();
                fileTask.load(this, playlistFilePath);
                // If file load isn't cancelled, nor had any error or exception, then continue.
                if (fileTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!fileTask.isCancelled()) {
                    long playlistAge = currentTime - fileTask.timestamp;
                    // A maxPlaylistAge of 0 or less turns the age check off. A negative age means
                    // the stored timestamp is later than now, and it also counts as stale.
                    // Example: with the 86,400,000 ms default, a file written 25 hours ago has age
                    // 90,000,000 and is STALE.
                    if (maxPlaylistAge > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = fileTask.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // This runs before onHandleIntent checks for cancellation and before
                        // sharedPlaylist is replaced.
                        AudioService.onPlaylistLoaded(p);
                    }
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException must stay ahead of IOException, its superclass; swapping
                // them makes this catch unreachable and the code fails to compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Retrieves the status of the playlist that was just loaded, or being loaded.
     * @param context The context to use to retrieve the stored status.
     * @return {@link PlaylistStatus} of the playlist.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Default status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Retrieve the status of the playlist that was just loaded, or being loaded.
        SharedPreferences savedStatus =
                context.getSharedPreferences("com.mivorio.dev614087.app992844.Audio550673.PlaylistManager",
                        Context.MODE_PRIVATE);
        // The status lives in shared preferences rather than in the service, so callers can read
        // it without a service instance and after the service is destroyed.
        if (savedStatus != null && savedStatus.contains("STATUS")) {
            // Only setStatus writes this key, always as an enum constant name. A value that names
            // no constant would make valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(savedStatus.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return true if the stored status is expanding.
     * @param context The context to use to retrieve the stored status.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the stored status is loading or expanding.
     * @param context The context to use to retrieve the stored status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the stored status is saving or expanding.
     * @param context The context to use to retrieve the stored status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app992844.Audio550673.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    public Audio550673_PlaylistManager() {
        super("Audio550673_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If loading isn't complete, cancel it.
        if (status != PlaylistStatus.SAVING) {
            // Pending tasks are cancelled too, not just running ones.
            if (fileTask != null && (fileTask.isRunning() || fileTask.isPending())) {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // If expansion isn't complete, cancel it.
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }

        // Allow this temporary service/object to be destroyed now.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result;
        if (intent != null) {
            final String action = intent.getAction();
            // Cancellation has to be handled here on the main thread. IntentService queues intents
            // for one worker thread, so a CANCEL behind a LOAD would otherwise be handled only
            // after the load ended.
            if (ACTION_PLAYLIST_LOAD_CANCEL.equals(action)) {
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL has no
        // effect.
        result = super.onStartCommand(intent, flags, startId);
        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before widening to long.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);      // Default to max of 1 day
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Any of the three cancellation signals marks the load as cancelled and
                    // overrides the status loadPlaylist set.
                    if (!cancelled && !(fileTask != null && fileTask.isCancelled()) && !(expandTask != null && expandTask.isCancelled())) {
                        if (p != null) {
                            if (p != null) {
                                Intent playlistLoaded = new Intent();
                                playlistLoaded.setAction(ACTION_PLAYLIST_LOADED);
                                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                                // Cache the shared playlist so that other classes can access it.
                                sharedPlaylist = p;

                                playlistLoaded.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                                playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, p.id);

                                broadcastManager.sendBroadcast(playlistLoaded);
                            }
                        } else {
                            Intent playlistNotLoaded = new Intent();
                            playlistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is the status loadPlaylist left behind: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            playlistNotLoaded.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                            playlistNotLoaded.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoaded);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the shared playlist with the tracks from the given resource arrays
                Playlist pl = sharedPlaylist;
                Playlist expanded = null;
                if (pl != null) {
                    String playlistId = pl.id;
                    // All four array ids must be supplied. The default 0 is not a valid resource
                    // id, and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_ARRAY, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_ARRAY, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY, 0);
                    String expandedFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // A missing filename passes this test. savePlaylist then rejects the null name
                    // with ERROR_SAVING after the expansion has succeeded.
                    boolean doSaveAfterExpand = !"".equals(expandedFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Only a cancel received before expansion starts is caught here. A cancel
                    // during expansion is seen through expandTask.isCancelled() below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else {
                        if (pl != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expandTask = new Playlist.PlaylistExpander(pl.id, pl.name);
                                if (expandTask != null) {
                                    String[] filesArray = res.getStringArray(filesResId);
                                    String[] titlesArray = res.getStringArray(titlesResId);
                                    String[] descsArray = res.getStringArray(descsResId);
                                    String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                    expandTask.expandMode = pl.expandMode;
                                    expandTask.order = pl.order;
                                    expandTask.repeatMode = pl.repeatMode;
                                    expandTask.className = pl.className;
                                    expanded = expandTask.addTracks(filesArray, titlesArray, descsArray, trackTypesArray).build();

                                }
                            }
                        }
                    }
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Refresh shared playlist lookup
                            AudioService.onPlaylistExpanded(expanded);

                            if (expanded != null) {
                                Intent playlistLoaded = new Intent();
                                playlistLoaded.setAction(ACTION_PLAYLIST_EXPANDED);

                                // Cache the shared playlist so that other classes can access it.
                                sharedPlaylist = expanded;

                                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                                broadcastManager.sendBroadcast(playlistLoaded);
                            }

                            // Saving moves the stored status from EXPANDED on to SAVING and then
                            // SAVED or ERROR_SAVING.
                            if (doSaveAfterExpand) {
                                // Save the expanded playlist to the given file.
                                savePlaylist(expanded, expandedFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // A null sharedPlaylist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_PLAYLIST_LOAD_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }

    }

    /**
     * Updates both the in-memory field used by this instance and the stored copy read by the
     * static helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences preferences =
                getSharedPreferences("com.mivorio.dev614087.app992844.Audio550673.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on this worker thread, so a readStatus call that
                // follows sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Replaces fileTask with a writer. Since status is SAVING during the write, onDestroy will not
     * cancel it.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
        }

        fileTask = new Playlist.PlaylistLoader(playlist);
        if (fileTask != null) {
            try {
                fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSaved = new Intent();
        playlistSaved.setAction(ACTION_PLAYLIST_SAVED);
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSaved);
    }

    /**
     * Sends a broadcast describing an error regarding this playlist.
     * @param filename Filename of the playlist file that the error is associated with.
     * @param playlistId Unique identifier for the playlist in-memory.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent playlistError = new Intent();
        playlistError.setAction(ACTION_PLAYLIST_ERROR);
        playlistError.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which operation failed and why. The filename and id
        // are added only when known.
        playlistError.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            playlistError.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(playlistError);
    }

}
