/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. Each request sets a PlaylistStatus that is kept
 * both in a volatile field and in private shared preferences under the key STATUS, so static
 * helpers such as readStatus and isLoadingOrExpanding can check progress without a service
 * instance. A loaded or expanded playlist is handed to AudioService and stored in the static
 * currentPlaylist, which later expand and save requests read. Cancel requests are caught in
 * onStartCommand on the calling thread, before they are queued, and mark the active loader and
 * expander cancelled so the worker can notice them.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio550680_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by the static accessors; broadcastPlaylistLoaded and
	 * broadcastPlaylistExpanded replace it, and the expand and save requests read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
	 * that the worker thread in onHandleIntent is using. Reassigned for both loads and saves.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel request in onStartCommand, and checked by the load and expand branches
	 * of onHandleIntent.
	 */
	private volatile boolean cancelled;
    /**
     * In-memory copy of the last status given to setStatus; broadcastError and
     * broadcastPlaylistNotLoaded put its name into their intents, so callers set the status before
     * broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate, so every broadcast helper needs onCreate to have run first.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio550680_PlaylistManager() {
		super("Audio550680_PlaylistManager");
	}
	
    /**
     * Builds a load request with a maximum age of 0, which loadPlaylist treats as no age limit, so
     * any playlist that loads is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context ctxt, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, ctxt,
                Audio550680_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }


    /**
     * Reads the playlist file through a new loader. It returns the playlist only when the loader
     * neither failed nor was cancelled and the file is young enough; otherwise it returns null and
     * the status tells why. Example: maxAgeMillisecs 86,400,000 (one day) with a timestamp two
     * hours old gives ageMillis 7,200,000, so the playlist is FRESH. A timestamp in the future
     * gives a negative age and STALE, unless maxAgeMillisecs is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading so a cancel arriving on the main thread can mark this
        // loader cancelled while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            PlaylistStatus resultStatus;
            try {
                // Taken before load, so the time spent reading the file is not added to the
                // playlist's age.
                long nowMillisecs = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() ||
                        playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Get age of playlist and check if it is too old
                    long ageMillis = nowMillisecs - playlistLoader.timestamp;
                    if (maxAgeMillisecs <= 0 || ((ageMillis >= 0) && (ageMillis <= maxAgeMillisecs))) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent
                        // broadcasts it and stores it as currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // Success, cancel and loader failure all return here, so setStatus(resultStatus)
                // runs only after an exception. After a cancel the status stays LOADING and null
                // is returned.
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a loading error and,
                // unlike an IOException, is not printed.
                resultStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                resultStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(resultStatus);
        }

        return playlist;
    }

    /**
     * Reads the status last persisted by storeStatus from the same preferences file, so it works
     * from any context and reflects the worker's progress. It returns UNKNOWN when nothing has
     * been stored yet. The stored string must be the name of a PlaylistStatus constant for valueOf
     * to succeed.
     */
    static PlaylistStatus readStatus(ContextWrapper cxtWrapper) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = cxtWrapper.getSharedPreferences("com.mivorio.dev614087.app992844.Audio550680.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			// Looks like we have store playlist info
			if (sharedPref.contains("STATUS")) {
				// Get last loading status
				String statusName = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                returnValue = PlaylistStatus.valueOf(statusName);
			}
		}
		return returnValue;
	}
	
	/**
	 * The preferences file name used by readStatus and storeStatus is this prefix without its
	 * trailing dot.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev614087.app992844.Audio550680.PlaylistManager.";
	}
		
	/**
	 * Actions use the getActionPrefix() prefix while extras use a different one; receivers must match
	 * each string exactly.
	 */
	public static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
	public static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
    public static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
    public static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";

    public static final String FILENAME_EXTRA = "com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME";
    public static final String MAX_AGE_EXTRA = "com.mivorio.dev614087.app992844.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String STATUS_EXTRA = "com.mivorio.dev614087.app992844.PlaylistManager.extra.STATUS";
    public static final String FILES_RES_ID_EXTRA = "com.mivorio.dev614087.app992844.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev614087.app992844.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev614087.app992844.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev614087.app992844.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev614087.app992844.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev614087.app992844.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Result broadcasts go through LocalBroadcastManager, so only receivers registered in this
	 * app's process for these exact actions get them.
	 */
	public static final String PLAYLIST_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST_ACTION = getActionPrefix() + "broadcast.ERROR";

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Each of these checks reads the persisted status afresh rather than the instance field,
	 * because their callers have no service instance.
	 */
	static boolean isExpanding(ContextWrapper cxtWrapper) {
		return readStatus(cxtWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cxtWrapper) {
		PlaylistStatus status = readStatus(cxtWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cxtWrapper) {
		PlaylistStatus status = readStatus(cxtWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Every status change goes through here, so the field and the persisted copy stay equal.
	 * commit writes synchronously on the calling thread, so readStatus sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus("STATUS", status);
    }

    private void storeStatus(String name, PlaylistStatus newStatus) {
        // Save loading status in shared prefs
        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev614087.app992844.Audio550680.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor prefsEditor = sharedPref.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(name, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

	@Override
	public void onCreate() {
		super.onCreate();

		// Obtained once per service instance for the broadcast helpers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
        // Stop any loading that is in progress
        if (status != PlaylistStatus.SAVING) {
            // Loader cancelling is skipped while saving because savePlaylist also keeps its loader
            // in playlistLoader, so a save under way is not cancelled here.
            if (this.playlistLoader != null) {
                if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

		if (this.playlistExpander != null) {			
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
				this.playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, and dispatches on the action;
	 * each branch sets a status first and ends with a broadcast. CANCEL_ACTION also reaches here
	 * after onStartCommand has handled it, and does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                // Without the extra the limit is one day, DateUtils.DAY_IN_MILLIS = 86,400,000 ms;
                // createLoadIntent passes 0 for no limit.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);

                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // A cancel through the flag, the loader or an expander takes priority over the
                    // load result, so a playlist that was read is still reported as cancelled if
                    // the flag was set meanwhile.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            // send notification that playlist loaded
                            broadcastPlaylistLoaded(fileName, playlist);
                        } else {
                            // Report failed load
                            broadcastPlaylistNotLoaded(fileName);
                        }
                    }
                } else {
                    // A null or empty filename ends the request here; when the filename is null,
                    // the error broadcast omits that extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				boolean saveExpandedPlaylist;

				// get current playlist
                Playlist currentPlaylist = Audio550680_PlaylistManager.getCurrentPlaylist();
                // Expansion works on the static current playlist, so a load or expand must have
                // set it first. Without one the request fails with ERROR_EXPANDING and an error
                // broadcast carrying neither filename nor id.
                if (currentPlaylist != null) {
                    String plId = currentPlaylist.id;
                    // set up expander and expand playlist
                    int filesId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    // Each of the four resource extras must be the id of a string-array resource;
                    // 0 is used when an extra is absent.
                    int titlesId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String savedFileName = intent.getStringExtra(FILENAME_EXTRA);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    saveExpandedPlaylist = !"".equals(savedFileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    Playlist expandedPlaylist = null;
                    // A cancel received before the expander is built stops the request without
                    // reading any resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the work so a cancel from onStartCommand
                            // or onDestroy can reach it during addTracks and build.
                            this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (this.playlistExpander != null) {
                                String[] playlistFiles = resources.getStringArray(filesId);
                                String[] playlistTitles = resources.getStringArray(titlesId);
                                String[] playlistDescriptions = resources.getStringArray(descriptionsId);
                                String[] playlistTrackTypes = resources.getStringArray(trackTypesId);

                                // Copy the playlist's settings to the expander
                                this.playlistExpander.expandMode = currentPlaylist.expandMode;
                                this.playlistExpander.order = currentPlaylist.order;
                                this.playlistExpander.repeatMode = currentPlaylist.repeatMode;
                                this.playlistExpander.className = currentPlaylist.className;

                                // build() is called on the expander that addTracks returns, not
                                // on the field.
                                Playlist.PlaylistExpander workingExpander = this.playlistExpander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes);
                                expandedPlaylist = workingExpander.build();
                            }
                        }
                    }

                    // check if cancelled
                    if ((this.playlistExpander != null) &&
                            this.playlistExpander.isCancelled()) {
                        // A cancelled expander is reported as CANCELLED_EXPANDING even if build
                        // returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    } else if (expandedPlaylist != null) {
                        // On success the order is status, then AudioService, then the broadcast,
                        // which also replaces currentPlaylist, then the optional save, whose own
                        // status and broadcast come after EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Save it in AudioService
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // now broadcast intent to say the playlist expanded
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, savedFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // Saves whatever the current playlist is; savePlaylist reports a null playlist or
                // filename as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(Audio550680_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Handled in onStartCommand.
            }
		}
	}

    /**
     * Every caller sets the status first, because this broadcast carries the current status name
     * as its only record of what failed. The filename and id extras are added only when they are
     * not null.
     */
    private void broadcastError(String filename, String id) {
        // send error notification
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (id != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, id);
        }
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier request. The intent is still passed to super,
     * which queues it for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				// cancel the loading !
				cancelled = true;
				if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				// stopSelf asks the system to stop the service, which leads to onDestroy.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Writes the playlist through a new loader built around it. It reports SAVED with a saved
     * broadcast, or ERROR_SAVING with an error broadcast for a null playlist, a null or empty
     * filename, or an IOException. SAVING is set first so onDestroy leaves this loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader from an earlier load, so later cancels act on this saving
            // loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // store the expanded playlist as the current one
            currentPlaylist = playlist;
            // Expanding replaces the shared current playlist, so later expand and save requests
            // use the expanded one.
            intent.putExtra(PLAYLIST_ID_EXTRA, currentPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        // send not loaded intent
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why the load gave no playlist, normally STALE, NOT_FOUND or
        // ERROR_LOADING as set by loadPlaylist.
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILENAME_EXTRA, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Save the current playlist
        currentPlaylist = playlist;
        // The playlist becomes current only here, after AudioService already received it inside
        // loadPlaylist.
        intent.putExtra(FILENAME_EXTRA, fileName);
        intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
}
