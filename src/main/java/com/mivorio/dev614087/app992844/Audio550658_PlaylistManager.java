package com.mivorio.dev614087.app992844;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService}.<br>
 * Supports actions {@link #ACTION_LOAD}, {@link #ACTION_EXPAND},
 * and {@link #ACTION_SAVE}.
 * Each action can have different parameters.
 */
public class Audio550658_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is built from this prefix, and getActionPrefix exposes it so
	 * receivers can match on it. Extras use EXTRA_PREFIX instead, so changing this prefix does not
	 * rename any extra.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev614087.app992844.Audio550658.PlaylistManager.";

	/** Prefix of the extras, which differs from the action prefix. */
	private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app992844.PlaylistManager.";

	/**
	 * The status is stored in this preferences file so that static readers such as isLoadingOrExpanding can
	 * see it through any context, even without a service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev614087.app992844.Audio550658.PlaylistManager";

	/**
	 * Load the playlist with a specific playlist file.
	 * 
	 * <ul>
	 * <li>
	 * Param extra is the partial or full path of a file from which to load the
	 * playlist.
	 * </li>
	 * <li>
	 * Parm extra is maximum age of loaded playlist. The
	 * default is one day.
	 * </li>
	 * </ul>
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Expand the current playlist with files listed in resources.
    * 
	 * <ul>
	 * <li>
	 * Param extra is the resource id of a string-array of files to
	 * play.
	 * </li>
	 * <li>
	 * Param extra is the resource id of a string-array of titles of those files.
	 * </li>
    * <li>
    * Param extra is the resource id of a string-array of descriptions of those files.
    * </li>
    * <li>
    * Param extra is the resource id of a string-array of track types of those files.
    * </li>
	 * <li>
	 * Param extra is the filename to save to after expanding.
	 * </li>
	 * <li>
	 * Param extra is true if the file should be saved after expanding.
	 * </li>
	 * </ul>
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Save the current playlist.
	 * 
	 * <ul>
	 * <li>
	 * Param extra is the filename to save.
	 * </li>
	 * </ul>
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Cancel the current action.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcast when a playlist has been loaded.
	 * 
	 * <ul>
	 * <li>
	 * Extra is the filename loaded.
	 * </li>
	 * <li>
	 * Extra is the unique ID of the playlist loaded.
	 * </li>
	 * </ul>
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast when a playlist has not been loaded.
	 * 
	 * <ul>
	 * <li>
	 * Param extra is the filename to load.
	 * </li>
	 * <li>
	 * Extra is the status of the load.
	 * </li>
	 * </ul>
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast when a playlist has been expand.
	 * 
	 * <ul>
	 * <li>
	 * Extra is the unique ID of the expanded playlist loaded.
	 * </li>
	 * </ul>
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast when a playlist has been saved.
	 * 
	 * <ul>
	 * <li>
	 * Extra is the filename, partial or full, if available.
	 * </li>
	 * </ul>
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast when an error has occurred.
	 * 
	 * <ul>
	 * <li>
	 * Extra is the filename, partial or full, if available.
	 * </li>
	 * <li>
	 * Extra is the unique ID of the playlist for the operation that failed.
	 * </li>
	 * <li>
	 * Extra is the status of the operation that failed.
	 * </li>
	 * </ul>
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * The stored value is a PlaylistStatus name that readStatus parses with valueOf, so a stored
	 * name must still match an enum constant.
	 */
	private static final String STATUS_KEY = "STATUS";

	/**
	 * (Full or partial) filename associated with intent.
	 * Used with ACTION_LOAD, ACTION_SAVE, ACTION_EXPAND.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	/**
	 * String-array resource id of files to include when expanding.
	 * Used with ACTION_EXPAND.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	/**
	 * String-array resource id of titles of files to include when expanding.
    * Used with ACTION_EXPAND.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   
   /**
    * String-array resource id of descriptions of files to include when expanding.
    * Used with ACTION_EXPAND.
    */
   public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   
   /**
    * String-array resource id of track types of files to include when expanding.
    * Used with ACTION_EXPAND.
    */
   public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Boolean, true if playlist should be saved after expanding.
	 * Use with ACTION_EXPAND.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Status to include in error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Playlist ID to include in broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * Long, maximum number ms old a playlist may be when loaded.
	 * Use with ACTION_LOAD.
	 */
	public static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Current status of the manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Task responsible for loading and saving a playlist, allows cancellation.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Task responsible for expanding a playlist, allows cancellation
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set when a cancel request has been received.
	 */
	private volatile boolean cancelled;

	/**
	 * Used for sending local broadcasts.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
		
	public Audio550658_PlaylistManager () {
		super("Audio550658_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the stored status, not the instance field. Returns UNKNOWN when nothing has been
	 * stored yet.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		android.content.SharedPreferences sp = context.getSharedPreferences(PREFS_NAME,
				android.content.Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(STATUS_KEY)) {
				result = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}

	// Convenience method for building
	// ACTION_LOAD requests
	static android.content.Intent createLoadIntent(android.content.Context context, String filename) {
		android.content.Intent result;
		result = new android.content.Intent(ACTION_LOAD, null, context, Audio550658_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, because loadPlaylist only applies it when
		// the age is above 0. Leaving the extra out would apply the one-day default instead.
		result.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return result;
	}

	static boolean isExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status;
		status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status;
		status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding.
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status;
		status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The static field is shared by every instance of the service and outlives any one of them
	 * within the process.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Updates the field and persists it, so the stored value is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		writeStatus(STATUS_KEY, status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		android.content.SharedPreferences sp = this.getSharedPreferences(PREFS_NAME,
		android.content.Context.MODE_PRIVATE);
		if (sp != null) {
			android.content.SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the next step runs.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		android.content.Intent saveIntent = new android.content.Intent();
		saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saveIntent);	
	}

	/**
	 * EXTRA_STATUS comes from the current status field, so callers must set the failure status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlist_id) {
		android.content.Intent errorIntent = new android.content.Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be created here, because every broadcast in onHandleIntent goes through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled. Loads and expansions that are running or pending
		// are.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (
					playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (
				playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable or cancelled. In each case the
	 * status records why.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeInMillis) {
		playlistLoader = new Playlist.PlaylistLoader();

		Playlist result = null;
				
		try {
			if (playlistLoader != null) {
				// now is taken before loading, so time spent loading does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (!playlistLoader.isCancelled()) {
					long long_delta = now - playlistLoader.timestamp;
					
					// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
					// now, the delta exceeds the max, so the result is STALE and no playlist. A
					// timestamp in the future gives a negative delta, which is also stale.
					if (maxAgeInMillis > 0
							&&
							(long_delta < 0
							||
							long_delta > maxAgeInMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is notified only when a fresh playlist was built.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// A missing file gets its own status, separate from other I/O errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
				
		return result;
	}
	
	/**
	 * A null playlist, or a null or empty filename, fails with ERROR_SAVING and an error broadcast
	 * without attempting the write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null ||
				filename == null ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader lets cancel and onDestroy reach the save task, although
			// onDestroy leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e1) {
					e1.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Runs on the worker thread, one intent at a time. The cancel flags are set from
	 * onStartCommand on the main thread, which is why those fields are volatile.
	 */
	@Override
	/**
	 * Handles loading, expanding, and saving playlists one at a time.<br>
	 * Canceling is handled in onStartCommand().<br>
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist finished = null;
			
			Resources resources;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day, 24 * 60 * 60 * 1000 = 86,400,000 ms, when the extra is
				// absent.
				long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MS,
						24L * 60L * 60L * 1000L);
				
				if (filename == null ||
						"".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					finished = loadPlaylist(filename, maxAgeInMillis);
					// Cancellation takes precedence over the result, even if a playlist was built.
					if (cancelled ||
							playlistLoader != null &&
							playlistLoader.isCancelled() ||
							playlistExpander != null &&
							playlistExpander.isCancelled()) {
						// Loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					} else {
						if (finished != null) {
							// success, so broadcast about the loaded playlist
							android.content.Intent loadedIntent = new android.content.Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful load.
							currentPlaylist = finished;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, finished.id);
							broadcastManager.sendBroadcast(loadedIntent);
						} else {
							// the playlist could not be loaded
							android.content.Intent notLoadedIntent = new android.content.Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				String base_playlist_id = null;
				
				if (playlist != null) {
					base_playlist_id = playlist.id;
					
					int files_res = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		         int track_types_res = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with an error
					// broadcast.
					boolean save_after_expanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
				
					// A cancel received before expanding starts skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base_playlist_id);
						return;
					} else if (playlist != null && (resources = getResources()) != null) {
						playlistExpander = new Playlist.PlaylistExpander(
								playlist.id, playlist.name);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(files_res);
							String[] titles = resources.getStringArray(titles_res);
							String[] descriptions = resources.getStringArray(descriptions_res);
							String[] track_types = resources.getStringArray(track_types_res);

							playlistExpander.expandMode = playlist.expandMode;
							playlistExpander.order = playlist.order;
							playlistExpander.repeatMode = playlist.repeatMode;
							playlistExpander.className = playlist.className;

							finished = playlistExpander.addTracks(files, titles, descriptions, track_types).build();
						}
					}

					if (playlistExpander != null &&
							playlistExpander.isCancelled()) {
						// Expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, base_playlist_id);
					} else {
						if (finished != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(finished);

							// success, so broadcast about the expanded playlist
							android.content.Intent expandedIntent = new android.content.Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							currentPlaylist = finished;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, finished.id);
							broadcastManager.sendBroadcast(expandedIntent);

							// expanded success so save if request
							if (save_after_expanding) {
								savePlaylist(finished, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, base_playlist_id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, base_playlist_id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing, onStartCommand will handle it
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so a cancel can take
	 * effect while another intent is being handled. onHandleIntent ignores CANCEL.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This flag is only ever set to true, so any later request handled by this
				// instance counts as cancelled.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any remaining load or expand work.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
