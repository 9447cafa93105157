/*
 * Drives a playlist screen: a RecyclerView of tracks with play, pause, previous, next, shuffle,
 * repeat and a seek bar, bound in onStart to AudioService for playback and to AudioCacheService
 * for downloads, and unbound in onStop. The playlist is either built at once from resource arrays
 * or, when expandable, loaded, expanded and saved by Audio550680_PlaylistManager, whose local
 * broadcasts swap the new list in and hand it to the service. Playback state arrives through
 * AudioServiceReceiver broadcasts and a one-second progress poll. A row's context menu offers
 * ringtone, notification and alarm sounds (behind permission prompts), sharing, cache actions and
 * a track-info dialog that background tasks fill in. Shuffle and repeat modes are stored in shared
 * preferences and win over the modes a list or the service holds.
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

/**
 * Serves as the click listener for every control button and as both the row-click and
 * row-context-menu listener of PlaylistAdapter; refreshList passes this activity to the adapter in
 * all three roles.
 */
public class Audio550680 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener {
    /**
     * Managed dialog ids for showDialog. Showing PROGRESS_DIALOG starts a track-info fetch in
     * onPrepareDialog, and the fetch result is then shown through INFO_DIALOG.
     */
    private static final int INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * Request code of the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the parked ringtone action.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Group ids of the row context-menu actions. The item id carries the row position, so the
     * group is the only thing telling the actions apart. Groups 1 to 3 also serve as
     * runtime-permission request codes in startRingtoneAction and onRequestPermissionsResult, so
     * they must not clash with other request codes sent through requestPermissions.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_PLAY_BACKGROUND = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_FOREGROUND = 14;
    private static final int GROUP_PLAY_DOWNLOADED = 15;
    private static final int GROUP_PAUSE_PLAYBACK = 16;
    private static final int GROUP_STOP_PLAYBACK = 17;
    private static final int GROUP_REPLAY_TRACK = 18;
    private static final int GROUP_CLEAR_FROM_CACHE = 19;

    /**
     * -1 means not yet known; onCreate fills it once from DeviceInfo. It feeds the device title
     * used as the fallback share text.
     */
    int deviceType = -1;
    /**
     * The ringtone, notification or alarm action waiting for a permission, as its group and row.
     * Both are -1 when nothing waits; every refusal, cancel or finished result resets both.
     */
    private int pendingGroup = -1;
    private int pendingPosition = -1;
    private static boolean firstRun = true;
    /**
     * Static, so one helper serves every instance; only isParentReachable reads it.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    /**
     * The list on screen. Null until built in onCreate or delivered by the playlist manager. It
     * can be swapped for the service's own instance in onServiceConnected, or for the manager's in
     * PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * The refresh menu item. Null before the menu is created and whenever needRefresh removed it;
     * showRefreshAction and hideRefreshAction do nothing to the menu while it is null.
     */
    private MenuItem refreshItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Text and scroll offset for the track-info dialog. showTrackInfo fills them and
     * onPrepareDialog copies them into the views. They are saved in onSaveInstanceState so a
     * dialog that is showing survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set before showDialog(PROGRESS_DIALOG), read by
     * onPrepareDialog, and saved under "GettingTrackInfo" so a recreated screen starts the fetch
     * again.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * The last station page whose fetch failed; isNewTrack skips it. It is volatile, so a write
     * made on another thread is seen by the next read.
     */
    volatile String lastBadUrl;
    /**
     * True when the list comes from the playlist manager (load, expand, save) rather than being
     * built in place; onRestart and onStop act only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item. onCreateOptionsMenu removes the item when this is false.
     */
    private boolean needRefresh;
    /**
     * Set when the refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
     * starts the spinner as soon as the item is found.
     */
    private boolean refreshWanted;
    /**
     * True while the info dialog is up; its OK and cancel listeners clear it, and onPrepareDialog
     * fills the views only while it holds.
     */
    boolean showingTrackInfo;
    private StreamType streamType = StreamType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the controls. Both start at a fixed value until applyThemeColors replaces them, at
     * the end of onCreate and again whenever a toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Swatch color last applied to the player-controls background.
     */
    private int toolbarColor;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop. playTrackAt binds again
     * when it is false.
     */
    private boolean serviceConnected = false;
    /**
     * True while the cache service connection is up. onStart binds only when it is false, and
     * onStop unbinds only when it is true.
     */
    private boolean audioCacheBound;
    /**
     * Marks a playback bind that has been sent but may not have connected yet, so onStart does not
     * bind twice and onStop still unbinds it.
     */
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each flag gates one context-menu entry and the matching action in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The blink phase: whether the next tick shows or hides the current-time text.
     */
    private boolean timeVisible = false;
    private SeekBar seekBar;
    /**
     * Runs track-info results on the thread that created the activity, which for an activity is
     * the main thread.
     */
    private final Handler handler = new Handler();
    private AudioCacheApi cacheApi;
    private int lastRotation = -1;
    /**
     * Row to play once both the service and the list are ready, taken from the "AutoPlayTrack"
     * extra; -1 means none. onServiceConnected or refreshList consumes it, whichever finds both
     * ready first.
     */
    private int autoPlayIndex = -1;
    /**
     * Requests play from the first row under the same readiness rule as autoPlayIndex. Nothing in
     * onCreate sets it true.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    /**
     * Each tick shows the current-time text if it was hidden and hides it if it was shown, so a
     * paused position blinks. stopBlinking stops the timer and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // The view is null until setCurrentTime first looks it up, so early ticks do nothing.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }

    });
    /**
     * At most one cache sync runs; startCacheSync cancels the previous one before starting
     * another.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The text last put in the title, kept even while the view is missing. Several paths compare
     * it with the no_track placeholder, and it is saved across recreation as "StatusText".
     */
    private String statusText;

