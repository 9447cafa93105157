/*
 * Runs playlist load, save and expand jobs on an IntentService worker thread and reports each
 * outcome as a local broadcast carrying a status name. The status is kept in two places: a
 * volatile field that is read during a job and put into broadcasts, and a shared-preferences entry
 * that the static helpers read between jobs. The static current playlist is the input to save and
 * expand, and a successful load or expand replaces it. A cancel request is seen in onStartCommand
 * on the main thread. There it flags the running loader and expander, and onHandleIntent checks
 * those flags after its long steps.
 */
package com.mivorio.dev614087.app992844;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * One instance handles queued intents one at a time. The static field and the preference entry
 * outlive the instance within the process.
 */
public class Audio550681_PlaylistManager extends IntentService {
    /**
     * Replaced by each load and each save. It is volatile so that cancel code on the main thread
     * reaches the loader the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set to a new expander for each expand so that onStartCommand and onDestroy can cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so save and expand can use a playlist set by other classes through
     * setCurrentPlaylist, or one left by an earlier job.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by the worker and read by broadcastError, so error broadcasts carry the status set
     * just before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, in onStartCommand. Intents handled later by the same instance still
     * see it.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio550681_PlaylistManager() {
        super("Audio550681_PlaylistManager");
    }

    // load an existing playlist
    public final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    // save a playlist that is already in memory
    public final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    // expand the current playlist from resource arrays, optionally saving it afterwards
    public final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    // cancel in-progress operations
    public final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // when the playlist is successfully loaded.
    public final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    // when the playlist is successfully expanded.
    public final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // when the playlist is successfully saved.
    public final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // when the playlist was not loaded.
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // when an operation caused an error or was canceled.
    public final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // file name of the playlist
    public final static String EXTRA_FILENAME = "com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME";

    // id of the playlist
    public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app992844.PlaylistManager.extra.PLAYLIST_ID";

    // the maximum age in milliseconds of a saved playlist that is still used; 0 or less allows any age
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app992844.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // save the playlist after it has been expanded
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app992844.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // status of last operation (may not be mapped directly to a broadcast)
    public final static String EXTRA_STATUS = "com.mivorio.dev614087.app992844.PlaylistManager.extra.STATUS";

    // string array resources used when expanding
    public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app992844.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app992844.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app992844.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app992844.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    //default max age = 1 day
    public final static long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

    /**
     * Reads the persisted status, so it answers correctly between jobs and from outside the
     * service.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING));
    }

    /**
     * Same persisted source as the other helpers. LOADING remains the stored value after a
     * cancelled load until the cancel check replaces it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING));
    }

    /**
     * True only while an expand job has set EXPANDING and not yet set a final status.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status==PlaylistStatus.EXPANDING));
    }

    /**
     * The preference file name and key must match those used by writeStatusPref and setStatus. If
     * either differs, this method always returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        String PREFS_NAME = "com.mivorio.dev614087.app992844.Audio550681.PlaylistManager";
        String STATUS = "STATUS";

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings==null)
            return result;
        if (!settings.contains(STATUS))
            return result;

        // The stored string is an enum name written by writeStatusPref, and valueOf maps it back
        // to the constant.
        return PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Static so that the static initializers of the ACTION_ and BROADCAST_ constants can call it.
     */
    public static String getActionPrefix()
        {return "com.mivorio.dev614087.app992844.Audio550681.PlaylistManager.";}

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts from this manager stay inside the app process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    // load playlist - a maximum age of 0 accepts a playlist of any age
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
            new Intent(Audio550681_PlaylistManager.ACTION_LOAD, null
                                , context, Audio550681_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sets the playlist that a later SAVE or EXPAND intent will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Runs on the main thread after stopSelf or once the queue is empty. While status is SAVING
     * the loader is left alone, so a save in progress is not marked cancelled.
     */
    @Override
    public void onDestroy() {
        //set load states to cancelled
        if ((status != PlaylistStatus.SAVING) && (loader!=null)) {
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        //stop any expanders that are running
        if (this.expander!=null) {
            if (expander.isPending() ||expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each branch sets its status first, so the persisted state shows the job in progress before
     * any long work starts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            Playlist playlist=null;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is absent, the default of 86,400,000 ms (one day) applies. Intents from
            // createLoadIntent always carry 0 instead.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // A null or empty name fails at once with ERROR_LOADING, without creating a loader.
            if ( (filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            else {
                playlist = loadPlaylist(filename, maxAge);
            }

            //a missing or stale playlist is null:
            //  in that case, broadcast a BROADCAST_PLAYLIST_NOT_LOADED and exit
            if (cancelled
                    || ((this.loader != null) && (loader.isCancelled()))
                    || ((this.expander != null) && (expander.isCancelled())) ) {
                // A cancel takes priority over any result. Even a successfully loaded playlist is
                // not broadcast as loaded.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // This point is reached only when loadPlaylist returned null and no cancel flag is
            // set, so the status is whatever loadPlaylist last wrote.
            if (playlist==null) {
                Intent not_loaded = new Intent();
                not_loaded.setAction(Audio550681_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing was loaded, e.g. NOT_FOUND or STALE.
                not_loaded.putExtra(Audio550681_PlaylistManager.EXTRA_STATUS, status.name());
                not_loaded.putExtra(Audio550681_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(not_loaded);
                return;
            }

            // broadcastPlaylistLoaded also makes this playlist the current one.
            if (playlist != null)
                broadcastPlaylistLoaded(playlist, filename);

            return;
        }
        else if (ACTION_SAVE.equals(action)) {
            // The save uses whatever playlist is current when this intent is handled, not when it
            // was sent. A null playlist or file name ends in ERROR_SAVING inside savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
            return;
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // The playlist is copied into a local so that a setCurrentPlaylist call from another
            // thread cannot swap it partway through the expand.
            final Playlist sourcePlaylist = currentPlaylist;
            String currentPlaylistId = (sourcePlaylist != null) ? sourcePlaylist.id : null;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Each resource ID defaults to 0 when its extra is absent.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag set and a name other than the empty string. A null name passes
            // this test, but savePlaylist then rejects it and reports ERROR_SAVING.
            boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

            String[] files;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            // The cancel flag is checked before any resources are read, so a cancel that arrives
            // early skips all the expansion work.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            }
            else if (sourcePlaylist != null) {
                //get resources
                final Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before the work starts, so a cancel request or onDestroy
                    // can stop this expander.
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                    if (expander != null) {
                        // The four arrays are passed to addTracks in this order: files, titles,
                        // descriptions, track types.
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);

                        //from loaded playlist
                        expander.expandMode = sourcePlaylist.expandMode;
                        expander.order = sourcePlaylist.order;

                        //local only:
                        expander.repeatMode = sourcePlaylist.repeatMode;
                        // These two settings come from the source playlist but are not among the
                        // values marked as taken from the loaded playlist.
                        expander.className = sourcePlaylist.className;

                        //do the expansion
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            //re-check state in case of update
            if ((expander != null) && (expander.isCancelled())) {
                // A cancel that arrives during addTracks or build discards the built playlist and
                // reports CANCELLED_EXPANDING.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            }

            if (playlist != null) {
                // EXPANDED is written before anyone is notified, so isExpanding already returns
                // false when receivers react.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null)
                    broadcastPlaylistExpanded(playlist);
                // The save uses the expanded playlist directly. It then sets SAVING and afterwards
                // either SAVED or ERROR_SAVING, which overwrites EXPANDED.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
            return;
        }
        else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while a job is still running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Audio550681_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling any pending or
                // running work again.
                stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent, where an ACTION_CANCEL intent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Both copies are needed: the field is used for broadcasts during the job, and the preference
     * is used by the static helpers afterwards.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;                //needed for during operation
        writeStatusPref("STATUS", newStatus);   //needed for between operations
    }

    private void writeStatusPref(String key, PlaylistStatus status) {

        // Must match the file name in readStatus, or the static helpers will never see the value
        // written here.
        String PREFS_NAME = "com.mivorio.dev614087.app992844.Audio550681.PlaylistManager";

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings==null)
            return;
        SharedPreferences.Editor editor = settings.edit();
        if(editor==null)
            return;
        editor.putString(key, status.name());
        // commit writes synchronously, so the value is stored before setStatus returns and the
        // worker goes on.
        editor.commit();
    }

    /**
     * Every path that does not finish with SAVED falls through to ERROR_SAVING and an error
     * broadcast. This covers a null playlist, a null or empty name, and an IOException. Other
     * exceptions are not caught.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null)
                && (filename != null)
                && (!"".equals(filename)) ) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means a cancel now reaches this save loader. onDestroy skips it
            // because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //saving failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        // When the file name is null, the error broadcast has no filename extra.
        broadcastError(filename, null);
    }

    /**
     * Returns null when the load is cancelled or fails, stale, not found, or fails with an
     * IOException. Each case sets its own status, except cancelled, which leaves LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // The field is replaced so that a cancel or onDestroy reaches this load.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        Playlist result = null;

        try {
            // The time is taken before the load, so the age is measured from when the load
            // started.
            long now = System.currentTimeMillis();

            loader.load(this, filename);

            //stop if the loader was cancelled or failed
            if ((loader.isCancelled()) || (loader.hasFailed())) {
                result = null;
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else {
                //a max age of 0 or less allows a playlist of any age
                long age = (now-loader.timestamp);
                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the
                // age is 90,000,000, so the result is STALE. A timestamp in the future gives a
                // negative age and is also STALE. A maxAge of 0 or less skips this test.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // FRESH is set only after createPlaylist returns. If createPlaylist throws an
                // IOException, the status becomes ERROR_LOADING instead.
                result = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                //hand the loaded playlist to the audio service
                AudioService.onPlaylistLoaded(result);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get the NOT_FOUND status.
            result = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * It both replaces the current playlist and broadcasts. With a null playlist it does neither.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio550681_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // the loaded playlist becomes the current one
        if (playlist != null) {
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * It sends only the playlist ID, because an expanded playlist has no file name until it is
     * saved.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(Audio550681_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // the expanded playlist becomes the current one
        if (playlist != null) {
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Called only after loader.save returns without an exception.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audio550681_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is the field value at the time of sending, so callers set the status first.
     * The file name and ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final android.content.Intent intent = new android.content.Intent();
        intent.setAction(Audio550681_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the static playlist, which is null until a load, an expand or setCurrentPlaylist
     * provides one.
     */
    static Playlist getCurrentPlaylist() {
        return Audio550681_PlaylistManager.currentPlaylist;
    }
}
