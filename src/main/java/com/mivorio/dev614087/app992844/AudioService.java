/*
 * The play path goes from processPlayRequest or processUrlRequest to playTrack, which loads the
 * track into a PlayerStateMachine and sets Preparing. onPrepared then starts the track, and
 * onCompletion or onError chooses the next step. Every state change goes through setPlaybackState,
 * which drives the player, mirrors the state into the playlist's playerState and broadcasts it.
 * Playlists loaded by the managers are held in a static map shared by every instance, so a request
 * can name a playlist by id. Screens can call the same methods directly through the binder.
 */
package com.mivorio.dev614087.app992844;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a playlist in the background: asset files, remote files and live streams, one track after
 * the other by the playlist's order and repeat mode. The audio screens bind it, hand it their
 * playlist and start it with its actions; it tells them what it does by local broadcasts. While a
 * track plays it holds the audio focus, stays in the foreground with a notification, and pauses
 * when the headphones are unplugged.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The enum name is what STATE_CHANGED carries in its STATE extra.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum AudioFocus { NO_FOCUS, FOCUSED }

    private static final String PREFIX = "com.mivorio.dev614087.app992844.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    /** The download cache's index that the audio screens make current. */
    private static final String CACHE_FILE = "audio_cache.dat";
    /** How many times a remote track that fails is tried again. */
    private static final int MAX_RETRIES = 3;

    /**
     * The playlists the playlist managers have loaded, by id, so that a play request naming one
     * plays it without loading it again.
     */
    private static final Map<String, Playlist> loadedPlaylists = new HashMap<>();

    /** A playlist manager has loaded a fresh playlist from its file. */
    static synchronized void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylists.put(playlist.id, playlist);
    }

    /** A playlist manager has expanded a playlist: the expanded one replaces the copy held under its id. */
    static synchronized void onPlaylistExpanded(Playlist expanded) {
        loadedPlaylists.put(expanded.id, expanded);
    }

    private static synchronized Playlist getLoadedPlaylist(String id) {
        return loadedPlaylists.get(id);
    }

    /**
     * Only setPlaybackState writes this field, so the playlist's copy and the broadcasts stay in
     * step with it.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /** The player of the current track; null while stopped. */
    PlayerStateMachine playerControls;
    AudioFocusHelper focusListener;
    AudioFocus focusState = AudioFocus.NO_FOCUS;
    /** Times the current track has been tried again after failing; another track, or a screen's play, resets it. */
    public int retryCount;

    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    private String nowPlayingText = "";
    private String notificationText = "";
    /** Whether a play request that waits for its playlist to load plays it once loaded. */
    private boolean autoPlay;
    /**
     * The one play request waiting for its playlist to load; a later request that also waits
     * replaces it.
     */
    private Intent pendingPlayRequest;
    private AudioFocusRequest audioFocusRequest;
    /** Whether the position broadcasts and the headphones receiver are on, as they are while playing. */
    private boolean reporting;
    private final Handler handler = new Handler();

    /**
     * The runnable reposts itself every second until stopReporting removes it. It sends a position
     * only while Playing, so during Preparing it ticks without sending.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
            }
            handler.postDelayed(this, 1000);
        }
    };

    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unplugging pauses and also gives up the focus, as a user's pause does.
            processPauseRequest(true);
        }
    };

    /** Plays the waiting request once the playlist manager has loaded the playlist it names. */
    private final BroadcastReceiver playlistLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent request = pendingPlayRequest;
            // Any PLAYLIST_LOADED broadcast from the manager wakes this receiver. It acts only
            // once the requested id is in the loaded map, and stays registered until then.
            if (request != null && getLoadedPlaylist(request.getStringExtra(EXTRA_PLAYLIST_ID)) != null) {
                LocalBroadcastManager.getInstance(AudioService.this).unregisterReceiver(this);
                pendingPlayRequest = null;
                // setAutoPlay(false) lets a screen cancel the waiting play. The request is still
                // used up when the playlist arrives.
                if (autoPlay) {
                    processPlayRequest(request);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusListener = new AudioFocusHelper();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Called whether or not a request was waiting; LocalBroadcastManager ignores a receiver
        // that is not registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistLoadedReceiver);
        if (playbackState != PlaybackState.Stopped) {
            processStopRequest();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the actions, so nothing
        // happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            processPlayRequest(intent);
        } else if (getPauseAction().equals(action)) {
            processPauseRequest(true);
        } else if (getStopAction().equals(action)) {
            processStopRequest();
        } else if (getNextAction().equals(action)) {
            processSkipRequest();
        } else if (getPrevAction().equals(action)) {
            processRewindRequest();
        }
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getPrevAction() {
        return PREFIX + "audio.action.REWIND";
    }

    /** The player type the state broadcasts carry: 0 for the audio screens' player. */
    int getPlayerType() {
        return 0;
    }

    /** What follows a finished track: 0 the next one by the playlist's order and repeat mode, any other mode a stop. */
    int getCompletionMode() {
        return 0;
    }

    /**
     * Plays the track at TRACK_INDEX, or resumes it when it is the paused one; a track that plays
     * already goes on. A request naming another playlist by PLAYLIST_ID plays it when it has been
     * loaded; otherwise the request sends its PLAYLIST_LOAD_INTENT and waits for the playlist.
     */
    void processPlayRequest(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // The playlist is switched only when the id differs from the current one. A request
        // without an id plays from the current playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist loaded = getLoadedPlaylist(playlistId);
            if (loaded == null) {
                requestPlaylist(intent);
                return;
            }
            setPlaylist(loaded);
        }
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!playlist.isValidIndex(index)) {
            // A missing index arrives as -1 and is invalid, so playback falls back to the current
            // index. A current index below 0 falls back to 0: with no index given and current -1,
            // track 0 plays.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // While Preparing or Playing, the same track is left alone and only the index is updated;
        // resuming applies only when Paused.
        if (playbackState != PlaybackState.Stopped && AudioItem.same(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (playbackState == PlaybackState.Paused) {
                tryToGetAudioFocus();
                setPlaybackState(PlaybackState.Playing);
                showNotification();
                onPlaybackStarted();
            }
        } else {
            playTrack(index);
        }
    }

    private void requestPlaylist(Intent intent) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a load intent or a manager prefix the request is dropped, with no broadcast and
        // no state change.
        if (loadIntent == null || managerPrefix == null) {
            return;
        }
        if (intent.hasExtra(EXTRA_TITLE)) {
            // The title is stored without a broadcast; screens read it through getNowPlayingText
            // while the playlist loads.
            nowPlayingText = intent.getStringExtra(EXTRA_TITLE);
        }
        pendingPlayRequest = intent;
        autoPlay = true;
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistLoadedReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /** Plays the file or stream at the request's data URL, titled by its TITLE extra. */
    void processUrlRequest(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // The item is typed FILE, so an URL played this way can be served from the download
            // cache.
            AudioItem item = new AudioItem(url, intent.getStringExtra(EXTRA_TITLE), null, AudioItem.TrackType.FILE);
            // The URL serves as both the playlist's id and its name, so a later request naming
            // this URL as a playlist id matches this playlist.
            setPlaylist(new Playlist(url, url, Collections.singletonList(item)));
            playTrack(0);
        }
    }

    void processPlayIfPausedRequest(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            processPlayRequest(intent);
        }
    }

    /** Pauses a playing track; the user's pause also gives the audio focus back. */
    void processPauseRequest(boolean giveUpFocus) {
        if (playbackState == PlaybackState.Playing) {
            setPlaybackState(PlaybackState.Paused);
            // Passing true removes the notification along with the foreground state.
            stopForeground(true);
            onPlaybackPaused();
        }
        // Focus is given up even when nothing was playing, so a pause request always releases a
        // held focus.
        if (giveUpFocus) {
            giveUpAudioFocus();
        }
    }

    void processPauseIfPlayingRequest() {
        if (playbackState == PlaybackState.Playing) {
            processPauseRequest(true);
        }
    }

    void processStopRequest() {
        if (playerControls != null) {
            // The player is released and dropped before the state changes, so
            // setPlaybackState(Stopped) finds no player to drive.
            playerControls.release();
            playerControls = null;
        }
        setPlaybackState(PlaybackState.Stopped);
        giveUpAudioFocus();
        stopForeground(true);
        onPlaybackStopped();
        // stopSelf ends the service only once no screen is bound to it.
        stopSelf();
    }

    /** Plays the next track. */
    void processSkipRequest() {
        if (playlist != null) {
            playNext();
        }
    }

    /** Plays the previous track, or the first one again from its start. */
    void processRewindRequest() {
        if (playlist != null) {
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        }
    }

    /** Plays the track after the current one; after the last only ALL_TRACKS goes on, from the first. */
    private void playNext() {
        int index = playlist.getCurrentIndex();
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        // An index that advance left unchanged is taken as the end of the list. Under ALL_TRACKS
        // the track plays anyway, so a one-track list repeats instead of stopping.
        if (playlist.getCurrentIndex() != index || playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            playTrack(playlist.getCurrentIndex());
        } else {
            processStopRequest();
        }
    }

    private void playTrack(int index) {
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // retryCount survives a replay of the same track, which is what lets onError count
        // retries, and is reset for a different one.
        if (!AudioItem.same(item, currentItem)) {
            retryCount = 0;
        }
        currentItem = item;
        // A null item returns before the state changes, so an invalid index leaves the previous
        // player and state in place.
        if (currentItem == null) {
            return;
        }
        if (playerControls == null) {
            // One player is kept and reloaded for each track until a stop releases it.
            playerControls = new PlayerStateMachine(this);
        }
        nowPlayingText = getTrackTitle();
        onTitleChanged(nowPlayingText);
        tryToGetAudioFocus();
        boolean asset = currentItem.isAsset();
        // A remote track that the download cache holds plays from its downloaded file.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // Path choice: a downloaded file when the cache is registered and holds the item; an asset
        // under the playlist's folder, so that asset a.mp3 in folder music loads music/a.mp3;
        // otherwise the uri itself.
        String downloaded = !asset && cache != null && cache.isCached(currentItem.uri) ? cache.getFilePath(currentItem.uri) : null;
        // streaming is true only for an http or https uri with no downloaded copy.
        streaming = downloaded == null && currentItem.isRemote();
        try {
            playerControls.load(this, downloaded != null ? downloaded
                    : asset && playlist.folder != null ? playlist.folder + "/" + currentItem.uri : currentItem.uri, asset);
        } catch (IOException e) {
            e.printStackTrace();
            reportError();
            return;
        }
        // Preparing is set only after load returns, and onPrepared moves it on to Playing.
        setPlaybackState(PlaybackState.Preparing);
    }

    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        // Playing starts the prepared player inside setPlaybackState, before the notification and
        // the reporting start.
        setPlaybackState(PlaybackState.Playing);
        updateTrackInfo(getTrackTitle(), getDuration());
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
        onPlaybackStarted();
    }

    @Override
    public void onCompletion(MediaPlayer mediaplayer) {
        onPlaybackCompleted();
        if (getCompletionMode() != 0 || playlist == null) {
            processStopRequest();
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // ONE_TRACK replays the same index, and since the item is unchanged retryCount carries
            // on.
            playTrack(playlist.getCurrentIndex());
        } else {
            playNext();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
        // A remote track may fail on the network; it is tried again before the error is shown.
        if (playlist != null && currentItem != null && currentItem.isRemote() && retryCount < MAX_RETRIES) {
            retryCount++;
            playTrack(playlist.getCurrentIndex());
        } else {
            reportError();
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    /** Stops, then sends the error, so that the screens show it after they clear the title on the stop. */
    private void reportError() {
        String message = getString(R.string.audio_error_playing, getTrackTitle());
        processStopRequest();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    /** Puts the player in the state (Playing starts it, Paused pauses it) and broadcasts the state. */
    void setPlaybackState(PlaybackState state) {
        // Preparing and Stopped leave the player untouched, and Playing or Paused do nothing
        // without a player.
        if (playerControls != null) {
            if (state == PlaybackState.Playing) {
                playerControls.start();
            } else if (state == PlaybackState.Paused) {
                playerControls.pause();
            }
        }
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", getPlayerType()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Starts the position broadcasts and the headphones receiver. */
    protected void onPlaybackStarted() {
        // The flag keeps registering and unregistering paired: registering twice would leave a
        // receiver that is never removed, and unregistering one that is not registered throws.
        if (!reporting) {
            reporting = true;
            registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            handler.post(positionTicker);
        }
    }

    protected void onPlaybackPaused() {
        stopReporting();
    }

    protected void onPlaybackStopped() {
        stopReporting();
    }

    protected void onPlaybackCompleted() {
        stopReporting();
    }

    private void stopReporting() {
        if (reporting) {
            reporting = false;
            unregisterReceiver(noisyReceiver);
            handler.removeCallbacks(positionTicker);
        }
    }

    protected void onTitleChanged(String title) {
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", title));
    }

    /** A track is loaded; the screens read its text and duration from the getters. */
    protected void updateTrackInfo(String text, long duration) {
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** Shows the ongoing notification, which opens the playlist's screen, and keeps the service in the foreground. */
    void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true);
        // Without a className there is no content intent, so tapping the notification opens
        // nothing.
        if (playlist != null && playlist.className != null) {
            Intent screen = new Intent().setClassName(this, playlist.className).putExtra("fromNotification", true);
            // Request code 0 and flags 0 mean every notification shares one PendingIntent, which
            // keeps the extras it was first made with.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0));
        }
        // The same notification id is used every time, so a repeat call updates the shown
        // notification.
        startForeground(R.id.audio_playback_notification, builder.build());
    }

    /** The current track's title, or its file name when it has none. */
    String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri.substring(currentItem.uri.lastIndexOf('/') + 1) : currentItem.title;
    }

    void tryToGetAudioFocus() {
        // API 26 and up requests through an AudioFocusRequest, older versions through the music
        // stream. A refused request leaves NO_FOCUS, but playback still goes on.
        if (focusState != AudioFocus.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestFocus(getAudioFocusRequest()) : focusListener.requestFocus(AudioManager.STREAM_MUSIC))) {
            focusState = AudioFocus.FOCUSED;
        }
    }

    void giveUpAudioFocus() {
        // A failed abandon leaves FOCUSED, so a later call tries again.
        if (focusState == AudioFocus.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.abandonFocus(getAudioFocusRequest()) : focusListener.abandonFocus())) {
            focusState = AudioFocus.NO_FOCUS;
        }
    }

    /** Built once, so that requesting and abandoning the focus pass the same request. */
    AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Whether a track is loaded, so that its position and duration are known. */
    public boolean isPrepared() {
        // The player allowing SEEK_TO is taken as the sign that a track is loaded.
        return playerControls != null && playerControls.isAllowed(PlayerStateMachine.Action.SEEK_TO);
    }

    /** Whether the current track comes over the network, not from the app or the download cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The position in milliseconds, -1 when no track is loaded. */
    public int getPosition() {
        return playerControls != null ? playerControls.getPosition() : -1;
    }

    /** The duration in milliseconds, -1 when no track is loaded. */
    public int getDuration() {
        return playerControls != null ? playerControls.getDuration() : -1;
    }

    public void seekTo(int msec) {
        if (playerControls != null) {
            playerControls.seekTo(msec);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track that is loaded or was last, null before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only the reference is stored: nothing is loaded or played, and the old playlist's
     * playerState is left as it was.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Asks for the audio focus and gives it back; another app that takes it pauses the playback. */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Regaining the focus only records it; a track paused by a loss stays paused until a
            // play request.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = AudioFocus.FOCUSED;
            } else if (focusChange < 0) {
                // Every loss is negative: the focus is gone, so the pause does not give it back.
                focusState = AudioFocus.NO_FOCUS;
                processPauseRequest(false);
            }
        }
    }
}