    /**
     * The playback connection. On connect it takes the service, syncs the controls and decides
     * which playlist instance both sides use.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the object it yields is checked for
            // null before use below.
            ServiceBinder theBinder = (ServiceBinder) binder;
            audioService = (AudioService) theBinder.serviceReference.get();
            serviceConnected = true;
            // Runs first, so the seek bar, buttons and title show the service's state before the
            // playlist is reconciled.
            updateSeekBar();

            // A service already paused on this list starts the blink at once, since no
            // STATE_CHANGED broadcast will come for it.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // A service with no list, or an empty one, is given this screen's list. A service
            // holding the same list keeps its own instance, which the screen adopts so its rows
            // follow the service's current index and order. A different list is left playing
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Both branches clear the retry count and turn off the service's auto-play before
                // any track is chosen here.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Swapping in the service's instance means later prev, next and shuffle calls
                    // act on the very list being played.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The auto-play request is consumed here when the service connects after the list
                // is ready. Example: an "AutoPlayTrack" of 3 plays row 3 and resets the index to
                // -1, so a reconnect never plays it again.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // With no index but a pending request, playback starts from the first row.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Both indicators are redrawn from the stored modes, since getShuffleMode and
            // getRepeatMode read the preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }

    };

    /**
     * The cache connection. On connect it points the service at its data file, queues this
     * screen's own cache file for loading, and starts a sync of the row states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder theBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) theBinder.serviceReference.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.queueLoad("Audio550680_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service reference itself is kept until onStop clears it.
            audioCacheBound = false;
            cacheApi = null;
        }

    };

    /**
     * Handles every control button by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's list to the service, so pressing play while
                    // the service is on another list switches it to this one.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the list's current row, or row 0 when there is no list. Player type 0
                    // is the value every play request in this class sends.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev614087.app992844.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev614087.app992844.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this list, the service moves to the previous track and
                // its broadcasts update the screen. Otherwise only the list's own cursor moves and
                // the rows redraw, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio550680.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same rule as previous: the service advances only when it plays this list;
                // otherwise the list's cursor moves with reason MANUAL.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio550680.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two orders and toasts the new state.
                Playlist.PlaylistOrder mode = getShuffleMode();
                if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles repeat OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as a row the adapter can no longer place, are ignored.
     */
    @Override
    public final void onPlaylistItemClick(int position) {
        // Guards playTrackAt, which would otherwise move the list's cursor to an invalid index.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu only for a valid row. Each entry's group is the action and its item id is
     * the row position, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; a device with no phone type gets only
            // the notification and alarm entries.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // Cache entries need a cacheable track, stored files allowed in the cache preferences,
            // and a bound cache service, since addCacheMenuItems reads that service's entries.
            if (item != null && item.isCacheable() && CachePreferences.isStoredFilesAllowed() && audioCacheService != null) {
                addCacheMenuItems(menu, position, item);
            }
        }
    }

    /**
     * The cache actions for a downloadable row, by its cache entry: cancel a download under way,
     * play or delete a downloaded file, or download the track (and play it). The track the service
     * is on can also be paused or resumed, stopped and played from its start.
     */
    private void addCacheMenuItems(ContextMenu menu, int position, AudioItem item) {
        // The entry's state picks the choice: queued or downloading offers cancel, a cached file
        // offers play and delete, and anything else offers download and download-and-play.
        CacheItem.CacheState state = audioCacheService.getCacheItem(item.uri).state;
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (audioCacheService.isFileCached(item.uri)) {
            menu.add(GROUP_PLAY_DOWNLOADED, position, 0, R.string.audio_context_menu_play_downloaded);
            menu.add(GROUP_CLEAR_FROM_CACHE, position, 0, R.string.audio_context_menu_clear_from_cache);
        } else {
            menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            menu.add(GROUP_PLAY_BACKGROUND, position, 0, R.string.audio_context_menu_download_and_play);
        }
        // Transport entries appear only for the row the service is actually on, and only while it
        // is not stopped: pause when playing, play otherwise, plus stop and replay.
        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped()) {
            if (audioService.isPlaying()) {
                menu.add(GROUP_PAUSE_PLAYBACK, position, 0, R.string.audio_context_menu_pause);
            } else {
                menu.add(GROUP_PLAY_FOREGROUND, position, 0, R.string.audio_context_menu_play);
            }
            menu.add(GROUP_STOP_PLAYBACK, position, 0, R.string.audio_context_menu_stop);
            menu.add(GROUP_REPLAY_TRACK, position, 0, R.string.audio_context_menu_replay);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context-menu items carry the playlist position as their item id and the action as their
        // group id; see onCreateRowContextMenu. An id of -1 goes to the superclass untouched.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Each case answers true once matched, even when its guards stop the action, so an
        // unavailable row never falls through to the superclass.
        switch (item.getGroupId()) {
        case GROUP_RINGTONE:
            if (ringtoneAllowed) {
                // On API 23 and later the app must be allowed to modify system settings before any
                // ringtone action. Without that, the user is sent to the settings screen first,
                // and the group and position are parked in pendingGroup and pendingPosition.
                if (canWriteSettings()) {
                    startRingtoneAction(GROUP_RINGTONE, position);
                } else {
                    requestWriteSettingsPermission(GROUP_RINGTONE, position);
                }
            }
            return true;
        case GROUP_NOTIFICATION:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    startRingtoneAction(GROUP_NOTIFICATION, position);
                } else {
                    requestWriteSettingsPermission(GROUP_NOTIFICATION, position);
                }
            }
            return true;
        case GROUP_ALARM:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    startRingtoneAction(GROUP_ALARM, position);
                } else {
                    requestWriteSettingsPermission(GROUP_ALARM, position);
                }
            }
            return true;
        // Shares a text built from the row's own title, artist, album, year and, for remote
        // tracks, its URI, through the system send chooser.
        case GROUP_SHARE: {
            Intent intent = null;
            if (shareAllowed) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // getNowPlayingText always wraps its result in the listening_to string;
                        // the device-title text is the fallback for an empty result.
                        String playingText = getNowPlayingText(audioItem);
                        if (playingText.length() == 0) {
                            playingText = getString(R.string.listening_to, DeviceInfo.getTitle(Audio550680.this, deviceType));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, playingText);
                    } else {
                        Toast.makeText(Audio550680.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio550680.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            return true;
        }
        // Queues the download with a PendingIntent that starts playback of this row when the
        // download completes. The intent carries the row index, playlist id, manager prefix, title
        // and a second PendingIntent that reloads the saved playlist file, so the service can
        // rebuild the list if this screen is gone.
        case GROUP_PLAY_BACKGROUND: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                    // PendingIntents that differ only in extras count as the same one, and flag 0
                    // keeps the first one's extras. A fresh request code for each intent keeps
                    // this call's extras instead of an older request's.
                    int requestCode = PendingIds.next();
                    Playlist playlistRef = playlist;
                    String title = audioItem.title;
                    Intent intent = new Intent("com.mivorio.dev614087.app992844.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.mivorio.dev614087.app992844.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev614087.app992844.extra.PLAYER_TYPE", 0);
                    if (playlistRef != null) {
                        intent.putExtra("com.mivorio.dev614087.app992844.extra.PLAYLIST_ID", playlistRef.id);
                    }
                    intent.putExtra("com.mivorio.dev614087.app992844.extra.PLAYLIST_MANAGER_PREFIX", Audio550680_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.mivorio.dev614087.app992844.extra.TITLE", title);
                    }
                    // The reload intent names the file the manager saves this screen's list to, so
                    // the list can be rebuilt from it.
                    Intent loadIntent = Audio550680_PlaylistManager.createLoadIntent(this, "Audio550680_playlist.json");
                    intent.putExtra("com.mivorio.dev614087.app992844.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIds.next(), loadIntent, 0));

                    // A null PendingIntent shows an error toast instead of starting anything.
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    if (pendingIntent != null) {
                        // A bound cache service takes the request directly. Otherwise a DOWNLOAD
                        // intent carries the URI and the auto-play PendingIntent to the service.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev614087.app992844.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev614087.app992844.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev614087.app992844.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev614087.app992844.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        sendAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(Audio550680.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            return true;
        }
        // Downloads without playing. Live streams and non-cacheable tracks are skipped silently.
        case GROUP_DOWNLOAD: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.mivorio.dev614087.app992844.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev614087.app992844.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev614087.app992844.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.downloadFile(audioItem.uri);
                    }
                }
            }
            return true;
        }
        // Cancelling needs the bound cache service; without it the action does nothing.
        case GROUP_CANCEL_DOWNLOAD: {
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            return true;
        }
        // Playing the downloaded copy and resuming from the menu both take the same path as a row
        // tap.
        case GROUP_PLAY_FOREGROUND:
        case GROUP_PLAY_DOWNLOADED:
            playTrackAt(position);
            sendAnalyticsEvent();
            getActivityTitleForAnalytics();
            return true;
        // Pause and stop act only when the service is on this list and this row is its current
        // one; both first clear the retry count and auto-play.
        case GROUP_PAUSE_PLAYBACK:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, Audio550680.this, audioService.getClass()));
            }
            return true;
        case GROUP_STOP_PLAYBACK:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, Audio550680.this, audioService.getClass()));
            }
            return true;
        // Replay seeks the playing track to 0. In both branches the row's cached file size is set
        // to 0, and the rows redraw only when something changed.
        case GROUP_REPLAY_TRACK: {
            if (audioService != null && playlist != null) {
                // Stays false when the row is not the service's current track and no cache service
                // is bound; then nothing changes and nothing is redrawn.
                boolean cacheChanged = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setFileSize(playlist.getUri(position), 0);
                    }
                    cacheChanged = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setFileSize(playlist.getUri(position), 0);
                    cacheChanged = true;
                }
                if (cacheChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        }
        // Deletes the row's cached file, directly through a bound cache service or by sending a
        // DELETE intent that carries the URI.
        case GROUP_CLEAR_FROM_CACHE: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.mivorio.dev614087.app992844.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev614087.app992844.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteCacheFile(audioItem.uri);
                    }
                }
            }
            return true;
        }
        // Parks the item and shows the progress dialog; onPrepareDialog starts the actual fetch.
        case GROUP_TRACK_INFO:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(PROGRESS_DIALOG);
                }
            }
            return true;
        }

        // Group ids this class does not know go to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the list menu, then pins or removes share and keeps or removes refresh before
     * passing the menu to the superclass's own variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int menuToLoad = R.menu.audio_list_options_menu;
        inflater.inflate(menuToLoad, menu);
        // With sharing enabled the share item always shows in the action bar with its icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the list can be refreshed. A spinner asked for before
        // the menu existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshWanted) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked radio entries always match the stored shuffle
     * and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu sub;
        MenuItem subItem;
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                // Anything other than SEQUENTIAL counts as on.
                int id = getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subItem = sub.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        // OFF and any mode not listed keep the off entry checked.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                subItem = sub.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the list's own menu entries; anything unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.PlaylistOrder mode;
        int id = item.getItemId();
        // Refresh saves the scroll position first, since the expansion's result will rebuild the
        // adapter.
        if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            sendAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            mode = Playlist.PlaylistOrder.SEQUENTIAL;
            // The shuffle entries leave handled false, so after the change they are also passed to
            // the superclass.
            setShuffleMode(mode, null);
        } else if (id == R.id.shuffle_mode_on) {
            mode = Playlist.PlaylistOrder.SHUFFLE;
            setShuffleMode(mode, null);
        } else if (id == R.id.share) {
            String shareText = "";
            // A prepared service supplies the share text: its now-playing text wrapped in
            // listening_to, unless empty or the no_track placeholder, followed by the URI of a
            // remote track. Example: text "Song" with a remote track gives the listening_to
            // wording of "Song", a space, then the URI.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem currentTrack = audioService.getCurrentItem();
                if (currentTrack != null && currentTrack.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentTrack.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a prepared service, the list's current row is described, if it has one.
                AudioItem currentTrack = playlist.getCurrentItem();
                shareText = getNowPlayingText(currentTrack);
            }
            // Falls back to the listening_to string with the device title when no text came out.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, DeviceInfo.getTitle(Audio550680.this, deviceType));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio550680.this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(Audio550680.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Loads the content ad into its layout once the superclass has done its delayed loading.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550680_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent is reachable only under the theme named "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Setting a sound needs mounted external storage; setAsRingtone checks this first.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Applies the mode to the service and the list, redraws the icon, then stores it under
     * "REPEAT_MODE", which getRepeatMode reads first from then on. commit writes synchronously.
     * The menu path passes null and shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Writes happen on every change, so the next start and every getRepeatMode call see the
        // new mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both finally in the active tint. An unknown mode tints
     * inactive and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int color;
            switch(mode) {
            case OFF:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the order on this screen's list and on the service's list, reshuffling where needed,
     * then redraws the icon and stores the mode under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode, String toastMessage) {
        if (playlist != null) {
            playlist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's list is reshuffled only when its order differs from the one just produced
        // here, or when there is no screen list to compare, so an order that already matches is
        // not shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only re-tints the current drawable; the other cases restore the shuffle icon in the
     * inactive tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder mode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch(mode) {
            case SHUFFLE:
                indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Only the write-settings result is handled. The result code is not read: whether writing is
     * now allowed decides, and a refusal drops the parked action.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case WRITE_SETTINGS_REQUEST:
            // The parked action resumes only if both its group and its position were kept.
            if (canWriteSettings()) {
                if (pendingGroup != -1 && pendingPosition != -1) {
                    startRingtoneAction(pendingGroup, pendingPosition);
                }
            } else {
                pendingGroup = -1;
                pendingPosition = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * saved state, then either builds the playlist or asks the manager for it. Binding and
     * receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio550680_activity_title);
        // Inflate the music controls into their stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls live in the stub's layout, so it must be inflated before the buttons are
        // looked up below.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The lookups are skipped when the fields are already set.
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        // The layout must provide the recycler; it is used at once without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once per instance, for the share fallback text.
        if (deviceType == -1) {
            deviceType = DeviceInfo.getDeviceType(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A recreated screen reopens the track info when the dialog was showing or a fetch was
            // pending; the playlist load below depends on this.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item means a fetch was cut off by recreation; the restored managed
            // progress dialog runs onPrepareDialog again and restarts it.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // An "AutoPlayTrack" extra that is missing or -1 means no auto-play. Any other index
            // is played once the service and the list are both ready, on the first start only.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play from the first row is never requested on creation; only an explicit index can
        // auto-play.
        autoPlayPending = false;

        // When the manager is idle, this screen starts the work: an expandable list is loaded from
        // its saved file, and any other list is built at once from the resource arrays.
        if (!Audio550680_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio550680_track_types, R.array.Audio550680_track_files);
            // needRefresh keeps the refresh menu item for lists that can be expanded again.
            if (playlistExpandable) {
                needRefresh = true;
                // Reload right away when track info is being shown again, otherwise accept a saved playlist up to a day old
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // The built list carries the stored shuffle and repeat modes and this class's
                // name, and is shown through refreshList.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio550680/playlist_9";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio550680_track_files, R.array.Audio550680_track_titles, R.array.Audio550680_track_descriptions, R.array.Audio550680_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.order = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the list. A first start still
            // decides whether the list can be refreshed; a recreated one keeps its restored flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio550680_track_types, R.array.Audio550680_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion under way shows the spinner, or marks it wanted until the menu exists.
            if (Audio550680_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);

        // Remember the current display rotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the icon color from the toolbar theme; a later swatch calls it again with a
        // real color.
        applyThemeColors(-1);
    }

    /**
     * A swatch color of -1 means no color, and the controls keep their background; the icon color
     * is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int iconColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    /**
     * Computes the active and inactive tints and applies them to every control. The active color
     * comes from the given icon color or, for -1, from the toolbar theme's text color. The
     * inactive one is the theme's secondary text color.
     */
    private void applyThemeColors(int iconColor) {
        // When the theme attribute resolves to 0, activeColor keeps its previous value.
        if (iconColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = iconColor;
            }
        } else {
            activeColor = iconColor;
        }
        // The inactive tint starts equal to the active one and changes only when the toolbar theme
        // resolves.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }
        // Transport buttons and both time texts use the active tint.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint; their update methods re-tint them for the
        // current modes.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Cancels a running info fetch and drops the item and service references before the superclass
     * tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Creates the managed dialogs. INFO_DIALOG inflates its view once and keeps it in
     * trackInfoView. PROGRESS_DIALOG is an indeterminate spinner whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case INFO_DIALOG:
            // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads its
            // scroll position.
            trackInfoView = LayoutInflater.from(Audio550680.this)
                .inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(Audio550680.this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    // Clearing the flag stops a later recreation from reopening the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }

                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                })
                .create();
            break;
        case PROGRESS_DIALOG:
            ProgressDialog pd = new ProgressDialog(Audio550680.this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancel acts only while a task runs. removeDialog drops the managed dialog, so the
            // next showDialog creates a new one and runs onPrepareDialog again.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(PROGRESS_DIALOG);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The inflated info layout, null until INFO_DIALOG is first created.
     */
    private View trackInfoView;

    /**
     * Runs on every showDialog and on the re-show of a restored managed dialog, so this is where
     * the progress dialog starts its fetch and the info dialog gets its text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case INFO_DIALOG:
            // Views are filled only while the info is meant to be shown. Each section (artist,
            // album, year, server status, description) hides its heading, divider and text when
            // its value is null or empty.
            if (showingTrackInfo && trackInfoView != null) {
                View heading, line;
                TextView body;
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    String title = trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                body = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setText(trackInfoArtist);
                        body.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                body = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setText(trackInfoAlbum);
                        body.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                body = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setText(trackInfoYear);
                        body.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                body = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setText(trackInfoShoutcast);
                        body.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                body = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setText(trackInfoDescription);
                        body.setVisibility(View.VISIBLE);
                        // Posted, so the saved scroll offset applies after the new text has been
                        // laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case PROGRESS_DIALOG:
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch their station page, unless that page is the one that failed
                // last, in which case the info shows at once with empty data.
                if (item.trackType.isLiveStream()) {
                    // Don't fetch again a station page that already failed
                    if (isNewTrack(item.uri)) {
                        pendingItem = item;
                        PageFetchTask task = new PageFetchTask(new Audio550680TrackInfoListener(this, item));
                        currentTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, ItemInfo.empty());
                    }
                } else {
                    // Other tracks read their own tags: assets through a file descriptor from the
                    // app's assets, and anything else by URI.
                    pendingItem = item;
                    Audio550680DialogCallback callbacks = new Audio550680DialogCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callbacks);
                        currentTask = task;
                        try {
                            String pathname = item.uri;
                            // Asset paths are relative to the playlist's folder when it has one.
                            // Example: folder "audio" and url "track1.mp3" open
                            // "audio/track1.mp3". A null or empty folder opens "track1.mp3", as
                            // does a playlist that a recreated screen is still loading.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                pathname = folder + "/" + pathname;
                            }
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(pathname)});
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the fetch state and still
                            // shows the info dialog, through a posted runnable, without tag data.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio550680TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-asset tracks are fetched by their URI.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callbacks);
                        currentTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // No parked item, as after recreation without a pending fetch, posts the error
                // runnable instead of starting a task.
                if (handler != null) {
                    handler.post(new Audio550680ErrorRunnable(this));
                }
            }
            break;
        }
    }

    /**
     * Called when a fetch finishes or is skipped. The task state is cleared at once on the
     * caller's thread, and all view work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final ItemInfo info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            final Runnable task = new Runnable() {

                @Override
                public void run() {
                    // The spinner is removed before the info dialog is shown.
                    removeDialog(PROGRESS_DIALOG);
                    String systemNewline = System.getProperty("line.separator");
                    // Without info, only the item's title shows and the server-status block is
                    // empty.
                    if (info == null || info == ItemInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A stream title is added below the item's title after a blank line.
                        // Example: title "Radio" and stream title "Song" give "Radio", an empty
                        // line, then "Song".
                        trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + systemNewline + systemNewline + info.getStreamTitle() : item.title;
                        // The server-status block has five lines: online or offline, current and
                        // unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + systemNewline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + systemNewline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + systemNewline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + systemNewline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // These fields are always emptied here; the description comes from the item
                    // and the dialog opens scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Setting the flag before showDialog lets onPrepareDialog fill the views.
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG);
                    isNewTrack(item.uri);
                }

            };
            handler.post(task);
        }
    }

    /** Ends a track-info fetch: no task runs, and no item waits for its info. */
    static void resetTrackInfo(Audio550680 activity) {
        activity.currentTask = null;
        activity.pendingItem = null;
    }

    /** Readies the filled-in track info for the dialog: a fresh result starts at the top. */
    static void updateTrackInfo(Audio550680 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * The step before the info dialog shows. Nothing is left to refresh: onPrepareDialog fills the
     * dialog's views from the fields on every showDialog(INFO_DIALOG).
     */
    static void refreshDisplay(Audio550680 activity) {
    }

    /**
     * False for a null URL or for the one that failed last. Example: after a failure on URL A,
     * asking for A again gives false, and B gives true.
     */
    private boolean isNewTrack(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * The guard used throughout: the service is bound, there is a list, and the service holds the
     * same playlist. Broadcasts and transport buttons act only when it is true.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Posted to close the progress spinner.
     */
    private static class NoTrackRunnable implements Runnable {
        private final Audio550680 activity;

        NoTrackRunnable(Audio550680 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(PROGRESS_DIALOG);
        }

    }

    /**
     * Shows the info dialog for the item without fetched data.
     */
    private static class AssetFailedRunnable implements Runnable {
        private final Audio550680 activity;
        private final AudioItem item;

        AssetFailedRunnable(Audio550680 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.showTrackInfo(item, ItemInfo.empty());
        }

    }

    private static class TrackLoadCallback implements DialogCallback {
        private final Audio550680 activity;
        private final AudioItem item;

        TrackLoadCallback(Audio550680 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo result) {
            activity.showTrackInfo(item, ItemInfo.empty());
        }
    }

    /**
     * Receives a station-page fetch; a successful load shows its info.
     */
    private static class PageLoadCallback implements PageFetchTask.LoadCallback {
        private final Audio550680 activity;
        private final AudioItem item;

        PageLoadCallback(Audio550680 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onLoaded(ItemInfo result) {
            activity.showTrackInfo(item, result);
        }

        /**
         * Only the last failing URL is kept. A failure on a different station replaces it, after
         * which the first station is fetched again. The value survives recreation under the
         * "LastBad7Html" key. The task follows the error with onLoaded(ItemInfo.empty()).
         */
        @Override
        public void onError(String url, int code) {
            // Don't repeat failures
            activity.lastBadUrl = item.uri;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Saves the scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * An expandable list catches up on work the manager finished while the screen was stopped: an
     * expanded status expands again, and a saved one reloads, accepting a file up to 24 × 60 × 60
     * × 1000 = 86,400,000 ms old. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audio550680_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog state, the last failing page and the refresh flags so onCreate can
     * restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending fetch is saved so a recreated screen can restart it.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshWanted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);
        // bindRequested stops a second bind while the first is still pending. Both flags are reset
        // together in onStop.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev614087.app992844.audio.action.START", null, Audio550680.this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app992844.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start it is not already connected.
        if (!audioCacheBound) {
            bindService(new Intent("com.mivorio.dev614087.app992844.AudioCache.action.START", null, Audio550680.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start, on the app's local broadcast manager, and
        // released in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app992844.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app992844.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app992844.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app992844.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app992844.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app992844.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app992844.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app992844.Audio550680.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app992844.Audio550680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app992844.Audio550680.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app992844.Audio550680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app992844.Audio550680.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Syncs the controls with whatever state the service was left in while the screen was
        // stopped.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable list, stops background work and the blink, unbinds both
     * services and releases the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The list is saved here only when the manager is not itself saving or expanding.
        if (playlistExpandable && !Audio550680_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync reads activity fields, so it is cancelled before the cache service reference is
        // dropped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The paused time stops blinking with the screen; the next connection starts it again.
        blinkTimer.stop();
        // A binding still waiting for its connection is unbound as well as an established one.
        if (serviceConnected || bindRequested) {
            // Clears both playback flags together, so the next onStart binds again.
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next start looks them up afresh.
        titleView = null;
        seekBar = null;
        // Collapses the spinner and clears any pending request for it.
        hideRefreshAction();
    }

    /**
     * Turns the playback service's broadcasts into screen updates. Every broadcast is ignored
     * unless the service plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Filters out broadcasts about another list the service may be playing.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev614087.app992844.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app992844.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of a PlaybackState; enum valueOf throws
                // for a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                // Preparing shows the new title, the pause button and a zero position.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // Stopped resets the seek bar and shows play. A real title is cleared, while the
                // no_track placeholder stays.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // updateSeekBar restarts the one-second progress poll.
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused shows play and starts the position blinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }
                // Rows redraw after every state change so each row's indicator follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614087.app992844.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and the time text to the position the service reports.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev614087.app992844.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev614087.app992844.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track placeholder.
                String text = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.NOW_PLAYING_TEXT");
                // While stopped, a real title is cleared rather than replaced. Example: if
                // statusText is "Song", a new text arriving while stopped leaves the title blank.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev614087.app992844.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev614087.app992844.broadcast.ERROR".equals(action)) {
                // Errors are shown in place of the track title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Builds an event name from the type: "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String sendAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds a listening_to text from the item. Example: title "Song", artist "A", no album, year
     * "1999", remote URI u gives "Song (A, 1999) u" inside listening_to. An item without a title
     * uses its URI alone.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        // [Name] ([Artist], [Album], [Year]) [Location]
        String info = "";
        if (audioItem != null) {
            String name = audioItem.title;
            if (name != null && name.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis appears only when at least one of artist, album or year is
                // present; the fields that are present are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    info = name + " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", " + album;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasAlbum) {
                        info += album;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                } else {
                    info += name;
                }
                // Only remote tracks get their URI appended, after a space.
                if (audioItem.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    info = audioItem.uri;
                }
            }
        }
        // Always wraps the result, so even a null item returns non-empty text.
        return getString(R.string.listening_to, info);
    }

    /**
     * Parks the action, then makes sure external-storage write access is granted before the sound
     * is set.
     */
    private void startRingtoneAction(int group, int position) {
        pendingGroup = group;
        pendingPosition = position;

        // Without the permission, either an explanation dialog comes first or the request goes out
        // at once. Both use the group as the request code, so onRequestPermissionsResult can tell
        // which sound was wanted.
        if (ContextCompat.checkSelfPermission(Audio550680.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The platform asks for an explanation after an earlier refusal; the request is sent
            // only after the user agrees.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first, then request the permission when the user agrees.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingGroup still holds the group here, so the request code matches
                            // the one used on the path without an explanation.
                            ActivityCompat.requestPermissions(Audio550680.this, new String[] {
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingGroup);
                            break;
                        default:
                            pendingGroup = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }

                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancel);

            } else {

                // The request code is the group, and onRequestPermissionsResult reads the row from
                // pendingPosition.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);

            }
        } else {
            // Permission has already been granted
            switch (group) {
            case GROUP_RINGTONE:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case GROUP_NOTIFICATION:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case GROUP_ALARM:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            // The granted path finishes at once, so nothing stays parked.
            pendingGroup = -1;
            pendingPosition = -1;
        }
    }

    /**
     * The request code names the sound type; the row comes from pendingPosition, set by
     * startRingtoneAction. A refusal or empty result just drops the action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Request codes other than the three groups go to the superclass.
        switch (requestCode) {
            case GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case GROUP_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case GROUP_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The parked action is cleared after every result, handled or not.
        pendingGroup = -1;
        pendingPosition = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Callers pass only the three
     * types; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Checks in order: mounted storage, a list, a valid row, a track that is not a live stream,
     * and a phone radio for the ringtone type only. It then hands the item, the list's folder and
     * the type to SetRingtoneService. Each failed check shows its own toast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // Live streams have no file to set, so they are refused with a toast.
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(Audio550680.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds need no phone radio; only the ringtone type
                    // does.
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(Audio550680.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev614087.app992844.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev614087.app992844.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev614087.app992844.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(Audio550680.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio550680.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio550680.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio550680.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE counts as
     * no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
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
     * Records the text even when the view is missing, so statusText always holds the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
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

    /**
     * Zeroes the seek bar and time text without touching the title or buttons.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Parks the action and asks, through a confirm dialog, to open the system screen where the
     * user lets this package modify system settings. The answer returns in onActivityResult.
     */
    private void requestWriteSettingsPermission(int group, int position) {
        pendingGroup = group;
        pendingPosition = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The screen is opened for this package's URI so the user lands on its own
                    // toggle.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev614087.app992844"));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                    break;
                default:
                    pendingGroup = -1;
                    pendingPosition = -1;
                    break;
                }
            }

        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingGroup = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancel);
    }

    /**
     * OK and Cancel share one listener that switches on the button pressed; dismissing by back or
     * outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(Audio550680.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancel)
            .create()
            .show();
    }

    /**
     * Below API 23 system settings can always be written, so the answer is true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The private preference file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev614087.app992844.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored order, defaulting to SEQUENTIAL when none was stored, and null only when
     * the preferences are unavailable.
     */
    private Playlist.PlaylistOrder loadShuffleMode() {
        Playlist.PlaylistOrder result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name());
            // The stored name must match an enum constant; valueOf throws for any other.
            result = Playlist.PlaylistOrder.valueOf(name);
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }
        return result;
    }

    /**
     * The stored mode wins. The list's mode, then the service's, then OFF apply only when the
     * preferences cannot be read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            } else if (audioService != null) {
                mode = audioService.getPlaylistOrder();
            } else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Starts an expansion in the playlist manager. A descriptor list carrying the name, modes and
     * class is handed over through the manager's static slot, and the resource arrays and file
     * name travel in the intent. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app992844.Audio550680.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio550680_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio550680/playlist_9";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The manager reads this list from its static slot, so it must be set before the service
        // starts.
        Audio550680_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550680_track_files);
        intent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550680_track_titles);
        intent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550680_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550680_track_types);
        intent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME", "Audio550680_playlist.json");
        // The manager saves the expanded list to the file itself, so the EXPANDED handler does not
        // save it again.
        intent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner until the expanded or error broadcast hides it.
        showRefreshAction();
    }

    /**
     * The list is passed through the manager's static slot, then saved to the named file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app992844.Audio550680.PlaylistManager.action.SAVE", null, this, Audio550680_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME", "Audio550680_playlist.json");
        Audio550680_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved list, accepting a file no older than the given age. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxTolerableAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev614087.app992844.Audio550680.PlaylistManager.action.LOAD", null, this, Audio550680_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME", "Audio550680_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTolerableAgeMillisecs);
        startService(intent);
    }

    /**
     * Always moves the list's cursor. Playback starts only when the adapter has an item at the
     * position and the service reference is set.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Without an adapter or service, only the cursor moves and the rows show the selection.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app992844.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next update look it up again.
            titleView = null;
            // If the connection dropped, the play intent is also used to bind again;
            // onServiceConnected will sync the controls.
            if (!serviceConnected) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // With the connection up, the controls update right away.
            updateSeekBar();
        }
    }

    /**
     * Puts the list in the recycler, restores the scroll position and syncs cache states. Then,
     * with both the list and the service ready, it consumes any auto-play request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and given new lists later, so its listeners stay wired.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio550680);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by saveListPosition.
        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null) {
            // An auto-play index is played only when the service is stopped, or is paused on a
            // different playlist. It is consumed either way, so it never fires twice.
            if (autoPlayIndex >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // With neither an index nor a pending request there is nothing to play.
                if (!autoPlayPending) {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /** Brings the cache entries of the list up to date, once both the list and the cache service are there. */
    private void startCacheSync() {
        if (playlist != null && audioCacheService != null) {
            // Cancelling first means only one task walks the list at a time.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the list's player state and
     * current track, in this activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1) happens while nothing is fully visible, for example with an empty
            // list.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // Without a list only the scroll row is stored.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int position = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the current track selected
     * when the service is already playing an equivalent playlist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With a service that has no list, the new one is handed over directly without
            // matching the current track.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // A service list that matches the screen's current list needs no realignment. One
                // that is not even the same playlist as the new list is left alone, and nothing is
                // handed over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it still points at the item being
                    // played; otherwise that item is looked up in the new list, first by item and
                    // then by URI. Example: playing an item at index 5 of the old list that sits
                    // at index 2 of the new list selects 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) leaves the new list's cursor where it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before the service receives
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the screen's
     * list, takes the stored modes and is synced with the service. A missing saved list starts an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app992844.Audio550680.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the screen's list is replaced: true when the service is bound
                // and either holds no list or holds the one this screen showed, so the new list
                // replaces it there too.
                boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();
                Playlist currentPlaylist = Audio550680_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The manager's list takes the stored modes, since preferences win over the
                    // modes saved with the list.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving straight after loading writes the list back with the current modes.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // Restarts the blink when the service is paused on the new list, since no
                    // state broadcast follows a load.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app992844.Audio550680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app992844.Audio550680.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save step; the spinner stops afterwards.
                boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();
                Playlist currentPlaylist = Audio550680_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev614087.app992844.Audio550680.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev614087.app992844.Audio550680.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING needs
                // action, stopping the spinner.
                String statusValue = intent.getStringExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

    }

    private void showRefreshAction() {
        // Show the refresh action if we can, else flag that we want the action
        // to show up when it is ready
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshWanted = false;
        } else {
            refreshWanted = true;
        }
    }

    /**
     * Always clears the pending request, even when there is no menu item to collapse.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshWanted = false;
    }

    /**
     * Reuses one Toast, so quick changes replace the shown text instead of queueing toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio550680.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A playing state counts only when the service is on this list: then the pause button shows
     * and play is hidden, and otherwise the reverse.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar() {
        // Looked up on every call, since onStop cleared the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is not on this list, the bar is disabled and everything resets to
            // the placeholders: 0:00 for both times, the no_track title, play showing, no blink.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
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
            } else {
                seekBar.setEnabled(true);
                // Before the service is prepared there is no duration, so the bar stays at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when no real title is shown yet.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText = "0:00";
                    // A position of -1 means none is known; the bar and time show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    String durationText = "0:00";
                    if (duration != -1) {
                        durationText = TimeFormat.format(duration);
                    }
                    setTotalTime(durationText);
                    // Starts the one-second poll only while playing; progressRunnable keeps
                    // rescheduling itself from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only when the service plays this list; the time
                // text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {

                    }

                });
                // The play and pause buttons follow the service's own playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Polls the service once a second: moves the bar and time text and reschedules while playing,
     * so the poll ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }

    };

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the timer and leaves
     * the time visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles the cache service's entries for every row with the files on disk and with what
     * the service is playing, off the main thread. It reads the activity's fields through its own
     * reference. Only a run that changed something redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio550680 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both preferences are read once per run.
                boolean keepFiles = CachePreferences.isStoredFilesAllowed();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, no row can be the current item, since
                    // isCurrentItem only counts together with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.sameAs(currentItem);
                            // Rows without a cache entry skip straight to the current-track sync
                            // below.
                            if (activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem entry = activity.audioCacheService.getCacheItem(url);
                                // A locked entry is unlocked once files may not be kept or its
                                // file is gone. A downloaded entry is locked when its file is
                                // present and may be kept, and otherwise reset to NONE.
                                if (entry.locked) {
                                    if (!(keepFiles && fileExists(entry.fileName))) {
                                        activity.audioCacheService.setFileLocked(url, false);
                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Keep the downloaded file only if it is still there
                                    if (keepFiles && fileExists(entry.fileName)) {
                                        activity.audioCacheService.setFileLocked(url, true);
                                    } else {
                                        activity.audioCacheService.onStatusChanged(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = entry.state;
                                // With auto-download on, queued cacheable non-live tracks are
                                // downloaded. A PLAYING or STREAMING entry that is not the
                                // service's current track is marked STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.onStatusChanged(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Sync the state of the track that the service is on
                            if (isCurrentPlaylist && isCurrentItem) {
                                // The service's current track gets STREAMING or PLAYING while it
                                // plays and PAUSED while paused; any other state leaves its entry
                                // as it is.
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
                                activity.audioCacheService.onStatusChanged(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the lock and download reconciliation runs;
                    // playing states are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem entry = activity.audioCacheService.getCacheItem(url);
                                // A kept, present file needs no change, so the row is skipped
                                // without counting as a change.
                                if (entry.locked) {
                                    if (keepFiles && fileExists(entry.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFileLocked(url, false);
                                } else {
                                    // Unlocked entries not in DOWNLOADED state are left alone.
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepFiles && fileExists(entry.fileName)) {
                                        activity.audioCacheService.setFileLocked(url, true);
                                    } else {
                                        activity.audioCacheService.onStatusChanged(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Null or empty names count as missing; the path is resolved through the cache service.
         */
        private boolean fileExists(String fileName) {
            return activity.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(fileName)).exists();
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only after a run that changed an entry and was not cancelled, and only while
            // the recycler exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
