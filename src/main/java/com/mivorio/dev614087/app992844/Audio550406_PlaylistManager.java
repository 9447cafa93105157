/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. LOAD, EXPAND and SAVE go through onHandleIntent,
 * while CANCEL is acted on at once in onStartCommand: it sets the cancelled flag, cancels
 * whichever loader or expander is held and stops the service. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static status queries can report
 * progress from outside the service. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE then work on.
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

public class Audio550406_PlaylistManager extends IntentService {

    /**
     * Request actions: onHandleIntent dispatches LOAD, EXPAND and SAVE, and onStartCommand handles
     * CANCEL.
     */
    private static final String ACTION_LOAD             = "com.mivorio.dev614087.app992844.Audio550406.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND           = "com.mivorio.dev614087.app992844.Audio550406.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE             = "com.mivorio.dev614087.app992844.Audio550406.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL           = "com.mivorio.dev614087.app992844.Audio550406.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through the LocalBroadcastManager with CATEGORY_DEFAULT; NOT_LOADED
     * and ERROR also carry the status name in EXTRA_STATUS.
     */
    private static final String ACTION_PLAYLIST_LOADED      = "com.mivorio.dev614087.app992844.Audio550406.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED  = "com.mivorio.dev614087.app992844.Audio550406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED    = "com.mivorio.dev614087.app992844.Audio550406.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED       = "com.mivorio.dev614087.app992844.Audio550406.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR                = "com.mivorio.dev614087.app992844.Audio550406.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix than the actions, without the Audio550406 segment, so
     * getActionPrefix does not cover them.
     */
    private static final String EXTRA_FILENAME          = "com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID       = "com.mivorio.dev614087.app992844.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID      = "com.mivorio.dev614087.app992844.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID     = "com.mivorio.dev614087.app992844.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app992844.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app992844.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app992844.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app992844.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS            = "com.mivorio.dev614087.app992844.PlaylistManager.extra.STATUS";

