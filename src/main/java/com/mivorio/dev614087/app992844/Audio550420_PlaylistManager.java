/*
 * Runs playlist work one intent at a time on a background worker thread: loading a playlist from a
 * file, expanding the current playlist with tracks from string-array resources, saving it, and
 * cancelling. Each step records a status in the instance field and in private SharedPreferences,
 * where the static getStatus helpers read it from other components. Results go out as local
 * broadcasts whose extras carry the filename, the playlist id and the status name. The last loaded
 * or expanded playlist sits in a static field, and EXPAND and SAVE act on it, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL acts in onStartCommand on the main thread, flagging
 * the service and whichever loader or expander is active.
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

public class Audio550420_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance in the process. Only a successful LOAD or
     * EXPAND, or setCurrentPlaylist, replaces it; failures leave the previous playlist in place.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * The main thread reaches the expander from onStartCommand and onDestroy while the worker may
     * be running it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * One field serves both loading and saving. Each load or save replaces it, so a cancel reaches
     * only the most recent operation.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Starts as UNKNOWN and changes only through setStatus, which also persists it.
     */
    private volatile PlaylistStatus status;
    
    public Audio550420_PlaylistManager() {
        super("Audio550420_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev614087.app992844.Audio550420.PlaylistManager.action.LOAD", null, context, Audio550420_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
        // extra gets one day instead.
        intent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Covers the action and broadcast names, which all start with it. The extra keys use a
     * different prefix and do not match it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app992844.Audio550420.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio550420_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev614087.app992844.Audio550420.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reads the persisted copy, so it works from any component without a reference to the running
     * service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio550420_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * The STATUS extra is read from the field, so callers call setStatus before this to report the
     * right reason. A null filename or id is left out of the intent rather than put in as null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app992844.Audio550420.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app992844.Audio550420.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Returns null on cancel, loader failure, stale data, a missing file or an I/O error. All but
     * the first set a status; a cancel leaves whatever status the caller set.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // A new loader per call, kept in the field so onStartCommand or onDestroy can mark it
        // cancelled mid-load.
        this.playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistStore == null) {
            return playlist;
        }
        try {
            // The clock is read before load, so time spent loading does not count toward the
            // data's age.
            final long currentTimeMillis = System.currentTimeMillis();
            this.playlistStore.load(this, filename);
            // A cancel without failure returns null with no status change. The caller then sees
            // the cancel and reports CANCELLED_LOADING.
            if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
                if (this.playlistStore.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // With the default one-day limit (86,400,000 ms), a file stamped 90,000,000 ms ago
            // gives an age above the limit and is STALE. A timestamp ahead of the clock gives a
            // negative age and is also STALE.
            final long ageMillisecs = currentTimeMillis - this.playlistStore.timestamp;
            // A positive maximum age rejects data older than it or dated in the future
            if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                this.setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = this.playlistStore.createPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores the playlist and broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A pending or running load is marked cancelled, and
        // so is a pending or running expansion.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614087.app992844.Audio550420.PlaylistManager.action.LOAD".equals(action)) {
                // Set before any work, so isLoadingOrExpanding is true for the whole load.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME");
                // Missing extra means a one-day limit. createLoadIntent passes 0, which disables
                // the check.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Checked before the null test, so a cancel wins even when the load succeeded.
                    // The expander check also catches one cancelled during an earlier EXPAND in
                    // this same instance.
                    if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    // The status here is the reason loadPlaylist set: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    if (playlist == null) {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev614087.app992844.Audio550420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev614087.app992844.Audio550420.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Stored before the broadcast, so a receiver calling getCurrentPlaylist sees
                    // the new playlist.
                    Audio550420_PlaylistManager.currentPlaylist = playlist;
                    loadedIntent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
                else {
                    // Reached for a null or empty filename; no load is tried.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
            }
            else if ("com.mivorio.dev614087.app992844.Audio550420.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audio550420_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    boolean saveAfterExpanding = true;
                    // Each id defaults to 0, which is never a valid resource, and getStringArray
                    // throws Resources.NotFoundException for it. So all four ids must be supplied.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a non-empty filename. A null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    if ("".equals(filename) || !intent.getBooleanExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = false;
                    }
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander copies id, name and the mode fields from the current
                            // playlist, then adds tracks from four arrays read in step.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.expandMode = playlist.expandMode;
                                this.playlistExpander.order = playlist.order;
                                this.playlistExpander.repeatMode = playlist.repeatMode;
                                this.playlistExpander.className = playlist.className;
                                expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A CANCEL arriving during addTracks or build is caught here, and the result
                    // is dropped even if it was built.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService sees the expanded playlist before it becomes current and
                        // before the broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev614087.app992844.Audio550420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            Audio550420_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The EXPANDED broadcast has already gone out. The final status becomes
                        // SAVED or ERROR_SAVING, so EXPANDED is not left in preferences.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    }
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                else {
                    // No current playlist, so a LOAD or setCurrentPlaylist must come first. No id
                    // can be reported.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else {
                if ("com.mivorio.dev614087.app992844.Audio550420.PlaylistManager.action.SAVE".equals(action)) {
                    this.setStatus(PlaylistStatus.SAVING);
                    // Saves whatever playlist is current. With none, savePlaylist reports
                    // ERROR_SAVING.
                    this.savePlaylist(Audio550420_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME"));
                    return;
                }
                // Cancellation is handled in onStartCommand
                if ("com.mivorio.dev614087.app992844.Audio550420.PlaylistManager.action.CANCEL".equals(action)) {}
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread even while the worker is busy, which lets a cancel reach
        // work already in progress. The intent is still passed on and queued, but onHandleIntent
        // does nothing with it.
        if (intent != null && "com.mivorio.dev614087.app992844.Audio550420.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Leads to onDestroy, which repeats the cancels for any work still pending or running.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * commit writes synchronously on the worker thread, so a getStatus call that follows sees the
     * new value at once.
     */
    private void putStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev614087.app992844.Audio550420.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Covers SAVE with no current playlist and EXPAND chaining a save with a null filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        // Set before the loader replaces the field, so onDestroy finds SAVING and leaves this
        // store alone.
        this.setStatus(PlaylistStatus.SAVING);
        this.playlistStore = new Playlist.PlaylistLoader(playlist);
        if (this.playlistStore == null) {
            return;
        }
        try {
            this.playlistStore.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    /**
     * Field and preferences are updated together; the broadcast helpers read the field, other
     * components read preferences.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatus("STATUS", status);
    }
}
