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
 * Passes itself three times to the PlaylistAdapter constructor in refreshList, so the adapter's
 * row click and row context-menu callbacks and the player bar button clicks all land in this one
 * object.
 */
public class Audio550673 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener {
    /**
     * Shared by all instances; its only use is isParentReachable, which asks it whether the
     * activity currently runs under the "material" theme.
     */
    private final static MivorioActivity.ThemeHelper sThemeChecker = new MivorioActivity.ThemeHelper();
    private static boolean sEnabled = true;

    // Context menu groups
    private final static int RINGTONE_MENU_GROUP = 1;
    /**
     * Groups 1, 2 and 3 are also reused as the permission request codes in
     * setRingtoneWithPermission and onRequestPermissionsResult, and every menu item's id is the
     * track index, so the group alone picks the action in onContextItemSelected.
     */
    private final static int NOTIFICATION_MENU_GROUP = 2;
    private final static int ALARM_MENU_GROUP = 3;
    private final static int SHARE_MENU_GROUP = 4;
    private final static int TRACK_INFO_MENU_GROUP = 6;
    /**
     * Groups 11 to 19 are the cache and playback entries added by addCacheMenuItems;
     * onContextItemSelected handles them in its inner switch, after the track-info, sound and
     * share groups.
     */
    private final static int CTX_MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
    private final static int CTX_MENU_DOWNLOAD_GROUP = 12;
    private final static int CTX_MENU_STOP_DOWNLOAD_GROUP = 13;
    private final static int CTX_MENU_PLAY_FILE_GROUP = 14;
    private final static int CTX_MENU_PLAY_STREAM_GROUP = 15;
    private final static int CTX_MENU_PAUSE_GROUP = 16;
    private final static int CTX_MENU_STOP_GROUP = 17;
    private final static int CTX_MENU_REWIND_GROUP = 18;
    private final static int CTX_MENU_DELETE_LOCAL_GROUP = 19;