    /**
     * Name of the private shared-preferences file that holds the status under PREF_STATUS.
     */
    private static final String STORAGE_NAME = "com.mivorio.dev614087.app992844.Audio550406.PlaylistManager";
    /**
     * Used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Shared across service instances and with the static accessors; it is replaced by
     * setCurrentPlaylist and after a successful load or expand, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    // Preference key under which the status of the last action is stored
    private static final String PREF_STATUS = "STATUS";
    /**
     * In-memory copy of the last status written by setStatus; broadcasts take EXTRA_STATUS from
     * here, so the status must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because the worker thread assigns them while onStartCommand and onDestroy read them
     * on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent; LOAD and EXPAND check it before reporting a result.
     */
    private volatile boolean cancelled;


    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio550406_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a load started from
        // this intent never ends as STALE.
        long maxAgeMillisecs = 0;
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return result;
    }

    public Audio550406_PlaylistManager() {
        super("Audio550406_PlaylistManager");
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled and passes the age check;
     * every other path returns null, and the stored status tells why. The loader is kept in the
     * field so a cancel can reach it.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long currentMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // A cancelled or failed load returns null; a cancel leaves the status unchanged.
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!playlistLoader.isCancelled()) {
                    // With the one-day default of 86,400,000 ms, a timestamp 90,000,000 ms old
                    // gives STALE and one 3,600,000 ms old gives FRESH; a timestamp later than now
                    // gives a negative age and also STALE.
                    long ageMillisecs = currentMillisecs - playlistLoader.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told of the playlist here, before onHandleIntent stores
                        // it in currentPlaylist and broadcasts it.
                        result = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status rather than the field, so it needs no running service instance;
     * with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Load the status
        SharedPreferences preferences = contextWrapper.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREF_STATUS)) {
            // The stored string must be a PlaylistStatus constant name, since PlaylistStatus.valueOf throws
            // otherwise.
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Common prefix of every request and broadcast action name above.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app992844.Audio550406.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio550406_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name; otherwise, or when save throws
     * IOException, the status becomes ERROR_SAVING and an ERROR broadcast is sent, with the file
     * name only if it is not null.
     */
    private void savePlaylist(final Playlist savePlaylist, final String fileName) {
        boolean saved = false;
        if ((savePlaylist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field, which is why onDestroy skips cancelling it
            // while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(savePlaylist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every status change is mirrored to preferences so getStatus sees it.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent updatedIntent = new Intent();
        updatedIntent.setAction(ACTION_PLAYLIST_SAVED);
        updatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updatedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(updatedIntent);
    }

    private void saveStatus(final String pref, final PlaylistStatus status) {
        // Store the status
        SharedPreferences preferences = this.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns and the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * A null argument is left out of the intent; EXTRA_STATUS always carries the current status
     * field.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent updatedIntent = new Intent();
        updatedIntent.setAction(ACTION_ERROR);
        updatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updatedIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            updatedIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            updatedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(updatedIntent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Judged only by the stored status, so it reflects the last status any instance wrote.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is marked cancelled, but not while saving, since playlistLoader then
        // holds the saving loader.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled through its cancel method, whereas the loader is cancelled by
        // setting its state directly.
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports the load while it runs.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent always carry 0 here; the one-day default applies
                // only when the extra is missing.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist loadPlaylist = loadPlaylist(fileName, maxAgeMillisecs);

                    // A cancel can arrive at any time on the main thread, so the flag, the loader
                    // and the expander are all checked after loadPlaylist returns; any one of them
                    // turns the result into CANCELLED_LOADING.
                    if ((!cancelled) && ((playlistLoader == null) || !playlistLoader.isCancelled())
                            && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (loadPlaylist != null) {
                            // We have a playlist. Send a broadcast
                            if (loadPlaylist != null) {
                                final Intent updatedIntent = new Intent();
                                updatedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                updatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only after AudioService has already
                                // been told of the playlist in loadPlaylist.
                                currentPlaylist = loadPlaylist;
                                updatedIntent.putExtra(EXTRA_FILENAME, fileName);
                                updatedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                                broadcastManager.sendBroadcast(updatedIntent);
                            }
                        } else {
                            // Return a negative broadcast
                            final Intent updatedIntent = new Intent();
                            // NOT_LOADED carries the status loadPlaylist stored, such as STALE or
                            // NOT_FOUND, so receivers can tell why nothing was loaded.
                            updatedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            updatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            updatedIntent.putExtra(EXTRA_STATUS, status.name());
                            updatedIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(updatedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A null or empty file name is reported as ERROR_LOADING without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandPlaylist = null;
                // The static field is copied into a local so a later change to it does not affect
                // this expand.
                final Playlist currentPlaylist = Audio550406_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Each of the four resource-id extras must name a string array resource, since
                    // all four are read with getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null file name also passes this test; savePlaylist later rejects it and
                    // records ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before this point stops the expand before any resource
                    // is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // The expander copies the current playlist's id, name, expandMode,
                                // order, repeatMode and className, and takes its tracks from the
                                // four arrays in files, titles, descriptions, track types order.
                                playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (playlistExpander != null) {
                                    String[] playlistFiles = resources.getStringArray(filesResId);
                                    String[] playlistTitles = resources.getStringArray(titlesResId);
                                    String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
                                    String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.expandMode = currentPlaylist.expandMode;
                                    playlistExpander.order = currentPlaylist.order;
                                    playlistExpander.repeatMode = currentPlaylist.repeatMode;
                                    playlistExpander.className = currentPlaylist.className;
                                    expandPlaylist = playlistExpander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked again after building, because a cancel during addTracks or build
                    // marks the expander cancelled and its result is then discarded.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandPlaylist != null) {
                        // AudioService is notified first, then currentPlaylist is replaced and
                        // EXPANDED is broadcast, and only then does the optional save run, which
                        // overwrites the stored status with SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandPlaylist);
                        // Return a broadcast
                        if (expandPlaylist != null) {
                            final Intent updatedIntent = new Intent();
                            updatedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            updatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio550406_PlaylistManager.currentPlaylist = expandPlaylist;
                            updatedIntent.putExtra(EXTRA_PLAYLIST_ID, expandPlaylist.id);
                            broadcastManager.sendBroadcast(updatedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // With no current playlist there is nothing to expand, so ERROR is broadcast
                    // with neither file name nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist stores SAVING again when its inputs are valid; storing it here also
                // covers invalid inputs until ERROR_SAVING replaces it.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio550406_PlaylistManager.currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so CANCEL takes effect
        // while the worker is still busy with an earlier request instead of waiting in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancelling for any
                // loader or expander still pending or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still handed to the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
