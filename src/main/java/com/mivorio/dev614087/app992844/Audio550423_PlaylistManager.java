/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus
 * in both a field and private SharedPreferences, so other components can query it through the
 * static helpers without binding. A successful load or expansion replaces the static
 * currentPlaylist, which a later EXPAND or SAVE request then reads. CANCEL intents are handled in
 * onStartCommand on the main thread, which sets flags and marks the live loader or expander
 * cancelled while the worker thread checks them between steps.
 */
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

public class Audio550423_PlaylistManager extends IntentService {

	/**
	 * Static, so one playlist survives across service instances in the process; it is written only
	 * by a successful load or expansion, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent on the main thread; once true, it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in a field so a main-thread cancel or onDestroy can reach the loader the worker is
	 * using; savePlaylist also reuses it for writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private static final String ACTION_LOAD = Audio550423_PlaylistManager.getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = Audio550423_PlaylistManager.getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = Audio550423_PlaylistManager.getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = Audio550423_PlaylistManager.getActionPrefix() + "action.CANCEL";
	private static final String EXTRA_STATUS = "com.mivorio.dev614087.app992844.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app992844.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_LOADED = Audio550423_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = Audio550423_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = Audio550423_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = Audio550423_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio550423_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app992844.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app992844.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app992844.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app992844.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app992844.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFERENCES_NAME = "com.mivorio.dev614087.app992844.Audio550423.PlaylistManager";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app992844.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_STATUS = "STATUS";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	public Audio550423_PlaylistManager() {
		super("Audio550423_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when the key was never written; stored values come only from status.name()
	 * in putStatus, so valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PLAYLIST_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Reads the persisted status, not the field, so the answer reflects the last setStatus call
	 * from any instance.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
			return true;
		else
			return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
			return true;
		else
			return false;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev614087.app992844.Audio550423.PlaylistManager.";
	}

	/**
	 * The intent names this service class, so passing it to startService queues a LOAD on the
	 * worker thread.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio550423_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means the file's age is not checked.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Both copies must change together: broadcasts read the field, while the static helpers read
	 * only the preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PLAYLIST_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously before returning, so a reader calling readStatus
				// right after sees the new value.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone during SAVING because savePlaylist reuses the loader field for
		// writing, and marking it cancelled would target the save.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			// Here doBroadcast only means the filename is usable; a null or empty name ends the
			// request at once with ERROR_LOADING.
			boolean doBroadcast = (filename != null) && !"".equals(filename);
			Playlist playlist = null;
			if (doBroadcast) {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Any one of the three cancel signals discards the result. For example, a cancel
			// during loader.load makes loadPlaylist return null with status still LOADING, and
			// this branch turns that into CANCELLED_LOADING.
			if (!cancelled && ((this.loader == null) || !this.loader.isCancelled()) && ((this.expander == null) || !this.expander.isCancelled())) {
				if (playlist != null) {
					doBroadcast = (playlist != null);
					if (doBroadcast) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// No cancel and no playlist, so EXTRA_STATUS carries the reason that
					// loadPlaylist stored, such as NOT_FOUND, STALE or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expansion works on the playlist from an earlier load; with none present, it reports
			// ERROR_EXPANDING without a playlist id.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				String playlistId = playlist.id;
				int trackFilesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int trackTitlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int trackDescriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so with the save flag set,
				// savePlaylist still runs and reports ERROR_SAVING.
				boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the source id and name, then takes the play
						// settings copied below. Storing it in the field lets a main-thread cancel
						// reach it during build().
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (this.expander != null) {
							String[] trackFiles = resources.getStringArray(trackFilesResourceId);
							String[] trackTitles = resources.getStringArray(trackTitlesResourceId);
							String[] trackDescriptions = resources.getStringArray(trackDescriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							this.expander.expandMode = playlist.expandMode;
							this.expander.order = playlist.order;
							this.expander.repeatMode = playlist.repeatMode;
							this.expander.className = playlist.className;
							expandedPlaylist = this.expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrives during build() discards the expanded result.
				if ((this.expander != null) && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the new playlist before any broadcast receiver
						// does.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						boolean doBroadcast = (expandedPlaylist != null);
						if (doBroadcast) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs in the same handler call, so the status moves from EXPANDED
						// through SAVING to SAVED or ERROR_SAVING.
						if (doSave) {
							savePlaylist(expandedPlaylist, filename);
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
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds at this moment; a null playlist or filename
			// ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Returns null when no playlist results, and the status says why. If the loader was cancelled,
	 * the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null)
			return playlist;
		long timeNow;
		try {
			// The clock is read before loading, so age is measured from the start of the load.
			// With the default 86,400,000 ms, a file stamped 90,000,000 ms earlier is STALE. A
			// stamp later than now gives a negative difference, which is also STALE, and a max age
			// of 0 skips the check.
			timeNow = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;
			long timeDifference = timeNow - loader.timestamp;
			if ((maxAgeMilliseconds > 0) && ((timeDifference < 0) || (timeDifference > maxAgeMilliseconds))) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			// The playlist is built only after the age check passes, so a stale file never
			// replaces currentPlaylist.
			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Every early exit and every IOException falls through to the shared ERROR_SAVING report; only
	 * a completed save returns after broadcasting SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist; status is already SAVING,
			// so onDestroy will not mark it cancelled.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
				return;
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the status first; the filename and
	 * id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
