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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Progress
 * is mirrored into shared preferences so other components can query it through the static helpers,
 * and results go out as local broadcasts.
 */
public class Audio550422_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;      // Pointer to currently running PlaylistLoader
    private volatile Playlist.PlaylistExpander expander;  // Pointer to currently running PlaylistExpander
    private volatile boolean cancelled;                   // Set when a cancel request arrives
    private LocalBroadcastManager localBroadcast;         // Reference to the local broadcast manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;   // Track current playlist status
    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty.
     * LOAD and EXPAND replace it, and SAVE writes it.
     */
    private static Playlist currentPlaylist;                    // Holds the currently loaded/expanded playlist


    // Instantiates and provides a reference to the LocalBroadcastManager
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    // Handle destroy event to guard against orphan loader and expander instances
    @Override
    public void onDestroy() {
        // A loader made for saving holds the playlist being written, so it is left alone; only a
        // pending or running read is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Generate an Intent to trigger loading playlist from file
    static Intent createLoadIntent(Context context, String fileName) {
        Intent msgIntent = new Intent("com.mivorio.dev614087.app992844.Audio550422.PlaylistManager.action.LOAD",
                null, context, Audio550422_PlaylistManager.class);
        // Specify file to load
        msgIntent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 turns off the age check in loadPlaylist, so this load accepts a file
        // of any age.
        msgIntent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return msgIntent;
    }

    // Load playlist from the specified file on local storage
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // Create the file loader
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long currentTime = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or invalid file returns null; a cancel leaves the status unchanged.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Loader was cancelled or the file is invalid so return.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long fileAge = currentTime - loader.timestamp;
                // Only a positive maxAge is enforced. A timestamp in the future gives a negative
                // age and also counts as stale. Example: with 86,400,000 ms, a file written 25
                // hours (90,000,000 ms) ago is stale.
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                    // Playlist file is too old
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Load the target file into a Playlist instance for return to activity
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Hand the loaded playlist to the AudioService
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException exc) {
                // No playlist file present
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {
                // Internal storage unavailable or some other I/O error occurred
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Saves playlist to the specified file on local storage
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false ;
        // No playlist, or a null or empty name, skips the write and falls through to ERROR_SAVING.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Create a loader holding the playlist for writing
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                    saved = true;
                } catch (IOException exc) {
                    // Internal storage unavailable or some other I/O error occurred
                    exc.printStackTrace();
                }
            }
        }
        // Status is set before broadcasting because broadcastError copies the current status into
        // the intent. fileName may be null here.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }


    // Generic method to return playlist status as reported in shared preferences
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = null;
        // Reads the same preferences file that storeStatus writes, so callers outside the service
        // see the last status the service committed.
        prefs = context.getSharedPreferences("com.mivorio.dev614087.app992844.Audio550422.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Generic method to return a BOOL indicating whether background loading is in progress
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // Generic method to return a BOOL indicating whether background saving is in progress
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as busy saving too, since an expand request may end with a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    // Broadcasts an Intent indicating playlist was saved
    private void broadcastSaved(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev614087.app992844.Audio550422.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(localIntent);

    }

    // Broadcasts an Intent indicating error in current playlist operation
    private void broadcastError(String fileName, String playlistID) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev614087.app992844.Audio550422.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            localIntent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistID != null) {
            localIntent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        localBroadcast.sendBroadcast(localIntent);
    }

    // Updates shared preferences with value for specified key
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = null;
        prefs = getSharedPreferences("com.mivorio.dev614087.app992844.Audio550422.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the handler moves on
                // to its next step.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory field and the stored preference in step; broadcasts read the field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus("STATUS", status);
    }

    // Returns the package-based PlaylistManager key prefix
    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app992844.Audio550422.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio550422_PlaylistManager() {
        super("Audio550422_PlaylistManager");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614087.app992844.Audio550422.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is absent, since createLoadIntent always
                // passes 0. 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        // Default maximum age is 24 hours
                        24 * 60 * 60 * 1000);
                if (fileName == null || "".equals(fileName)) {
                    // No filename provided
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked after loading, so a cancel that lands mid-read
                    // reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled ||
                            (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        // Op was cancelled so broadcast error and return immediately
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            // Broadcast info if playlist was loaded successfully
                            if (playlist != null) {
                                Intent loaderIntent = new Intent();
                                loaderIntent.setAction("com.mivorio.dev614087.app992844.Audio550422.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Store playlist in a static variable for later access
                                currentPlaylist = playlist;
                                loaderIntent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME", fileName);
                                loaderIntent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                localBroadcast.sendBroadcast(loaderIntent);
                            }
                        } else {
                            // Playlist wasn't loaded so broadcast that along with the current status
                            Intent loaderIntent = new Intent();
                            loaderIntent.setAction("com.mivorio.dev614087.app992844.Audio550422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            loaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING.
                            loaderIntent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.STATUS", status.name());
                            loaderIntent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME", fileName);
                            localBroadcast.sendBroadcast(loaderIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app992844.Audio550422.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist = null;       // Hold output from "expand" call
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist held by the last LOAD or EXPAND. Without one
                // the request fails with ERROR_EXPANDING.
                Playlist seedPlaylist = currentPlaylist;
                int listFilesID = 0;     // Resource ID for playlist track segment file names
                int listTitlesID = 0;     // Resource ID for playlist track segment titles
                int listDescriptsID = 0;     // Resource ID for playlist track segment descriptions
                int listTrackTypeIDs = 0;     // Resource ID for playlist track segment types
                String fileName = "";   // Name of file to be saved after expanding
                String playlistId = "";   // ID of playlist being expanded
                boolean savePlaylist = false;       // Track whether to save playlist
                if (seedPlaylist != null) {
                    playlistId = seedPlaylist.id;
                    // Extract resource IDs from intent
                    listFilesID = intent.getIntExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILES_RES_ID", 0);
                    listTitlesID = intent.getIntExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.TITLES_RES_ID", 0);
                    listDescriptsID = intent.getIntExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    listTrackTypeIDs = intent.getIntExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileName = intent.getStringExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    savePlaylist = (!"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, seedPlaylist.id);
                        return;
                    } else {
                        // Expand the seed playlist with the tracks from the resource arrays
                        if (seedPlaylist != null) {
                            Resources contentRes = getResources();
                            if (contentRes != null) {
                                // Retrieve arrays for the source playlist items based on the resource ID
                                //  extracted from the intent
                                expander = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.name);
                                if (expander != null) {
                                    // A missing resource extra leaves the ID at 0, and
                                    // getStringArray throws Resources.NotFoundException for it.
                                    String files[] = contentRes.getStringArray(listFilesID);
                                    String titles[] = contentRes.getStringArray(listTitlesID);
                                    String descs[] = contentRes.getStringArray(listDescriptsID);
                                    String types[] = contentRes.getStringArray(listTrackTypeIDs);
                                    // The local copy reads the volatile field once and keeps one
                                    // expander instance across setup and build.
                                    Playlist.PlaylistExpander currentExpander = expander;
                                    currentExpander.expandMode = seedPlaylist.expandMode;
                                    currentExpander.order = seedPlaylist.order;
                                    currentExpander.repeatMode = seedPlaylist.repeatMode;
                                    currentExpander.className = seedPlaylist.className;
                                    // ************ EXPANDING PLAYLIST HERE
                                    playlist = currentExpander.addTracks(files, titles, descs, types)
                                            .build();
                                }
                            }
                        }
                    }
                    // Checked after the build, so a cancel during addTracks wins over a non-null
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Hand the expanded playlist to the audio service
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent expanderIntent = new Intent();
                                expanderIntent.setAction("com.mivorio.dev614087.app992844.Audio550422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expanderIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Store playlist in a static variable for later access
                                currentPlaylist = playlist;
                                expanderIntent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                localBroadcast.sendBroadcast(expanderIntent);
                            }
                            // The save runs after currentPlaylist is replaced, so it writes the
                            // expanded playlist, and status ends as SAVED or ERROR_SAVING rather
                            // than EXPANDED.
                            if (savePlaylist) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            // Playlist wasn't created so broadcast error and set status
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No seed playlist to work with
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev614087.app992844.Audio550422.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again. With no current playlist it ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev614087.app992844.Audio550422.PlaylistManager.action.CANCEL".equals(action)) {
                // This is just a placeholder; intent handling is managed from
                //  within the onStartCommand method.
                ;
            }
        }
    }

    // Cancels background loading and expanding
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService passes intents to onHandleIntent one at a time on a worker thread, so
        // CANCEL is acted on here, on the main thread, where it can reach a request already
        // running.
        final String action = intent != null ? intent.getAction() : null;
        if (intent != null && "com.mivorio.dev614087.app992844.Audio550422.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent still goes to super and is queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
