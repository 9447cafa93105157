/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, chosen by an action name built from ACTION_PREFIX. Each step records a
 * PlaylistStatus both in the volatile field and in SharedPreferences under the key "STATUS", so
 * other components can poll progress through readStatus and the isXxx helpers without holding the
 * service. Results go out as local broadcasts, and a loaded or expanded playlist becomes the
 * static current playlist that later EXPAND and SAVE intents read. CANCEL is handled in
 * onStartCommand on the calling thread, which sets a flag, cancels the active loader or expander
 * and stops the service, so work in progress sees it at its next check.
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

import com.mivorio.dev614087.app992844.Playlist.PlaylistExpander;
import com.mivorio.dev614087.app992844.Playlist.PlaylistLoader;
import com.mivorio.dev614087.app992844.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio550669_PlaylistManager extends IntentService
{
    /**
     * Also used as the SharedPreferences file name, so readStatus and storeStatus must both use it
     * to see the same status.
     */
    static final String BASE = "com.mivorio.dev614087.app992844.Audio550669.PlaylistManager";
    static final String ACTION_PREFIX = BASE + ".";
    
    /**
     * Static, so it outlives any single service instance; broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded set it, and EXPAND and SAVE start from it.
     */
    private static Playlist currentPlaylist = null;
    
    static final String EXTRA_PREFIX = "com.mivorio.dev614087.app992844.";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * These fields are written on the worker thread and read or changed from onStartCommand and
     * onDestroy, which is why they are volatile; loader is replaced by savePlaylist with a saving
     * loader.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Holds the last status set through updateStatus; broadcastError and
     * broadcastPlaylistNotLoaded send its name as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;
    
    public Audio550669_PlaylistManager()
    {
        super("Audio550669_PlaylistManager");
    }
    
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist however old it is, unlike the
     * one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio550669_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    
    /**
     * Returns null whenever loading fails, is cancelled, finds no file or finds a stale playlist;
     * in each case the status says why, and onHandleIntent chooses the broadcast from it.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        loader = new PlaylistLoader();
        if (loader == null)
        {
            return null;
        }
        
        Playlist playlist = null;
        try
        {
            // The time is taken before loading, so the age is measured from the moment the request
            // started rather than after a slow read.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (loader.hasFailed())
            {
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
            else if (!loader.isCancelled())
            {
                long age = now - loader.timestamp;
                // For example, with maxAge one day (86400000) and a loader timestamp two hours
                // before now, age is 7200000 and the playlist is FRESH; a timestamp later than now
                // gives a negative age and counts as STALE unless maxAge is 0 or less.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                {
                    playlist = this.loader.createPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent checks
                    // for cancellation, so it can receive a playlist that is never broadcast or
                    // made current.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    updateStatus(PlaylistStatus.STALE);
                }
            }
            
        }
        catch (FileNotFoundException e)
        {
            updateStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            // Any other I/O failure is reported as ERROR_LOADING, while a missing file was already
            // split out as NOT_FOUND.
            e.printStackTrace();

            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }
    
    // ----------------------------- Public API ------------------------------
    
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Must match the name storeStatus writes to, which is BASE.
        String SP_FILENAME = BASE;

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // With no stored key the result stays UNKNOWN; a stored string that is not a constant
            // name would make valueOf throw IllegalArgumentException.
            if (prefs.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * These helpers read the persisted status, not the field, so any component with a context can
     * ask whether work is under way.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A running save is not cancelled here, since during SAVING the loader field holds the
        // saving loader; only pending or running loads and expansions are stopped.
        if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, so LOAD, EXPAND and SAVE requests are processed strictly in the
     * order they were queued.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if ((ACTION_PREFIX + "action.LOAD").equals(action))
            {
                // LOADING is stored before the filename is checked, so pollers see the service as
                // busy from the start of the request.
                updateStatus(PlaylistStatus.LOADING);

                // Load playlist...
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                // check filename is valid.
                if (filename == null || "".equals(filename))
                {
                    // A null or empty filename fails at once; the error broadcast then has no
                    // filename extra when it was null.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // if the loading or expanding was cancelled then update status and return...
                    
                    if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                    {
                        // Cancellation wins even when a playlist was loaded: no PLAYLIST_LOADED
                        // broadcast is sent and the current playlist is left unchanged.
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // Broadcast playlist status...
                        
                        if (playlist != null)
                        {
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                        else
                        {
                            // Receivers learn the cause from the status extra, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            }
            else if ((ACTION_PREFIX + "action.EXPAND").equals(action))
            {
                // EXPAND always works on the current playlist, so a LOAD or setCurrentPlaylist
                // must have supplied one first.
                updateStatus(PlaylistStatus.EXPANDING);

                // Expand playlist...
                
                Playlist original = getCurrentPlaylist();
                if (original != null)
                {
                    // The id is kept so error broadcasts after expansion can still name the
                    // playlist.
                    String playlistId = original.id;

                    Playlist expanded = null;
                    // All four resource ids are needed; a missing extra reads as 0, and
                    // getStringArray throws Resources.NotFoundException for an id it cannot find.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, whereas a missing (null) filename with
                    // the flag set reaches savePlaylist and ends as ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);  
                    
                    // check if cancelled...
                    
                    if (cancelled)
                    {
                        // A cancel that arrived before expansion began returns without building
                        // anything or changing the current playlist.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else if (original != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field rather than a local so onStartCommand and
                            // onDestroy can cancel it while the tracks are being built.
                            expander = new PlaylistExpander(original.id, original.name);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expander constructor takes only the id and name, so the
                                // playlist's settings are copied across here.
                                expander.expandMode = original.expandMode;
                                expander.order = original.order;
                                expander.repeatMode = original.repeatMode;
                                expander.className = original.className;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // if the expansion was cancelled then update status and return...
                    
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        // Checked after building, so a cancel during addTracks or build is
                        // reported even if a playlist came back.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null)
                    {
                        // Order here: status EXPANDED, AudioService told, then the broadcast makes
                        // the playlist current, then an optional save moves the status on to
                        // SAVING and SAVED or ERROR_SAVING.
                        updateStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService is given the expanded playlist, which is broadcast and
                        // becomes current.
                        AudioService.onPlaylistExpanded(expanded);
                        
                        // Broadcast playlist expanded...
                        
                        if (expanded != null)
                        {
                            broadcastPlaylistExpanded(expanded);
                        }
                        
                        // Save now expanded playlist...
                        
                        if (saveAfterExpanding)
                        {
                            // Saves the expanded playlist rather than the current one, though both
                            // are the same object after the broadcast above.
                            savePlaylist(expanded, filename);
                        }
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((ACTION_PREFIX + "action.SAVE").equals(action))
            {
                // savePlaylist sets SAVING again and reports its own errors, including the case of
                // no current playlist.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if ((ACTION_PREFIX + "action.CANCEL").equals(action))
            {
                // Cancelling is handled in onStartCommand.
                
            }
        }
    }
    
    /**
     * Runs on the calling thread as each intent arrives, before it is queued, which lets CANCEL
     * take effect while another intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // check if service has been cancelled...

        if (intent != null) 
        {
            final String action = intent.getAction();

            if ((ACTION_PREFIX + "action.CANCEL").equals(action))
            {
                // A running LOAD sees this flag only after loadPlaylist returns; an EXPAND sees it
                // before building starts.
                cancelled = true;

                if (loader != null)
                {
                    loader.state = LoaderState.CANCELLED;  // ensures loading is stopped
                }
                if (this.expander != null)
                {
                    this.expander.cancel();  // ensures expanding is stopped
                }

                // The CANCEL intent is still passed on to super, so it is queued, but
                // onHandleIntent does nothing for it.
                stopSelf();
            }
        }
 
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Replaces loader with one built from the playlist; onDestroy leaves that loader alone because
     * the status is SAVING while it runs.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            updateStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            
            try
            {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * Keeps the field and the stored copy in step so the service's own broadcasts and outside
     * pollers report the same status.
     */
    private void updateStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus("STATUS", this.status);
    }
    
    // ----------------------------- Broadcasters ------------------------------
    
    private void broadcastError(String filename, String playlistId)
    {
        // The status name explains the error, such as ERROR_LOADING or CANCELLED_EXPANDING;
        // filename and id are added only when known.
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Audio550669_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
        {
            errorIntent.putExtra(Audio550669_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra(Audio550669_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers that call
            // getCurrentPlaylist get this playlist.
            setCurrentPlaylist(playlist);
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loaded broadcast this one carries the status, since it covers several
        // different reasons for having no playlist.
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(notLoadedIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, as in broadcastPlaylistLoaded.
            setCurrentPlaylist(playlist);
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(expandedIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        // playlist saved broadcast
        Intent savedIntent = new Intent();
        // Carries only the filename; the saved playlist is the current one or the one just
        // expanded.
        savedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }
    
    // ----------------------------- Shared Preferences ------------------------------
    
    private void storeStatus(String key, PlaylistStatus status)
    {
        // Get the shared preferences.
        
        SharedPreferences prefs = getSharedPreferences(BASE, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Open the preferences editor.
            
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Store the status value.
                
                editor.putString(key, status.name());
                // commit writes synchronously, blocking the worker thread briefly, so the status
                // is stored before the next step or broadcast that follows updateStatus.
                editor.commit();
            }
        }
    }
}