    /**
     * Both are created in onCreate before any list work; layoutManager is what saveListPosition
     * and restoreListPosition use to read and set the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Vertical scroll offset of the track-info dialog, saved in onSaveInstanceState while the
     * dialog shows and reapplied by a posted scrollTo in onPrepareDialog; a fresh result sets it
     * back to 0.
     */
    int trackInfoScrollY;
    /**
     * Read once from DeviceInfo in onCreate; it only feeds DeviceInfo.getTitle when share text
     * would otherwise be empty.
     */
    int deviceType = -1;
    /**
     * Together with pendingTrackIndex this holds one ringtone request across a confirm dialog, the
     * system permission prompt or the write-settings screen; -1 in both means nothing is pending,
     * and every outcome path sets them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    private int toolbarColor;
    /**
     * Starting tint for the player controls until applyColors replaces it with the toolbar theme's
     * text color or the swatch text color.
     */
    private int controlsColor = 0xDFFFFFFF;
    /**
     * Dimmer tint for the shuffle and repeat indicators in their inactive state; applyColors
     * derives it from controlsColor.
     */
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * True between cacheConnection's onServiceConnected and onStop or disconnection; onStart binds
     * the cache service only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * These flags decide which rows the context menu offers and whether selecting one acts;
     * shareActionEnabled instead decides whether the toolbar share action is kept or removed in
     * onCreateOptionsMenu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The list the adapter shows; it is built from resources, replaced by the manager's shared
     * playlist on a loaded or expanded broadcast, or swapped for the service's own instance when
     * both describe the same playlist.
     */
    private Playlist playlist;
    private AudioCacheApi pendingCacheRequest;
    /**
     * Null until onCreateOptionsMenu runs, and also when the refresh action is removed;
     * startRefreshAnimation uses startProgressWhenReady to defer the animation until this item
     * exists.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; set for expandable playlists and
     * carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Decides whether onStop saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Views looked up lazily by their setters; onStop clears trackTitleView and seekBar so the
     * next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every blink tick; the current-time label takes the value before the flip, so it
     * alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * One reused Toast, so a new message replaces the one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Created with the activity on its main thread, so runnables posted from fetch callbacks run
     * on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service for the position once a second while it plays; it reschedules itself only
     * when isPlaying is true, so a pause or stop ends the loop without any explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means the service cannot report one, so the label falls back to
                // 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent; whichever of
     * onServiceConnected and refreshList first has both a playlist and a service plays it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the track-info dialog is up; onPrepareDialog fills the dialog only when it is
     * set, and the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are the dialog's contents, kept as fields so onSaveInstanceState can
     * carry them across recreation and onPrepareDialog can redraw them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * When set, track 0 is played as soon as a playlist and the service are both present; onCreate
     * starts it as false.
     */
    private boolean pendingAutoPlay;
    /**
     * The item whose info is being fetched; it is set before showDialog(DIALOG_GETTING_TRACK_INFO)
     * and saved as a parcelable, so a recreated activity finds it and onPrepareDialog starts a new
     * fetch.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info fetch; cancelling the progress dialog or destroying the activity cancels
     * it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so a write from a fetch callback on another thread is seen by the UI
     * thread; a live-stream uri equal to it is not fetched again.
     */
    volatile String lastBadUrl;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to reach
     * the dialog's text views and scroll view.
     */
    View trackInfoView;
    /**
     * At most one sync task is kept; startCacheSync cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Each receiver is non-null only while registered with localBroadcastManager; the null checks
     * in onStart keep it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    /**
     * serviceBinding goes true when bindService is called and stays true until onStop, so onStart
     * does not issue a second bind while one is waiting for its connection.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Connection for the player service; on connect it takes the service from the binder, updates
     * the bar and reconciles the service's playlist with the activity's.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Run first so the bar reflects the service as found, before the playlist handover
            // below may change what isPlayingThisPlaylist reports.
            updatePlayerUi();

            // blink the progress while this playlist is paused in the player
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            // Three cases: a service with no playlist or an empty one gets this activity's list; a
            // service on the same playlist keeps its instance and the activity adopts it, so both
            // share one current index and state; a service on another playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    // the service has no playlist yet, so hand it this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(p)) {
                    // Adopting the service's object means the adapter's highlighted row follows
                    // the index the service advances.
                    playlist = p;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Autoplay waits until here because playTrack needs both a playlist and a service;
                // the launch track wins over the generic first-track request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Refreshed once connected, since the service becomes one of the fallbacks that
            // getShuffleMode and getRepeatMode use when no preferences are available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference and serviceBinding keep their
            // values until onStop.
            serviceBound = false;
        }
    };
    /**
     * True only when a service exists, a playlist exists, and Playlist.isSamePlaylist says the
     * service is on this list; the seek bar, buttons, broadcasts and context-menu playback entries
     * are all gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Connection for the cache service, which stores the download states that the rows and the
     * cache menu entries show.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // The cache file is chosen and a load queued before the sync starts, and the sync can
            // only run now that audioCacheService is set; when no playlist exists yet, refreshList
            // starts it later.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.queueLoad("Audio550673_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingCacheRequest = null;
        }
    };
    /**
     * Tick action for the paused-time blink; the blinker is started when playback pauses on this
     * playlist and stopped by stopBlinking or onStop.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists; it is saved across
     * recreation and compared against the no_track string to decide whether a title may be
     * overwritten.
     */
    private String statusText;

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as lacking telephony; a missing
     * TelephonyManager is treated as present. The result hides the ringtone menu row and blocks
     * setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The three RingtoneManager types are accepted. Any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(id);
    }

    /**
     * Validates in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for the ringtone type; each failure shows its own toast and returns, and only
     * a track passing all checks reaches SetRingtoneService.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    Audio550673.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ?
                playlist.getItem(trackIndex)
                : null;
        if (item != null) {
            // livestreams cannot be set as a sound
            if (item.trackType.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
            // do not allow setting of ringtone if telephony is not present
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            // The service receives the item, the playlist folder and the RingtoneManager type; its
            // outcome comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev614087.app992844.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev614087.app992844.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev614087.app992844.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount or a removed card fails the check.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it records the request,
     * and onCreateOptionsMenu starts the animation once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag as well, so a menu built later does not start an animation that was
     * already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call; when the service is absent or on another playlist
     * it resets the bar to an idle state, otherwise it fills duration, position, times and title
     * from the service and installs the seek listener.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null ||
                !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn because the highlighted current track may no longer belong to
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is used only when no title is shown yet or the title is
                    // the no_track placeholder, so a title set by a broadcast or an error is not
                    // overwritten.
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int ms = audioService.getDuration();
                    if (ms != -1) {
                        setTotalTime(TimeFormat.format(ms));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second poll; it is also started from here after every
                    // refresh while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks only if the service is still on this playlist when the drag
                // happens, but the current-time label follows the thumb either way.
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
                // Decides play versus pause from the service, with updatePlayPauseButtons again
                // requiring this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only under the material theme.
        return sThemeChecker.isTheme(this, "material");
    }

    /**
     * Null and empty messages are ignored; otherwise the single Toast's text is replaced and shown
     * again.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * An overrideColor of -1 takes the text color of the toolbar theme, and any other value is
     * used as is; indicatorColor is then the theme's secondary text color derived from
     * controlsColor. Called with -1 from onCreate and with the swatch text color from
     * onToolbarSwatchReady.
     */
    private void applyColors(int overrideColor) {
        if (overrideColor == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme resource of 0 leaves controlsColor at its previous value.
            if (themeRes != 0) {
                controlsColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            controlsColor = overrideColor;
        }
        // Without a toolbar theme the indicators use the same color as the controls.
        indicatorColor = controlsColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, themeRes),
                    controlsColor);
        }
        // Play, pause, previous and next icons and the title and time texts take controlsColor;
        // the shuffle and repeat indicators take indicatorColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlsColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlsColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlsColor);
        }
    }

    /**
     * statusText is stored before the view lookup so the text survives even when the title view is
     * not inflated.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds an empty expander with this playlist's name, automatic expand mode, the current
     * shuffle and repeat modes and this class name, publishes it as the manager's shared playlist,
     * and asks the manager to expand it from the resource arrays and save the result; the answer
     * comes as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app992844.Audio550673.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio550673_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio550673.this);
        expander.name = "Audio550673/playlist_7";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The shared playlist is published before the manager service is started with the EXPAND
        // action.
        Audio550673_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra(
                "com.mivorio.dev614087.app992844.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio550673_track_files);
        intent.putExtra(
                "com.mivorio.dev614087.app992844.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio550673_track_titles);
        intent.putExtra(
                "com.mivorio.dev614087.app992844.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio550673_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev614087.app992844.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio550673_track_types);
        intent.putExtra(
                "com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME",
                "Audio550673_playlist.json");
        intent.putExtra(
                "com.mivorio.dev614087.app992844.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
        // it.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
     * row, restarts the cache sync, and then handles a pending autoplay when a service is bound.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio550673.this, Audio550673.this, Audio550673.this, playlist, R.layout.audio_list_row_audio550673));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            startCacheSync();
            if (playlist != null && audioService != null) {
                // autoplay this track if not already playing it
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (pendingAutoPlay) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With nothing pending the method returns early, skipping the pendingAutoPlay
                    // reset below.
                    return;
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Builds the text inside the listening_to string: with title "Song", album "A" and year "1999"
     * and no artist it is "Song (A, 1999)"; a remote item then gets a space and its uri appended.
     * Without a title the uri alone is used, and a null item gives an empty text.
     */
    private String describeNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null &&
                    item.title.length() > 0) {
                nowPlaying = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum =
                        album != null && album.length() > 0;
                boolean hasArtist =
                        artist != null &&
                                artist.length() > 0;
                boolean hasYear =
                        year != null &&
                                year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * One named private preferences file holds PLAYLIST_MODE and REPEAT_MODE for getShuffleMode
     * and getRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev614087.app992844.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins; since loadShuffleMode defaults an absent key to SEQUENTIAL, the
     * playlist, service and SEQUENTIAL fallbacks only apply when getPrefs returns null.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.order;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistOrder();
            } else {
                shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same rule as getShuffleMode: stored value first, then the playlist, then the service, then
     * OFF, with the fallbacks reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // An absent key reads as OFF; a stored name that is not a RepeatMode constant makes
            // valueOf throw IllegalArgumentException.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private Playlist.PlaylistOrder loadShuffleMode() {
        Playlist.PlaylistOrder shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // An absent key reads as SEQUENTIAL; an unknown stored name makes valueOf throw
            // IllegalArgumentException.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaylistOrder.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * Reads the activity's own preferences, not the getPrefs file; a missing "listIndex" scrolls
     * to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /** Brings the cache entries of the list up to date, once both the list and the cache service are there. */
    private void startCacheSync() {
        if (playlist != null && audioCacheService != null) {
            // The previous sync is cancelled with interruption so two tasks never update the same
            // cache entries at once.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // outer must be set before execute, since doInBackground reads every field through it.
            cacheSyncTask.outer = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state name and current index; commit writes synchronously before
     * returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with controlsColor to look active;
     * SEQUENTIAL shows the shuffle icon in the dimmer indicatorColor; any other value resets the
     * icon and applies indicatorColor directly.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            boolean tinted = true;
            int color = indicatorColor;
            switch (mode) {
                case SHUFFLE:
                    color = controlsColor;
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    tinted = false;
                    break;
            }
            if (tinted) {
                imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF shows the repeat icon in indicatorColor; ONE_TRACK shows the repeat-one icon in
     * controlsColor; ALL_TRACKS shows the repeat icon and ends tinted with controlsColor by the
     * filter after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            boolean tinted = true;
            int color = indicatorColor;
            switch (mode) {
                case OFF:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    color = controlsColor;
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = controlsColor;
                    imageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    tinted = false;
                    break;
            }
            if (tinted) {
                imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The activity's list takes the new order and reshuffles when SHUFFLE is chosen; the service's
     * list takes the order too but reshuffles only when it does not already have the same order as
     * the activity's list, which covers the case where both hold one shared instance. The mode is
     * then shown, stored and toasted.
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode, String msg) {
        if (playlist != null) {
            playlist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // If audio is currently playing, then restart the shuffle sequence
        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
            // With no activity playlist the service's list is always reshuffled on SHUFFLE.
            if (mode == Playlist.PlaylistOrder.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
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
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The service gets the mode first, then the activity's list, the indicator and the stored
     * preference; a null or empty message skips the toast, as the options-menu path passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Below Android M the check always passes; from M on it is Settings.System.canWrite for this
     * app.
     */
    private boolean canWriteSettings() {
        boolean settingEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingEnabled = Settings.System.canWrite(this);
        }
        return settingEnabled;
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Keeps the request pending and asks the user to open the system write-settings screen; OK
     * launches it with request code 50, handled in onActivityResult, while Cancel, back or any
     * other button drops the request.
     */
    private void setRingtoneAfterWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev614087.app992844"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Asks for permission to write to external storage if needed
     * and then sets the user-selected track as the sound for the supplied request.
     *
     * @param requestCode Context menu group of the request (1 ringtone, 2 notification, 3 alarm).
     * @param trackIndex  Index in the playlist of the track to be set.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Without the storage permission the request ends here, either behind an explanation
        // dialog or with a direct system prompt, and resumes in onRequestPermissionsResult with
        // the menu group as the request code.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestCode when OK
                                        // is pressed, which still holds the group stored at the
                                        // start of this method.
                                        ActivityCompat.requestPermissions(
                                                Audio550673.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Reached only with the permission already granted; a code outside the three groups does
        // nothing, and the pending request is cleared in every case.
        switch (requestCode) {
            case RINGTONE_MENU_GROUP:
                setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_MENU_GROUP:
                setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            // Alarm requests arrive as ALARM_MENU_GROUP, but the sound type passed on is TYPE_ALARM.
            // getSoundTypeName accepts only the RingtoneManager types, so passing the group straight
            // through would throw there.
            case ALARM_MENU_GROUP:
                setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returns false for a null uri, and for the uri stored in lastBadUrl.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Looks the total-time view up once and caches it; without the view the text is dropped.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then takes the item from the adapter, so without an adapter or
     * service nothing plays. The service gets this playlist and a play intent with the index; an
     * unbound service is bound with that same intent and refreshes the bar in onServiceConnected,
     * a bound one is refreshed now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                adapter.getItem(index)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio550673.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app992844.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null; // so we force an update even if there was an error
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * May be called from a fetch callback; it clears the task state at once and posts the rest to
     * the UI thread, where it removes the progress dialog, composes the dialog fields and shows
     * DIALOG_TRACK_INFO.
     */
    void showTrackInfo(final AudioItem item, final ItemInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            // post a Runnable on the UI thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastMetadata = "";
                    // A null info, or one that is the ItemInfo.empty() value by reference, gives
                    // the item's title alone and no metadata block.
                    if (info == null || info == ItemInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A stream title is appended after a blank line: item "Radio" with stream
                        // title "Live Set" gives "Radio", two line separators, then "Live Set".
                        trackInfoTitle = info.getStreamTitle().length() > 0 ?
                                item.title + newline + newline + info.getStreamTitle() :
                                item.title;
                        // The metadata block starts with online for a nonzero serverStatus and
                        // offline for 0, then adds listener counts, the peak and maximum listeners
                        // and the bitrate, one per line.
                        shoutcastMetadata = getString(info.serverStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcastMetadata += newline + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcastMetadata += newline + getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        shoutcastMetadata += newline + getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        shoutcastMetadata += newline + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastMetadata;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for every fetched result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the views only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /** Ends a track-info fetch: no task runs, and no item waits for its info. */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /** Readies the filled-in track info for the dialog: a fresh result starts at the top. */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The step before the info dialog shows. Nothing is left to refresh: onPrepareDialog fills the
     * dialog's views from the fields on every showDialog(DIALOG_TRACK_INFO).
     */
    void refreshDisplay() {
    }

    /**
     * Looks the current-time view up once and caches it; the blinker toggles the same view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The pause button shows only when the service plays and is on this playlist; in every other
     * case the play button shows, so exactly one is visible when both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the maximum age it should
     * accept; the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxSavedAge) {
        Intent intent = new Intent("com.mivorio.dev614087.app992844.Audio550673.PlaylistManager.action.LOAD",
                null,
                Audio550673.this,
                Audio550673_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME",
                "Audio550673_playlist.json");
        intent.putExtra(
                "com.mivorio.dev614087.app992844.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxSavedAge);
        startService(intent);
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550673_activity_title);
    }

    /**
     * The blinker is stopped only when the time view exists, and the view is left visible so a
     * paused-then-resumed track never stays hidden.
     */
    private void stopBlinking() {
        if (progressBlinker != null &&
                currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Publishes the current list as the manager's shared playlist and starts its SAVE action on
     * the same file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app992844.Audio550673.PlaylistManager.action.SAVE",
                null,
                this,
                Audio550673_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev614087.app992844.PlaylistManager.extra.FILENAME",
                "Audio550673_playlist.json");
        Audio550673_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    // Points the shared playlist at the item the service is playing and hands it to the service
    private void syncWithServicePlaylist(Playlist sharedPlaylist) {
        if (audioService != null && sharedPlaylist != null) {
            Playlist sourcePlaylist = audioService.getPlaylist();
            if (sourcePlaylist != null) {
                Playlist.verify();
                // When the service's list matches this one, only the player state is copied; when
                // it is a different playlist altogether, nothing is handed over.
                if (!sourcePlaylist.matches(playlist)) {
                    if (!sourcePlaylist.isSamePlaylist(sharedPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it points at the item the service is playing;
                    // otherwise the playing item is looked up in the shared list by item, then by
                    // uri. For example, service index 4 holding another item while the playing
                    // item sits at 2 in the shared list sets the shared current index to 2.
                    int index = sourcePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(sourcePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = sharedPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = sharedPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (sharedPlaylist.isValidIndex(index)) {
                        sharedPlaylist.setCurrentIndex(index);
                    }
                }
                sharedPlaylist.playerState = audioService.getState();
            }
            // Even with no service playlist, the shared list is still given to the service.
            audioService.setPlaylist(sharedPlaylist);
            audioService.retryCount = 0;
        }
    }

    // Interface implementations

    @Override
    public void onPlaylistItemClick(int index) {
        // Negative indices come from rows without a position and are ignored.
        if (index < 0) return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateRowContextMenu(ContextMenu menu, final int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(RINGTONE_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(NOTIFICATION_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(ALARM_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(SHARE_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_share);
        }
        if (item != null && item.isCacheable() && CachePreferences.isStoredFilesAllowed() && audioCacheService != null) {
            addCacheMenuItems(menu, trackIndex, item);
        }
    }

    /**
     * The cache actions for a downloadable row, by its cache entry: stop a download under way,
     * play or delete a downloaded file, or download the track (and play it). The track the service
     * is on can also be paused or played, stopped and rewound.
     */
    private void addCacheMenuItems(ContextMenu menu, int trackIndex, AudioItem item) {
        // A queued or downloading entry offers only Cancel; a cached file offers Play and Delete;
        // anything else offers Download and Download-and-play.
        CacheItem.CacheState state = audioCacheService.getCacheItem(item.uri).state;
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(CTX_MENU_STOP_DOWNLOAD_GROUP, trackIndex, 0, R.string.audio_context_menu_cancel_download);
        } else if (audioCacheService.isFileCached(item.uri)) {
            menu.add(CTX_MENU_PLAY_FILE_GROUP, trackIndex, 0, R.string.audio_context_menu_play_downloaded);
            menu.add(CTX_MENU_DELETE_LOCAL_GROUP, trackIndex, 0, R.string.audio_context_menu_clear_from_cache);
        } else {
            menu.add(CTX_MENU_DOWNLOAD_GROUP, trackIndex, 0, R.string.audio_context_menu_download);
            menu.add(CTX_MENU_DOWNLOAD_AND_PLAY_GROUP, trackIndex, 0, R.string.audio_context_menu_download_and_play);
        }
        // Playback entries appear only for this playlist's current track while the service is not
        // stopped: Pause while playing, Play otherwise, plus Stop and Replay.
        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex) && !audioService.isStopped()) {
            if (audioService.isPlaying()) {
                menu.add(CTX_MENU_PAUSE_GROUP, trackIndex, 0, R.string.audio_context_menu_pause);
            } else {
                menu.add(CTX_MENU_PLAY_STREAM_GROUP, trackIndex, 0, R.string.audio_context_menu_play);
            }
            menu.add(CTX_MENU_STOP_GROUP, trackIndex, 0, R.string.audio_context_menu_stop);
            menu.add(CTX_MENU_REWIND_GROUP, trackIndex, 0, R.string.audio_context_menu_replay);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                // user did not grant permission, so cancel operation
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            } else if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio550673.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev614087.app992844.extra.TRACK_INDEX",
                            playlist != null
                            ? playlist.getCurrentIndex()
                            : 0);
                    intent.putExtra("com.mivorio.dev614087.app992844.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio550673.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio550673.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, Audio550673.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio550673.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and the repeat button
                // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.PlaylistOrder mode = getShuffleMode();
                if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio550673_activity_title);
        // The controls layout is inflated into the stub with no replacement id, so the inflated
        // views keep the ids from their own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means the device type has not been read yet.
        if (deviceType == -1) {
            deviceType = DeviceInfo.getDeviceType(this);
        }
        boolean restoringTrackInfo;
        // A saved fetch item also counts as restoring track info, which changes the maximum
        // saved-list age passed below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // A recreated screen leaves the launch's track to the playback already under way.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // With the manager idle, an expandable playlist is loaded from its saved file and a fixed
        // one is built from resources and shown at once.
        if (!Audio550673_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio550673_track_types,
                    R.array.Audio550673_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a saved playlist younger than one day is used unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio550673/playlist_7";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio550673_track_files,
                        R.array.Audio550673_track_titles,
                        R.array.Audio550673_track_descriptions,
                        R.array.Audio550673_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.order = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // While the manager is loading or expanding, nothing is loaded here: its broadcast brings
            // the playlist. On a fresh start only the expandable flags are recomputed.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio550673_track_types,
                        R.array.Audio550673_track_files);
            }
            if (Audio550673_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
        // Saved for later use; a missing display leaves the value at -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Theme colors now; onToolbarSwatchReady may apply swatch colors later.
        applyColors(-1);
    }

    // Dynamically add dialogs

    private final static int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids handled by onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Audio550673.this)
                    .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio550673.this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Audio550673.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            // Removing the managed dialog makes the next showDialog call create a
                            // fresh one.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posted so the scroll happens after the dialog's layout,
                                        // when the content height is known.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // A fetch starts each time the progress dialog is shown: a live stream fetches its
            // page, an asset reads its file descriptor, and any other item fetches the remote uri;
            // with no item an error runnable is posted.
            case DIALOG_GETTING_TRACK_INFO: {
                AudioItem item = gettingTrackItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A live stream whose uri equals lastBadUrl is not fetched again. Its
                        // info dialog opens at once with ItemInfo.empty(), which means only the
                        // title and description.
                        if (isDifferentFromLastBad(item.uri)) {
                            gettingTrackItem = item;
                            // A failed page keeps its uri in lastBadUrl and then shows the item
                            // with ItemInfo.empty().
                            PageFetchTask task = new PageFetchTask(new Audio550673TrackInfoListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ItemInfo.empty());
                        }
                    } else {
                        gettingTrackItem = item;

                        Audio550673DialogCallback callback = new Audio550673DialogCallback(this, item);

                        // Asset items read from the app's assets, so the file descriptor is opened
                        // here on the UI thread and handed to the task.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                // The asset path joins the folder and the uri, e.g. folder "audio"
                                // and uri "t.mp3" give "audio/t.mp3". A null or empty folder, or a
                                // playlist still loading, leaves the uri alone.
                                String fileName = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fileName = assetFolder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // A missing asset clears the fetch state just as a finished fetch
                                // does.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    // The item is shown with its title and description only.
                                    handler.post(new Audio550673TrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio550673ErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index given in menu.add, and the group picks the action.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            // Track info shows a progress dialog whose preparation starts the fetch; the result
            // replaces it with the info dialog.
            if (groupId == TRACK_INFO_MENU_GROUP) {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        gettingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            switch (groupId) {
                // Each sound entry first needs write-settings access and then the storage
                // permission; each group returns true even when its flag disables the action.
                case RINGTONE_MENU_GROUP: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_MENU_GROUP, trackIndex);
                        } else {
                            setRingtoneAfterWriteSettings(RINGTONE_MENU_GROUP, trackIndex);
                        }
                    }
                    return true;
                }
                case NOTIFICATION_MENU_GROUP: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(NOTIFICATION_MENU_GROUP, trackIndex);
                        } else {
                            setRingtoneAfterWriteSettings(NOTIFICATION_MENU_GROUP, trackIndex);
                        }
                    }
                    return true;
                }
                case ALARM_MENU_GROUP: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ALARM_MENU_GROUP, trackIndex);
                        } else {
                            setRingtoneAfterWriteSettings(ALARM_MENU_GROUP, trackIndex);
                        }
                    }
                    return true;
                }
                case SHARE_MENU_GROUP: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareText = describeNowPlaying(audioItem);
                                shareText = shareText.length() == 0 ?
                                        getString(R.string.listening_to,
                                                DeviceInfo.getTitle(this, deviceType))
                                        : shareText;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                }
                default:
                    switch (groupId) {
                        case CTX_MENU_DOWNLOAD_AND_PLAY_GROUP: {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null &&
                                        audioItem.isCacheable() &&
                                        !audioItem.trackType.isLiveStream()) {
                                    // build the intent that plays the track once it is downloaded
                                    int requestCode = PendingIds.next();
                                    Playlist playlistRef = playlist;
                                    String title = audioItem.title;
                                    // The play intent names the track index, player type, playlist
                                    // id, the manager's action prefix and an optional title, and
                                    // carries a PendingIntent for a LOAD of the playlist file.
                                    Intent autoPlayIntent =
                                            new Intent("com.mivorio.dev614087.app992844.audio.action.PLAY",
                                                    null, Audio550673.this, AudioService.class);
                                    autoPlayIntent.putExtra("com.mivorio.dev614087.app992844.extra.TRACK_INDEX", trackIndex);
                                    autoPlayIntent.putExtra("com.mivorio.dev614087.app992844.extra.PLAYER_TYPE", 0);
                                    if (playlistRef != null) {
                                        autoPlayIntent.putExtra("com.mivorio.dev614087.app992844.extra.PLAYLIST_ID",
                                                playlistRef.id);
                                    }
                                    autoPlayIntent.putExtra("com.mivorio.dev614087.app992844.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio550673_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        autoPlayIntent.putExtra("com.mivorio.dev614087.app992844.extra.TITLE",
                                                title);
                                    }
                                    Intent loadIntent = Audio550673_PlaylistManager.buildLoadIntent(Audio550673.this,
                                            "Audio550673_playlist.json");
                                    autoPlayIntent.putExtra("com.mivorio.dev614087.app992844.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(Audio550673.this,
                                                    PendingIds.next(),
                                                    loadIntent,
                                                    0)
                                    );
                                    // Each PendingIntent gets a fresh PendingIds.next() request
                                    // code. With flags 0, getService would otherwise return an
                                    // existing PendingIntent that has the same code and an equal
                                    // intent (extras are not compared), and that one would still
                                    // carry another track's index and title.
                                    PendingIntent contentIntent = PendingIntent.getService(Audio550673.this,
                                            requestCode,
                                            autoPlayIntent,
                                            0);
                                    if (contentIntent != null) {
                                        // With a bound cache service the download starts directly;
                                        // otherwise the cache service is started with a DOWNLOAD
                                        // action and the same play intent as its autoplay extra.
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(
                                                    audioItem.uri,
                                                    false,
                                                    true,
                                                    contentIntent);
                                        } else {
                                            Intent intent =
                                                    new Intent("com.mivorio.dev614087.app992844.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev614087.app992844.extra.FROM_URI",
                                                    audioItem.uri);
                                            intent.putExtra("com.mivorio.dev614087.app992844.extra.AUTOPLAY", true);
                                            intent.putExtra(
                                                    "com.mivorio.dev614087.app992844.extra.AUTOPLAY_INTENT",
                                                    contentIntent);
                                            startService(intent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(
                                                Audio550673.this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG
                                        ).show();
                                    }
                                }
                            }
                            return true;
                        }
                        // A plain download follows the same bound-or-start pattern, with autoplay
                        // false and no play intent.
                        case CTX_MENU_DOWNLOAD_GROUP: {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null &&
                                        audioItem.isCacheable() &&
                                        !audioItem.trackType.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    } else {
                                        Intent intent =
                                                new Intent("com.mivorio.dev614087.app992844.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev614087.app992844.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.mivorio.dev614087.app992844.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                            return true;
                        }
                        case CTX_MENU_STOP_DOWNLOAD_GROUP: {
                            // Cancelling needs the bound cache service; without it the selection
                            // does nothing.
                            if (playlist != null && audioCacheService != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    audioCacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            return true;
                        }
                        // Deleting also works unbound by starting the cache service with a DELETE
                        // action for the uri.
                        case CTX_MENU_DELETE_LOCAL_GROUP: {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteCacheFile(audioItem.uri);
                                    } else {
                                        Intent intent =
                                                new Intent("com.mivorio.dev614087.app992844.AudioCache.action.DELETE",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        intent.putExtra(
                                                "com.mivorio.dev614087.app992844.extra.FROM_URI",
                                                audioItem.uri);
                                        startService(intent);
                                    }
                                }
                            }
                            return true;
                        }
                        case CTX_MENU_PLAY_FILE_GROUP:
                        // Both entries go through playTrack, which plays the row's index.
                        case CTX_MENU_PLAY_STREAM_GROUP: {
                            playTrack(trackIndex);
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        case CTX_MENU_PAUSE_GROUP: {
                            // The menu may be stale, so pause and stop act only if the row is
                            // still this playlist's current track in the service.
                            if (audioService != null &&
                                    playlist != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, Audio550673.this, audioService.getClass());
                                startService(intent);
                            }
                            return true;
                        }
                        case CTX_MENU_STOP_GROUP: {
                            if (audioService != null &&
                                    playlist != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, Audio550673.this, audioService.getClass());
                                startService(intent);
                            }
                            return true;
                        }
                        case CTX_MENU_REWIND_GROUP: {
                            // On the playing track the service seeks to 0 and the cached file size
                            // is reset to 0; on any other track only the size is reset, and only
                            // with a bound cache service. Rows are redrawn if either happened.
                            if (audioService != null &&
                                    playlist != null) {
                                boolean rewound = false;
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(trackIndex)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoPlay(false);
                                    audioService.seekTo(0);
                                    if (audioCacheService != null) {
                                        audioCacheService.setFileSize(playlist.getUri(trackIndex), 0);
                                    }
                                    rewound = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setFileSize(playlist.getUri(trackIndex), 0);
                                    rewound = true;
                                }
                                if (rewound) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            return true;
                        }
                        default:
                            return super.onContextItemSelected(item);
                    }
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio550673.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                // With a prepared service the text is listening_to around its now-playing text,
                // plus the uri for a remote item; otherwise the playlist's current item is
                // described. An empty result becomes listening_to with the device title.
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    // get the text of the track and the stream
                    String streamText = audioService.getNowPlayingText();
                    if (streamText != null &&
                            streamText.length() > 0 &&
                            !streamText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, streamText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                            currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = describeNowPlaying(currentItem);
                    }
                }
                nowPlaying = nowPlaying.length() == 0 ?
                        getString(R.string.listening_to,
                                DeviceInfo.getTitle(this, deviceType))
                        : nowPlaying;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistOrder mode = getShuffleMode();
                int itemId = R.id.shuffle_mode_off;
                if (mode != Playlist.PlaylistOrder.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request codes here are the menu groups that were passed to requestPermissions.
        // Renumbering those constants changes which case handles a result, and alarm again maps to
        // TYPE_ALARM.
        switch (requestCode) {
            case RINGTONE_MENU_GROUP: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_MENU_GROUP: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_MENU_GROUP: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audio550673_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // if the file age < 1 day then use the saved playlist
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);

        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);

        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);

        savedInstanceState.putString("TrackInfoYear", trackInfoYear);

        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);

        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        if (!serviceBound &&
                !serviceBinding) {
            serviceBinding = true;
            Intent intent =
                    new Intent("com.mivorio.dev614087.app992844.audio.action.START", null, Audio550673.this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app992844.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev614087.app992844.AudioCache.action.START", null, Audio550673.this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev614087.app992844.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app992844.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app992844.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app992844.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app992844.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev614087.app992844.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev614087.app992844.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev614087.app992844.Audio550673.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev614087.app992844.Audio550673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev614087.app992844.Audio550673.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev614087.app992844.Audio550673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev614087.app992844.Audio550673.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio550673_PlaylistManager.isSavingOrExpanding(Audio550673.this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The paused time stops blinking with the screen; the next connection starts it again.
        progressBlinker.stop();
        // A binding still waiting for its connection is unbound too, and both flags reset.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Protected interface

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the manager's answers: a loaded or expanded list becomes the activity's playlist
     * with the stored modes applied, NOT_LOADED starts an expansion, and an ERROR with
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app992844.Audio550673.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is evaluated against the old playlist before the shared one replaces it.
                // It is also true when the service has no playlist yet.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));        // shared playlist
                // Modes are read before the playlist is replaced, so their fallbacks, if reached,
                // come from the old list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Audio550673_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    // sync to the current updateService item
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again, then the bar is redrawn and the paused-time
                    // blink restarted when the service is paused on this list.
                    savePlaylist();
                    if (updateService) {
                        // refresh the playlist in the audioService
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app992844.Audio550673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand playlist
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app992844.Audio550673.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except that the bar is not redrawn, the list is not
                // saved here, and the refresh animation is stopped.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));        // shared playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Audio550673_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    // sync to the current updateService item
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        // refresh the playlist in the audioService
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev614087.app992844.Audio550673.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev614087.app992844.Audio550673.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev614087.app992844.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both ringtone actions are received and left without handling.
     */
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
     * Every broadcast is ignored unless the service is on this playlist. A state change updates
     * title, buttons, seek bar and blink per state and then redraws the rows; position, text and
     * error broadcasts update their part of the bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev614087.app992844.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app992844.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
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
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player clears the title unless it already shows the no_track
                        // text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614087.app992844.broadcast.POSITION_CHANGED".equals(action)) {
                // A broadcast without a position moves the bar to 0.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.mivorio.dev614087.app992844.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev614087.app992844.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.mivorio.dev614087.app992844.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string, and new text is blanked while the player
                // is stopped with a title other than no_track shown.
                if (nowPlaying != null &&
                        nowPlaying.length() != 0) {
                    // keep the title empty while the player is stopped and already shows text
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev614087.app992844.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev614087.app992844.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app992844.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives and ignores every broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs on a worker thread and reads all state through outer. It aligns each cache entry with
     * the files on disk and with playback, starts queued downloads when auto-download is on, and
     * returns whether the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio550673 outer;

        @Override
        protected Object doInBackground(Object[] params) {
            // synchronize the audio cache file list with the current playlist
            boolean refreshList = false;
            if (outer.playlist != null &&
                    outer.audioCacheService != null) {
                boolean allowStoredFiles = CachePreferences.isStoredFilesAllowed();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (outer.audioService != null) {
                    // When another playlist is playing, the comparison uses AudioItem.empty()
                    // instead of the service's item.
                    boolean isCurrentPlaylist = outer.playlist.isSamePlaylist(outer.audioService.getPlaylist());
                    AudioItem item =
                            isCurrentPlaylist ?
                                    outer.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int count = outer.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;
                        AudioItem audioItem = outer.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean itemPlaying = audioItem.sameAs(item);
                            boolean inCache = outer.audioCacheService.hasCacheEntry(uri);
                            if (inCache) {
                                final CacheItem cacheItem = outer.audioCacheService.getCacheItem(uri);
                                if (cacheItem.locked) {
                                    // See if the file exists
                                    boolean exists =
                                            allowStoredFiles &&
                                                    outer.audioCacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    (new File(outer.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!exists) {
                                        outer.audioCacheService.setFileLocked(uri, false);
                                        refreshList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // See if the file exists
                                    boolean exists =
                                            allowStoredFiles &&
                                                    outer.audioCacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    (new File(outer.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    // A downloaded entry is locked when its file exists and reset
                                    // to NONE otherwise, and either way the rows are redrawn.
                                    if (exists) {
                                        outer.audioCacheService.setFileLocked(uri, true);
                                    } else {
                                        outer.audioCacheService.onStatusChanged(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Reaches the download branch only for a QUEUED entry with
                                // auto-download on; any other entry that is marked playing or
                                // streaming but is not the item the service plays here is marked
                                // STOPPED.
                                if (!autoDownload ||
                                        state != CacheItem.CacheState.QUEUED) {
                                    if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        boolean shutIt = !isCurrentPlaylist || !itemPlaying;
                                        if (shutIt) {
                                            outer.audioCacheService.onStatusChanged(uri, CacheItem.CacheState.STOPPED);
                                            refreshList = true;
                                        }
                                    }
                                } else {
                                    // Start a download task on the next queued file
                                    if (audioItem.isCacheable() &&
                                            !audioItem.trackType.isLiveStream()) {
                                        outer.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                            }
                            // The item the service plays is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; any other service state skips it
                            // without a redraw.
                            if (isCurrentPlaylist &&
                                    itemPlaying) {
                                CacheItem.CacheState cacheState;
                                if (outer.audioService.isPlaying()) {
                                    if (outer.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (outer.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                outer.audioCacheService.onStatusChanged(uri, cacheState);
                                refreshList = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no playback states are set or
                    // cleared.
                    int count = outer.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;
                        AudioItem audioItem = outer.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean inCache =
                                    outer.audioCacheService.hasCacheEntry(uri);
                            if (inCache) {
                                final CacheItem cacheItem = outer.audioCacheService.getCacheItem(uri);
                                if (cacheItem.locked) {
                                    // See if the file exists
                                    boolean exists =
                                            allowStoredFiles &&
                                                    outer.audioCacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    (new File(outer.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!exists) {
                                        outer.audioCacheService.setFileLocked(uri, false);
                                        refreshList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // See if the file exists
                                    boolean exists =
                                            allowStoredFiles &&
                                                    outer.audioCacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    (new File(outer.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (exists) {
                                        outer.audioCacheService.setFileLocked(uri, true);
                                    } else {
                                        outer.audioCacheService.onStatusChanged(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            } else if (outer.playlist != null) {
                AudioCacheService service = outer.audioCacheService;
            }
            // The boolean is boxed into the Object result that onPostExecute unboxes.
            return refreshList;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread; a cancelled task or an unchanged list leaves the rows as they
            // are.
            Boolean refreshListBool = (Boolean) result;
            if (!isCancelled() &&
                    refreshListBool &&
                    outer.recyclerView != null) {
                RecyclerView.Adapter adapter = outer.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
