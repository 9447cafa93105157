/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * a seek bar and time labels, and drives playback through a bound AudioService. onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers; onStop saves,
 * unbinds and unregisters them again. The list either comes straight from resource arrays or, when
 * expandable, from Audio550406_PlaylistManager through LOAD, EXPAND and SAVE intents, whose
 * results return as broadcasts and pass the list through the manager's static current playlist.
 * Row context menus encode the action in the group id and the row index in the item id, covering
 * ringtones (with a permission flow), sharing, track info dialogs and cache downloads. Shuffle and
 * repeat modes persist in SharedPreferences and are pushed to both the screen's list and the
 * service's list.
 */
package com.mivorio.dev614087.app992844;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio550406 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener {

	/**
	 * -1 means not yet looked up; onCreate fills it once from DeviceInfo, and the share actions
	 * pass it to DeviceInfo.getTitle for their fallback text.
	 */
	int deviceType = -1;

    /**
     * The last text handed to setTrackTitle, kept even when no title view exists. Comparisons
     * against the no_track string use it to decide whether a title may be replaced or cleared, and
     * it is saved as "StatusText" across recreation.
     */
    private String statusText;

    /**
     * The 1, 2 or 3 request code (ringtone, notification, alarm) of a sound change that waits for
     * a permission, or -1 when none waits. It is always set and cleared together with
     * pendingTrackIndex.
     */
    private int permissionRequestCode = -1;

    /**
     * Playlist index of the track to set as a sound once the permission arrives; -1 when nothing
     * waits.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * Receives the audio service's local broadcasts registered in onStart and mirrors its state,
     * position, now-playing text and errors into the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			// Every action is dropped while the service has no list, is not bound, or plays a
			// different playlist, so playback started from another screen never touches these
			// controls.
			if (!isPlayingThisPlaylist()) return;
			if ("com.mivorio.dev614087.app992844.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.STATE");
				intent.getIntExtra("com.mivorio.dev614087.app992844.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
				// constant and NullPointerException when the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch(state) {
					case Stopped: {
						// onStop nulls seekBar, so it is looked up again before use.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Clears the title only when it shows a track; the no_track placeholder
						// stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					} break;
					case Preparing: {
						// Preparing shows the service's text and the pause button at once, before
						// audio starts, with progress and time reset to zero.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
					} break;
					case Playing: {
						// updatePlaybackUi sets the seek bar's max, position and total time, and
						// starts the one-second progress ticker when playing.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
					} break;
					case Paused: {
						updatePlayPauseButtons(false);
						// A paused track's current time blinks; the Stopped, Preparing and Playing
						// cases stop it again.
						if (blinker != null) blinker.start();
					} break;
					default: {

					} break;
				}
				// Redraws every row after any state change so the adapter's rows follow the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev614087.app992844.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position defaults to 0 when the extra is missing; the seek bar's max was
					// set from the duration in updatePlaybackUi.
					int position = intent.getIntExtra("com.mivorio.dev614087.app992844.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev614087.app992844.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String stxt = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no_track placeholder.
				if ((stxt == null) || (stxt.length() == 0)) {
					stxt = getString(R.string.no_track);
				} else if (audioService != null) {
                    // While stopped with a track title still showing, a new non-empty text blanks
                    // the title instead, matching the Stopped case above.
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        stxt = "";
                    }
                }
				setTrackTitle(stxt);
			} else if ("com.mivorio.dev614087.app992844.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev614087.app992844.broadcast.ERROR".equals(action)) {
				String extraMsg = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.ERROR_MESSAGE");
				// A missing message leaves the current title unchanged.
				if (extraMsg != null) {
					setTrackTitle(extraMsg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if ("com.mivorio.dev614087.app992844.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev614087.app992844.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Completion side of loadPlaylist, expandPlaylist and savePlaylist. The manager does not send
	 * the list in the intent; it is read from the static
	 * Audio550406_PlaylistManager.getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if ("com.mivorio.dev614087.app992844.Audio550406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service receives the new list only if
                // it has none or holds the list being replaced, so playback of another playlist is
                // left alone.
                boolean updateService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) || (servicePlaylist.isSamePlaylist(playlist))) {
						updateService = true;
					}
				}
				// Read before the swap, so any fallback from the saved preferences to the list's
				// own modes uses the old list; the loaded list then carries the user's current
				// shuffle and repeat.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder mode = getShuffleMode();
				Playlist loadedPlaylist = Audio550406_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = mode;
					// Syncs the current track into the new list before the adapter sees it, so the
					// highlighted row stays on the playing track.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the loaded list back through the manager's SAVE action, now carrying
					// the modes set above.
					savePlaylist();
					if (updateService) {
						// updateService is only true when audioService was non-null, so this
						// dereference is covered.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
                    if(audioService != null) {
                        // Restarts the paused-time blink, since the receiver may have missed the
                        // Paused broadcast while loading.
                        if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinker != null) blinker.start();
                        }
                    }
				}
			} else if ("com.mivorio.dev614087.app992844.Audio550406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// With no list from the manager, a fresh one is built by expanding the resource
				// arrays; its reply arrives as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();

			} else if ("com.mivorio.dev614087.app992844.Audio550406.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that no save is sent, because
                // expandPlaylist already asks the manager to save after expanding, and the spinner
                // stops even when no list came back.
                boolean updateService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) || (servicePlaylist.isSamePlaylist(playlist))) {
						updateService = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder mode = getShuffleMode();
				Playlist loadedPlaylist = Audio550406_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = mode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev614087.app992844.Audio550406.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev614087.app992844.Audio550406.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws for a name outside PlaylistStatus. Only ERROR_EXPANDING stops
					// the refresh spinner; other statuses change nothing here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
						} break;
					}
				}
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a bound service or a list there is nothing to hand over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// A service without a list takes newPlaylist as it is, with no index or player state
			// carried over.
			if (servicePlaylist != null) {
				Playlist.verify();
				// The test is against the field playlist: if the service holds a list that neither
				// matches it nor is the same playlist as newPlaylist, the service keeps its own
				// list and this method returns.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's current index is reused when it still points at the
					// service's current item. Otherwise the item is searched in newPlaylist, first
					// as an item, then by uri; e.g. service index 3 holding a different item after
					// reordering falls back to newPlaylist.indexOf(curItem).
					int indexToSelect = servicePlaylist.getCurrentIndex();
					if ((indexToSelect == -1) || (!AudioItem.same(servicePlaylist.getItem(indexToSelect), audioService.getCurrentItem()))) {
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null) {
							indexToSelect = newPlaylist.indexOf(curItem);
							if (indexToSelect == -1) {
								indexToSelect = newPlaylist.indexOf(curItem.uri);
							}
						} else {
							indexToSelect = -1;
						}
					}
					// An index of -1 or out of range leaves newPlaylist's own current index.
					if (newPlaylist.isValidIndex(indexToSelect)) {
						newPlaylist.setCurrentIndex(indexToSelect);
					}
				}
				// Carries the service's state into the list; saveListPosition later stores it as
				// "playerState".
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Request codes 1, 2 and 3 map to ringtone, notification and alarm sounds. The pending code
	 * and index are stored first so the rationale dialog and onRequestPermissionsResult can finish
	 * the job later; with storage write access already granted it starts at once and clears them.
	 */
	private void setSoundWithPermission(int reqCode, int trackIndex) {
		permissionRequestCode = reqCode;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale path asks first: OK requests the permission under the stored code,
				// every other button and a cancel clear the pending state.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
					public void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog wires this one listener to both buttons, so which
						// tells them apart.
						switch (which) {
							case Dialog.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio550406.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							} break;
                            case Dialog.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            } break;
							default: {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							} break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

                    @Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// Without a rationale the permission is requested directly;
				// onRequestPermissionsResult finishes with pendingTrackIndex.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, reqCode);
			}
		} else {
			// A code other than 1, 2 or 3 starts nothing but still clears the pending state.
			switch(reqCode) {
				case 1: {
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				} break;
				case 2: {
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				} break;
				case 3: {
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				} break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Taken from the binder in onServiceConnected and nulled in onDestroy; most callers null-check
	 * it before use.
	 */
	private AudioService audioService;
    /**
     * True once onServiceConnected ran; together with audioServiceBinding it keeps onStart and
     * playTrack from binding twice.
     */
    private boolean audioServiceBound = false;
    /**
     * True from the bindService call until onStop unbinds.
     */
    private boolean audioServiceBinding = false;
    /**
     * These flags gate context menu groups 1 to 3 and are checked again when an item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	/**
	 * Gates context menu group 4; shareActionEnabled below decides whether the toolbar keeps its
	 * share action.
	 */
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * True while the track info dialog (id 2) is meant to be open; onPrepareDialog fills it only
	 * then, and its OK and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The track whose info is being fetched for the progress dialog (id 3). It survives recreation
	 * as a parcelable, and onCreate then loads the playlist with a zero max age.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch, cancelled when the progress dialog is cancelled or in onDestroy.
	 */
	TrackInfoTask infoTask;

	// Code to handle blinking
	private boolean blinkVisible = false;
	/**
	 * Each tick flips currentTimeView between visible and invisible, blinkVisible holding the next
	 * phase; the tick does nothing until the view has been looked up.
	 */
	private BlinkTimer blinker = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						if (blinkVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkVisible = !blinkVisible;
					}
				}
			}

	);

	/**
	 * Set in onCreate; onStart and onStop register and unregister all three receivers through it.
	 */
	private LocalBroadcastManager broadcastManager;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
	private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner then.
     */
    private boolean startProgressWhenReady;

	/**
	 * Whether the toolbar keeps its refresh item; set from playlistExpandable.
	 */
	private boolean needRefresh;
    /**
     * True when the list comes through the playlist manager (load, expand, save), false when
     * onCreate builds it straight from resources.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing index 0 once both the list and the service are ready; consumed by
     * onServiceConnected or refreshPlaylistView.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
	/**
	 * The list shown by the adapter. Manager broadcasts replace it, and onServiceConnected swaps
	 * in the service's own instance when both are the same playlist so they share one index and
	 * order.
	 */
	private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
    private ImageButton pauseButton;
	private Toast toast = null;

	/**
	 * Both colors start equal; applyColorScheme sets them from the theme or the toolbar swatch.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private int toolbarColor;

	/**
	 * accentColor -1 means the toolbar theme's text color is used. The active color tints the
	 * transport buttons and time and title texts; the inactive color, the theme's secondary text
	 * color derived from it, tints the shuffle and repeat indicators until those icon updates
	 * switch them to active.
	 */
	private void applyColorScheme(int accentColor) {
	    if(accentColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.activeColor = accentColor;
        }

        // Without a toolbar theme the indicators keep the active color.
        this.inactiveColor = this.activeColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if(titleText != null) {
            titleText.setTextColor(this.activeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if(currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if(totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

	private ServiceConnection audioConnection = new ServiceConnection() {

		@SuppressWarnings("unchecked")
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance comes from the binder's serviceReference and may be null, which
			// the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioServiceBound = true;
			updatePlaybackUi();
			if (audioService != null) {
				if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
					if (blinker != null) blinker.start();
				}
			}
			// If the service already holds this same playlist with items, the screen adopts the
			// service's instance; if the service's list is null or empty it gets this screen's
			// list. A non-empty different playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				// A track index from the launch intent wins over autoPlayFirst; both are consumed
				// here so they fire once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the bound flag drops; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

    private AudioCacheApi cacheRequest;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Once connected the cache service is pointed at its current file, asked to load this
			// screen's cache file, and the row cache states are synced.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.queueLoad("Audio550406_cache.dat");
			startCacheSync();
		}

        @Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Only these fields reset; cacheService keeps its reference until onStop.
			cacheRequest = null;
		}
	};

    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
	private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

	/**
	 * Reads the position once a second and reposts itself only while the service plays, so a pause
	 * or stop ends the loop. A position of -1 passes -1 to setProgress, which the progress bar
	 * clamps to 0.
	 */
	private Runnable progressTicker = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000);
					}
				}
			}
		}
	};

	/**
	 * The running cache sync; a new sync cancels it, and so does onStop.
	 */
	private CacheSyncTask cacheTask;

    private View trackInfoView;

    /**
     * Scroll offset of the info dialog's text, saved and restored so a recreated dialog reopens at
     * the same place.
     */
    int trackInfoScrollY;

    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Uri for which live-stream info is not fetched again, as isNewTrack decides; saved under
     * "LastBad7Html".
     */
    volatile String lastBadUrl;

	private static boolean enabledFlag = true;
	/**
	 * Shared helper; isParentReachable asks it whether the "material" theme is active.
	 */
	private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio550406_activity_title);
	}

	protected boolean isDetailActivity() { return false; }

	protected boolean isParentReachable() { return themeHelper.isTheme(this, "material"); }

	protected boolean getHandleCustomWindowColor() { return false; }

	protected boolean isToolbarEnabled() { return true; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	protected void onUserLeaveHint() {

	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		// Bindings and receivers are set up here, after onCreate has set broadcastManager, and
		// torn down in onStop.
		super.onStart();
		streamType = PodcastPreferences.getStreamType(this);

		// The two flags stop a second bind while one is still pending or live.
		if(!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type 0 travel with the bind intent.
			Intent intent = new Intent("com.mivorio.dev614087.app992844.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev614087.app992844.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheServiceBound) {
			bindService(new Intent("com.mivorio.dev614087.app992844.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, and onStop nulls it
		// after unregistering, so each is registered once per start.
		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app992844.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev614087.app992844.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev614087.app992844.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev614087.app992844.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev614087.app992844.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app992844.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev614087.app992844.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app992844.Audio550406.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev614087.app992844.Audio550406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev614087.app992844.Audio550406.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev614087.app992844.Audio550406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev614087.app992844.Audio550406.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Draws the controls from whatever is known now; onServiceConnected redraws them once the
		// service arrives.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is saved on each stop, unless the manager is saving or expanding
		// already.
		if (playlistExpandable) {
			if (!Audio550406_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// The paused time stops blinking with the screen; the next connection starts it again.
		blinker.stop();
		// The binding flag is cleared too, so the next onStart binds again; a binding still waiting
		// for its connection is unbound as well.
		if(audioServiceBound || audioServiceBinding) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		if(cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheService = null;
		}
		if(audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The next title or seek update looks these views up again.
		trackTitleView = null;
		seekBar = null;
		// Also clears startProgressWhenReady, so a recreated menu does not restart the spinner.
		stopRefreshSpinner();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is stored on each pause and restored by refreshPlaylistView.
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void setCurrentTime(String time) {
		// Looked up lazily; without the view the call does nothing.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
	    // statusText is recorded even without a view, so later comparisons still see the last
	    // title.
	    statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void stopBlinking() {
		// Stop blinking
		if (blinker != null) {
			// Acts only once currentTimeView has been looked up; forcing VISIBLE undoes an
			// invisible blink phase.
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible; pause only when playing and the service holds
		// this playlist.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// The gate most UI updates use: false without a service or list, or when the service's
		// list is another playlist.
		return ((audioService != null) && (playlist != null) && ( playlist.isSamePlaylist(audioService.getPlaylist()) ) );
	}

	private void updatePlaybackUi() {
        // Looked up on every call because onStop nulls seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Enabled only when the service plays this list; otherwise the else branch resets and
			// disables every control.
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title view or text exists
                    // yet or the placeholder shows, so a broadcast error message stays.
                    if((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// A duration of -1 shows "0:00".
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormat.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call; only user drags seek, and only while the
				// service holds this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// With no service or another playlist playing, the controls show zero times, the
				// no_track placeholder and a disabled seek bar.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}

	private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none. It gates the ringtone menu entry and the ringtone set itself.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(manager == null) return true;
        int phoneType = manager.getPhoneType();
        return !(phoneType == TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean hasCachedFile(String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the
        // service's path for it.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // region "Item Clicks"

	@Override
	public void onPlaylistItemClick(int itemIndex) {
		// Negative indexes are ignored.
		if(itemIndex < 0) return;
		playTrack(itemIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateRowContextMenu(ContextMenu menu, int itemIndex) {
        // The group id of each entry encodes its action and the item id carries the row index;
        // onContextItemSelected decodes both. An invalid index yields an empty menu.
        if (playlist == null) return;
        if (!playlist.isValidIndex(itemIndex)) return;
        AudioItem audioItem = playlist.getItem(itemIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled) {
            if (hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
        // Cache entries appear only for cacheable items, when stored files are allowed and the
        // cache service is bound.
        if (audioItem != null && audioItem.isCacheable() && CachePreferences.isStoredFilesAllowed() && cacheService != null) {
            addCacheMenuItems(menu, itemIndex, audioItem);
        }
	}

    /**
     * Groups 11 to 19 for a downloadable track, by its cache entry: 13 cancels a download under
     * way, 15 plays and 19 deletes a downloaded file, 12 downloads the track and 11 downloads and
     * plays it. On the service's current track, 16 pauses or 14 plays, 17 stops and 18 plays from
     * the start.
     */
    private void addCacheMenuItems(ContextMenu menu, int itemIndex, AudioItem audioItem) {
        CacheItem.CacheState state = cacheService.getCacheItem(audioItem.uri).state;
        if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
            menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
        } else if (cacheService.isFileCached(audioItem.uri)) {
            menu.add(15, itemIndex, 0, R.string.audio_context_menu_play_downloaded);
            menu.add(19, itemIndex, 0, R.string.audio_context_menu_clear_from_cache);
        } else {
            menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
            menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
        }
        // Playback entries go only to the row the service is on in this playlist, and not while it
        // is stopped.
        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(itemIndex) && !audioService.isStopped()) {
            if (audioService.isPlaying()) {
                menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
            } else {
                menu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
            }
            menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
            menu.add(18, itemIndex, 0, R.string.audio_context_menu_replay);
        }
    }
	// endregion

    // region "Overload Events"
    @Override
	public void onClick(View v) {
		if (v == null) return;
		int viewId = v.getId();
		// Play hands the service this screen's list and starts the service with its current index,
		// or 0 without a list.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev614087.app992844.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
				i.putExtra("com.mivorio.dev614087.app992844.extra.PLAYER_TYPE", 0);
				startService(i);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (viewId == R.id.prev) {
			// Previous and next go through the service only when it plays this list; otherwise
			// they just move the list's selection and redraw the rows.
			if (isPlayingThisPlaylist()) {
				Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(i);
			} else {
				if (playlist != null) {
					playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles between two states, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
			// back to OFF.
			Playlist.PlaylistOrder shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				} break;
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				} break;
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				} break;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Every key written here is read back in onCreate; the names must match on both sides.
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is stored only while the info dialog is showing and its scroll view
		// exists.
		if (this.showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Runs only on a configuration change, before the activity is recreated.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio550406_activity_title);
		// The controls stub is inflated into the layout; NO_ID lets the inflated view keep the id
		// from its own layout.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if(musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View music_controls = musicControls.inflate();
			if(music_controls == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler view is assumed present here; many methods dereference it without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (deviceType == -1) {
			deviceType = DeviceInfo.getDeviceType(this);
		}

		// True when a track info fetch was under way before recreation.
		boolean pendingTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				pendingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");

			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restores the title shown before recreation, even before the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// A recreated screen leaves the launch's track to the playback already under way.
		if (intent != null && savedInstanceState == null) {
			// Launch intents pass the track to play as "AutoPlayTrack"; -1 when absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
        // When the manager is already loading or expanding, no new request is sent; the result
        // reaches playlistReceiver once onStart registers it, and only the spinner is restored.
        if (Audio550406_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio550406_track_types, R.array.Audio550406_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio550406_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		} else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio550406_track_types, R.array.Audio550406_track_files);
            if (playlistExpandable) {
                needRefresh = true;
				// Max age is 0 while a track info dialog is shown or pending, else 24 * 60 * 60 *
				// 1000 = 86,400,000 ms, passed as MAX_AGE_MILLISECS.
				loadPlaylist((showingTrackInfo || pendingTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // A non-expandable list is built synchronously from the resource arrays, with no
                // manager involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio550406/playlist_0";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio550406_track_files,
                        R.array.Audio550406_track_titles, R.array.Audio550406_track_descriptions,
                        R.array.Audio550406_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.order = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout, AdConfig.Placement.CONTENT);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 applies the theme colors; onToolbarSwatchReady applies the swatch's accent later.
		applyColorScheme(-1);
	}

	@Override
	public void onDestroy() {
		// Cancelling the fetch keeps its callbacks from reaching this activity after it is
		// destroyed.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int mainColor, int accentColor) {
		// -1 means the swatch gave no main color, so the controls' background stays.
		if (mainColor != -1) {
			toolbarColor = mainColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyColorScheme(accentColor);
	}

	void showTrackInfo(final AudioItem item, final ItemInfo info) {
		// Clears the fetch state at once, possibly off the main thread; the dialog work is posted
		// to the main handler.
		infoTask = null;
		pendingItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Dismisses the progress dialog before the info dialog opens.
					removeDialog(3);
					String eol = System.getProperty("line.separator");
					// Without info only the title shows; the stream info section hides because its
					// text is empty.
					if ((info == null) || (info == ItemInfo.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// A stream title is appended after two line breaks, e.g. "Radio" and
						// "Song" give "Radio", a blank line, then "Song".
						trackInfoTitle = (info.getStreamTitle().length() > 0) ? (item.title + eol + eol + info.getStreamTitle()) : item.title;
						StringBuilder shoutcastText = new StringBuilder();
						// A non-zero serverStatus shows online; the following lines list listener
						// counts and bitrate.
						shoutcastText.append(getString((info.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
						shoutcastText.append(eol).append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(eol).
								append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(eol).
								append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(eol).
								append(getString(R.string.metadata_bitrate, info.bitrate));
						trackInfoShoutcast = shoutcastText.toString();
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Each fresh result opens at the top of its text.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrack(item.uri);
				}
			});
		}
	}

	/** Ends a track-info fetch: no task runs, and no item waits for its info. */
	void resetTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}

	/** Readies the filled-in track info for the dialog: a fresh result starts at the top. */
	void updateTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * The step before the info dialog shows. Nothing is left to refresh: onPrepareDialog fills the
	 * dialog's views from the fields on every showDialog(2).
	 */
	void refreshDisplay() {
	}

    /**
     * This is true for any non-null uri other than lastBadUrl. A null uri counts as not new.
     */
    private boolean isNewTrack(String url) {
        return (url != null) && !url.equals(lastBadUrl);
	}
    // endregion

    // region "Alert and Toasts"

    private void showToast(String toastText) {
		// Null or empty text shows nothing. One Toast instance is reused, its text replaced on
		// each call.
		if ((toastText != null) && (toastText.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(Audio550406.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share yesListener, which tells them apart by which; back or touching
		// outside goes to cancelListener.
		Dialog confirmDialog = new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(prompt).
				setPositiveButton(android.R.string.ok, yesListener).
				setNegativeButton(android.R.string.cancel, yesListener).
				setOnCancelListener(cancelListener).
				create();
		confirmDialog.show();
	}
    // endregion

	// region "Playlist"
	private void expandPlaylist() {
		// Hands the manager an empty named list as its current playlist, then asks it to expand
		// the resource arrays into it and save the result; the spinner runs until
		// PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.mivorio.dev614087.app992844.Audio550406.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio550406_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio550406/playlist_0";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.order = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio550406_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550406_track_files);
		intent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550406_track_titles);
		intent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550406_track_descriptions);
		intent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550406_track_types);
		intent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME", "Audio550406_playlist.json");
		intent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	private void savePlaylist() {
		// The manager reads the list from its static current playlist, so it is set before the
		// service is started.
		Intent intent = new Intent("com.mivorio.dev614087.app992844.Audio550406.PlaylistManager.action.SAVE", null, Audio550406.this, Audio550406_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME", "Audio550406_playlist.json");
		Audio550406_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    private void loadPlaylist(long maxAgeMillis) {
		// The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		final Intent intent = new Intent("com.mivorio.dev614087.app992844.Audio550406.PlaylistManager.action.LOAD", null, this, Audio550406_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME", "Audio550406_playlist.json");
		intent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // The adapter is created once and only gets a new list afterwards.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio550406));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Both steps run before the autoplay checks, which need the service.
        restoreListPosition();
        startCacheSync();

        if ((playlist == null) || (audioService == null)) return;
        // A launch track plays only when the service is stopped, or paused on another playlist, so
        // playback under way is never interrupted; the request is consumed either way.
        if (this.autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else {
            // Without autoPlayFirst there is nothing to consume.
            if (!this.autoPlayFirst) return;
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        }
        this.autoPlayFirst = false;
    }

    /** Brings the cache entries of the list up to date, once both the list and the cache service are there. */
    private void startCacheSync() {
        if ((playlist != null) && (cacheService != null)) {
            // Only one sync runs; the previous one is cancelled first.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    private Playlist.PlaylistOrder getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) return null;
        // Defaults to SEQUENTIAL when nothing is saved; null only without a preferences object.
        // valueOf throws for a stored name outside the enum.
        return Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) return null;
        // Defaults to OFF when nothing is saved, like the shuffle mode.
        return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

    private Playlist.PlaylistOrder getShuffleMode() {
        // Saved preference first, then the list's order, then the service's, then SEQUENTIAL.
        Playlist.PlaylistOrder mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            } else {
                if (audioService != null) {
                    mode = audioService.getPlaylistOrder();
                } else {
                    mode = Playlist.PlaylistOrder.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same fallback chain as getShuffleMode, ending at OFF.
        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
        Playlist.RepeatMode mode;
        if (savedRepeatMode != null) {
            mode = savedRepeatMode;
        } else {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // Holds the shuffle and repeat modes; the list position uses the activity's own
        // getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev614087.app992844.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListPosition() {
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			// Defaults to the first row when nothing is saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // When no row is fully visible, 0 is saved instead.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null) {
            return;
        }
        ed.putInt("listIndex", listIndex);
        // playerState must be non-null here, since its name is stored.
        if (playlist != null) {
            ed.putString("playerState", playlist.playerState.name());
            int currentTrack = playlist.getCurrentIndex();
            ed.putInt("currentTrack", currentTrack);
        }
        ed.commit();
    }

    private void setShuffleMode(Playlist.PlaylistOrder mode, String toastText) {
        if (playlist != null) {
            playlist.order = mode;
            // Switching to SHUFFLE reshuffles this list; switching to SEQUENTIAL only sets the
            // order.
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.order = mode;
                if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                    if (playlist != null) {
                        // The service's list is reshuffled only when its order differs from this
                        // list's, so a shared instance is not shuffled twice.
                        if (!servicePlaylist.hasSameOrder(playlist)) {
                            servicePlaylist.shuffle();
                        }
                    } else {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        // The options menu passes null, so only the indicator clicks toast.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
	}

    private void updateShuffleIcon(Playlist.PlaylistOrder order) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            // SHUFFLE keeps the drawable and only switches to the active tint.
            switch (order) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service and the list both get the mode, so it holds whether the service plays this
        // list or not.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
	}

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            // ONE_TRACK swaps to the single-track icon; ALL_TRACKS keeps the plain icon but uses
            // the active tint.
            switch (mode) {
                case OFF: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;
                case ONE_TRACK: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                } break;
                case ALL_TRACKS: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                } break;
                default: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
	}

	private void startRefreshSpinner() {
		// Without the menu item yet, the flag defers the spinner to onCreateOptionsMenu.
		boolean needToWait = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needToWait = false;
		}
		startProgressWhenReady = needToWait;
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// endregion

	// region "Options Menu"
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflator = getMenuInflater();
		inflator.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is pinned to the toolbar with its own icon.
		if (shareActionEnabled) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for a list that can be refreshed; a deferred spinner start
		// is replayed here.
		if (this.needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflator, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.PlaylistOrder mode = getShuffleMode();
				MenuItem modeItem;
				// Any mode other than SEQUENTIAL checks the "on" item.
				int modeId = (mode == Playlist.PlaylistOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				modeItem = subMenu.findItem(modeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				MenuItem modeItem;
				int modeId;
				switch (mode) {
					case OFF: {
						modeId = R.id.repeat_mode_off;
					} break;
					case ONE_TRACK: {
						modeId = R.id.repeat_mode_single;
					} break;
					case ALL_TRACKS: {
						modeId = R.id.repeat_mode_all;
					} break;
					default: {
						modeId = R.id.repeat_mode_off;
					} break;
				}
				modeItem = subMenu.findItem(modeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	// endregion
	// region "Menu And Dialog Item Clicks"
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle items leave handled false, so the call also reaches super; repeat items count as
		// handled only with a list.
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_on: {
				Playlist.PlaylistOrder mode = Playlist.PlaylistOrder.SHUFFLE;
				setShuffleMode(mode, null);
			} break;
			case R.id.shuffle_mode_off: {
				Playlist.PlaylistOrder mode = Playlist.PlaylistOrder.SEQUENTIAL;
				setShuffleMode(mode, null);
			} break;
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
			} break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
			} break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
			} break;
			case R.id.refresh: {
				// The position is saved first so the rebuilt list reopens at the same row.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
			} break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			} break;
			case R.id.stop: {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
			} break;
			case R.id.share: {
				String nowPlayingText = "";
				// With a prepared service the text is its now-playing title plus the uri for a
				// remote item; otherwise it comes from the list's current item, and as a last
				// resort from the device title.
				if ((audioService != null) && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && !(trackTitle.equals(getString(R.string.no_track)))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText = nowPlayingText + " ";
						}
						nowPlayingText = nowPlayingText + audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(audioItem);
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, DeviceInfo.getTitle(this, deviceType));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
			} break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	private String buildNowPlayingText(AudioItem audioItem) {
		// Example: title "Song", album "A", year "2001" gives "Song (A, 2001)", then " " and the
		// uri for a remote item, all wrapped in the listening_to string. A track without a title
		// uses its uri alone.
		String text = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					String trackNameWithExtra = trackTitle + " (";
					if (hasAlbum) {
						trackNameWithExtra = trackNameWithExtra + album;
						if (hasArtist) {
							trackNameWithExtra = trackNameWithExtra + ", " + artist;
						}
						if (hasYear) {
							trackNameWithExtra = trackNameWithExtra + ", " + year;
						}
					} else if (hasArtist) {
						trackNameWithExtra = trackNameWithExtra + artist;
						if (hasYear) {
							trackNameWithExtra = trackNameWithExtra + ", " + year;
						}
					} else if (hasYear) {
						trackNameWithExtra = trackNameWithExtra + year;
					}
					trackNameWithExtra = trackNameWithExtra + ")";
					trackTitle = trackNameWithExtra;
				}
				if (audioItem.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle = trackTitle + " ";
					}
					trackTitle = trackTitle + audioItem.uri;
				}
				text = trackTitle;
			} else {
				if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
					text = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Row context entries carry the row index as their item id; -1 goes to super.
		final int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		// Cases that leave intent set have it started once after the switch.
		Intent intent = null;
		switch (item.getGroupId()) {
			case 1: {
				// On API 23 and later the write-settings grant is checked first;
				// setSoundWithPermission then checks storage access.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, trackIndex);
					}else {
						requestWriteSettingsAndSet(1, trackIndex);
					}
				}
			} break;
			case 2: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, trackIndex);
					}else {
						requestWriteSettingsAndSet(2, trackIndex);
					}
				}
			} break;
			case 3: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, trackIndex);
					}else {
						requestWriteSettingsAndSet(3, trackIndex);
					}
				}
			} break;
			case 4: {
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, DeviceInfo.getTitle(this, deviceType));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							int messageId = R.string.error_could_not_get_selected_item;
							Toast.makeText(Audio550406.this, messageId, Toast.LENGTH_LONG).show();
						}
					} else {
						int messageId = R.string.error_no_playlist;
						Toast.makeText(Audio550406.this, messageId, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
			} break;
			case 6: {
				// Opening dialog 3 makes onPrepareDialog start the info fetch for pendingItem.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
			} break;
			case 11: {
			    if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Live streams and items that cannot be cached are skipped.
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from PendingIds.next(),
                        // since PendingIntents that differ only in extras would otherwise be
                        // treated as one.
                        int playPendingIntentCode = PendingIds.next();
                        Playlist selectedPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev614087.app992844.audio.action.PLAY", null, Audio550406.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev614087.app992844.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev614087.app992844.extra.PLAYER_TYPE", 0);
                        if (selectedPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev614087.app992844.extra.PLAYLIST_ID", selectedPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev614087.app992844.extra.PLAYLIST_MANAGER_PREFIX", Audio550406_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev614087.app992844.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that reloads the saved
                        // playlist, so the service can play even without this screen.
                        Intent loadPlaylistIntent = Audio550406_PlaylistManager.createLoadIntent(Audio550406.this, "Audio550406_playlist.json");
                        playIntent.putExtra("com.mivorio.dev614087.app992844.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio550406.this, PendingIds.next(), loadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(Audio550406.this, playPendingIntentCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service gets the download directly; otherwise the
                            // DOWNLOAD intent carries the uri and the autoplay PendingIntent.
                            if(cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev614087.app992844.AudioCache.action.DOWNLOAD", null, Audio550406.this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev614087.app992844.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev614087.app992844.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev614087.app992844.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            int messageId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(Audio550406.this, messageId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;
			case 12: {
			    if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Same path as case 11 without autoplay: direct call when bound, intent
                        // otherwise.
                        if(cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev614087.app992844.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614087.app992844.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev614087.app992844.extra.AUTOPLAY", false);
                        }
                    }
                }
            } break;
			case 13: {
				if(playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            } break;
			case 14:
			// Plays the row, from the cached file for a downloaded track as the service decides.
			case 15: {
			    playTrack(trackIndex);
			    getAnalyticsEventName();
			    getActivityTitleForAnalytics();
			} break;
			case 16: {
			    if(audioService != null && playlist != null) {
                    boolean b = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause and stop act only on the row the service is on in this playlist.
                    if(b && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }
            } break;
			case 17: {
			    if(audioService != null && playlist != null) {
                    boolean b2 = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(b2 && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }
            } break;
			case 18: {
			    if(audioService != null && playlist != null) {
					boolean refresh = false;
                    boolean b2 = playlist.isSamePlaylist(audioService.getPlaylist());
                    // On the current row, replay seeks to 0 and resets the stored file size to 0;
                    // on any other row only the size is reset, when the cache service is bound.
                    if(b2 && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setFileSize(playlist.getUri(trackIndex), 0);
						}
						refresh = true;
					} else if (cacheService != null) {
						cacheService.setFileSize(playlist.getUri(trackIndex), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} break;
			case 19: {
				if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null) {
                        if(cacheService != null) {
                            // Deletes directly when bound, otherwise through a DELETE intent.
                            cacheService.deleteCacheFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev614087.app992844.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614087.app992844.extra.FROM_URI", audioItem.uri);
                        }
                    }
                }
            } break;
			default: {
				return super.onContextItemSelected(item);
			}
		}
		if (intent != null) {
			startService(intent);
		}
		return true;
	}

	private boolean canWriteSettings() {
		// Below API 23 writing system settings needs no runtime grant, so this is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	// endregion

	// region "Ringtone"
	private void startSetRingtone(int trackIndex, int ringtoneType) {
		// Checks run in order: storage mounted, a list, a valid index, not a live stream, and
		// telephony for a ringtone; only then does SetRingtoneService start.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
					    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent srvIntent = new Intent(this, SetRingtoneService.class);
							srvIntent.putExtra("com.mivorio.dev614087.app992844.SetRingtoneService.AUDIO_ITEM", item);
							srvIntent.putExtra("com.mivorio.dev614087.app992844.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							srvIntent.putExtra("com.mivorio.dev614087.app992844.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(srvIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Any other value than the three RingtoneManager types throws IllegalArgumentException. These
	 * values differ from the 1, 2, 3 request codes.
	 */
	private String getRingtoneTypeName(int type) {
        int resId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
		return this.getString(resId);
	}
	// endregion

	// region "Dialogs"
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info in the view kept in trackInfoView; dialog 3 is the progress
		// shown while info is fetched.
		Dialog dialog = null;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.audio_context_menu_track_info);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
			} break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the fetch and drops the dialog so
						// it is built afresh next time.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
			} break;
			default: {
				return super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Runs on every showDialog(2) and fills each section from the fields, hiding any
				// whose text is null or empty.
				if (!this.showingTrackInfo) return;
				if (trackInfoView == null) return;
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty title shows the track_has_no_title string.
					titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistRuler = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistRuler != null) {
						artistRuler.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if (artistRuler != null) {
						artistRuler.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumRuler = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.VISIBLE);
					}
					if (albumRuler != null) {
						albumRuler.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.GONE);
					}
					if (albumRuler != null) {
						albumRuler.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearRuler = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.VISIBLE);
					}
					if (yearRuler != null) {
						yearRuler.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.GONE);
					}
					if (yearRuler != null) {
						yearRuler.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastRuler = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.VISIBLE);
					}
					if (shoutcastRuler != null) {
						shoutcastRuler.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.GONE);
					}
					if (shoutcastRuler != null) {
						shoutcastRuler.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionRuler = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.VISIBLE);
					}
					if (descriptionRuler != null) {
						descriptionRuler.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.GONE);
					}
					if (descriptionRuler != null) {
						descriptionRuler.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			} break;
			case 3: {
				// Without a pending item, as after recreation, the dialog is removed on the next
				// main-thread turn.
				if (this.pendingItem == null) {
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							public void run() {
								removeDialog(3);
							}
						});
					}
					return;
				}
				// For live streams the stream page is fetched only when the uri differs from
				// lastBadUrl. Otherwise the dialog opens at once with empty stream info.
				if (this.pendingItem.trackType.isLiveStream()) {
					if (isNewTrack(this.pendingItem.uri)) {
						final AudioItem item = this.pendingItem;
						pendingItem = item;
						Audio550406TrackInfoListener listener = new Audio550406TrackInfoListener(this, item);
						PageFetchTask fetchTask = new PageFetchTask(listener);
						infoTask = fetchTask;
						fetchTask.execute(item.uri);
					} else {
						mainHandler.post(new Audio550406TrackInfoRunnable(this, this.pendingItem));
					}
				} else {
					final AudioItem item = this.pendingItem;
					pendingItem = item;
					Audio550406DialogCallback listener = new Audio550406DialogCallback(this, item);
					// An asset path is prefixed with the playlist's folder, e.g. folder "music"
					// and uri "a.mp3" give "music/a.mp3".
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						infoTask = assetTask;
						try {
							String assetPath = item.uri;
							String playlistFolder = playlist != null ? playlist.folder : null;
							if ((playlistFolder != null) && (!"".equals(playlistFolder))) {
								assetPath = playlistFolder + "/" + assetPath;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							assetTask.execute(afd);
						} catch (IOException ex) {
							ex.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Audio550406ErrorRunnable(this));
							}
						}
					} else {
						// Any other track is fetched from its uri.
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			} break;
		}
	}


    @Override
	protected void onRestart() {
		super.onRestart();
		// An expandable list that was last EXPANDED is expanded again on return; a SAVED one is
		// reloaded with the 24-hour max age.
		if (playlistExpandable) {
			AdHelper.onRestart();
			PlaylistStatus status = Audio550406_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout, AdConfig.Placement.CONTENT);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // Request code 50 comes back from the write-settings screen; if the grant arrived,
                // the stored sound request resumes through setSoundWithPermission, which then
                // checks storage access.
                if(canWriteSettings()) {
                    // Now that we have permission to write, start the ringtone
                    if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                        setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            } break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Each code resumes its sound type with the stored track index, only when the
                // first grant result is granted.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }
        // The pending state is cleared after every result, including codes handled by super.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsAndSet(final int reqCode, int trackIndex) {
        // Stores the pending sound before the dialog; OK opens the system write-settings screen
        // for this package under request code 50.
        permissionRequestCode = reqCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev614087.app992844"));
                        startActivityForResult(intent, 50);
                    } break;
                    case Dialog.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    } break;
                    default: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    } break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Reconciles each row's cache entry off the main thread, reading the activity's fields
     * directly through activity, and returns a Boolean saying whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio550406 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean updated = false;
            if ((playlist == null) || (activity.cacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            } else {
                // Both preferences are read once per run rather than per row.
                boolean keepFiles = CachePreferences.isStoredFilesAllowed();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean notThisPlaylist = !activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem curItem;
                    // With another playlist playing, an empty item stands for the current one so
                    // no row matches it.
                    if (notThisPlaylist) {
                        curItem = AudioItem.empty();
                    } else {
                        curItem = activity.audioService.getCurrentItem();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (this.isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isCurItem = audioItem.sameAs(curItem);
                        if (activity.cacheService.hasCacheEntry(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // Locked entries are unlocked when files may not be kept or the file
                            // is gone; downloaded entries are locked if kept and present, else
                            // reset to NONE.
                            if (cacheItem.locked) {
                                if (!(keepFiles && activity.hasCachedFile(cacheItem.fileName))) {
                                    activity.cacheService.setFileLocked(uri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepFiles && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setFileLocked(uri, true);
                                } else {
                                    activity.cacheService.onStatusChanged(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued entry downloads when auto download is on and the item can
                            // be cached; a row still marked playing or streaming that is not
                            // current is set to STOPPED.
                            if (autoDownload && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                    activity.cacheService.downloadFile(audioItem.uri);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (notThisPlaylist || !isCurItem)) {
                                activity.cacheService.onStatusChanged(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The current row's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused; otherwise it is left unchanged.
                        if (!notThisPlaylist && isCurItem) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.onStatusChanged(uri, newState);
                            updated = true;
                        }
                    }
                }else
                {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (this.isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (activity.cacheService.hasCacheEntry(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.locked) {
                                if (!(keepFiles && activity.hasCachedFile(cacheItem.fileName))) {
                                    activity.cacheService.setFileLocked(uri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepFiles && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setFileLocked(uri, true);
                                } else {
                                    activity.cacheService.onStatusChanged(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Rows are redrawn only for a run that changed something and was not cancelled.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
    // endregion

    private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The index is set before the item lookup so the list and the service agree on the
			// track.
			playlist.setCurrentIndex(trackIndex);
		}
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            // The item comes from the adapter; without one nothing plays.
            selectedItem = adapter.getItem(trackIndex);
        }
        if (selectedItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev614087.app992844.extra.TRACK_INDEX", trackIndex);
                this.startService(intent);
                // Dropped so the next title update looks the view up again.
                this.trackTitleView = null;
                // Binding with the play intent covers the case where the service is not yet bound;
                // onServiceConnected then refreshes the controls.
                if (!this.audioServiceBound) {
                    this.audioServiceBinding = true;
                    this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

}
