/*
 * Soundboard flavour of the audio service: it keeps the base playback machinery but leaves every
 * playback and track-info hook empty. onStartCommand maps action strings onto the base class's
 * process methods, and processPlayRequest rewinds a sound already playing before the base class
 * loads the next one. Audio focus is asked for as transient gain that may duck, through a cached
 * AudioFocusRequest on API 26 and up or the music stream below it, with focusState tracking the
 * result. A receiver registered in onCreate and removed in onDestroy turns an audio-becoming-noisy
 * broadcast into a pause. onPrepared marks playback as playing and shows the notification.
 */
package com.mivorio.dev614087.app992844;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Built once by getAudioFocusRequest and reused, so requesting and abandoning focus pass the
     * same object.
     */
    protected AudioFocusRequest focusRequest = null;

    // The following hooks are intentionally empty for the soundboard
    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onTitleChanged(String title) {
    }

    @Override
    protected final void updateTrackInfo(String text, long duration) {
    }

    @Override
    final void processPlayRequest(Intent intent) {
        // The rewind only happens while playing and when the player state machine allows SEEK_TO;
        // otherwise the base request runs unchanged.
        if (playbackState == PlaybackState.Playing) {
            if (playerControls != null && playerControls.isAllowed(PlayerStateMachine.Action.SEEK_TO)) {
                // Rewind the current sound before playing the new one
                playerControls.seekTo(0);
            }
        }

        // Continue with base sound loading
        super.processPlayRequest(intent);
    }

    @Override
    final void giveUpAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusState drops to NO_FOCUS only when the abandon call reports success, so a failed
            // abandon leaves it FOCUSED.
            if (this.focusState == AudioFocus.FOCUSED && focusListener != null && focusListener.abandonFocus(getAudioFocusRequest())) {
                this.focusState = AudioFocus.NO_FOCUS;
            }
        } else {
            if (this.focusState == AudioFocus.FOCUSED && focusListener != null && focusListener.abandonFocus()) {
                this.focusState = AudioFocus.NO_FOCUS;
            }
        }
    }

    @Override
    final int getPlayerType() {
        return 1;
    }

    @Override
    final int getCompletionMode() {
        return 2;
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            // The builder asks the system to pause this player rather than duck it, and to accept
            // focus granted later. focusListener is captured at first build, so later changes to
            // that field do not reach the cached request.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    @Override
    public final String getPlayAction() {
        // These action strings are the ones onStartCommand compares against; the next and previous
        // getters map to SKIP and REWIND.
        return "com.mivorio.dev614087.app992844.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev614087.app992844.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev614087.app992844.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.mivorio.dev614087.app992844.soundboard.action.SKIP";
    }

    @Override
    public final String getPrevAction() {
        return "com.mivorio.dev614087.app992844.soundboard.action.REWIND";
    }

    @Override
    final void tryToGetAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is requested only when not already held and a listener exists; focusState
            // turns FOCUSED only on a granted request.
            if (this.focusState != AudioFocus.FOCUSED && focusListener != null && focusListener.requestFocus(getAudioFocusRequest())) {
                this.focusState = AudioFocus.FOCUSED;
            }
        } else {
            if (this.focusState != AudioFocus.FOCUSED && focusListener != null && focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
                this.focusState = AudioFocus.FOCUSED;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and any unmatched action do nothing. START_NOT_STICKY tells the system not
        // to recreate the service after killing it unless start intents are pending.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app992844.soundboard.action.PLAY".equals(action)) {
                processPlayRequest(intent);
            } else if ("com.mivorio.dev614087.app992844.soundboard.action.PAUSE".equals(action)) {
                processPauseRequest(true);
            } else if ("com.mivorio.dev614087.app992844.soundboard.action.SKIP".equals(action)) {
                processSkipRequest();
            } else if ("com.mivorio.dev614087.app992844.soundboard.action.STOP".equals(action)) {
                processStopRequest();
            } else if ("com.mivorio.dev614087.app992844.soundboard.action.REWIND".equals(action)) {
                processRewindRequest();
            } else if ("com.mivorio.dev614087.app992844.soundboard.action.URL".equals(action)) {
                processUrlRequest(intent);
            } else if ("com.mivorio.dev614087.app992844.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                processPauseIfPlayingRequest();
            } else if ("com.mivorio.dev614087.app992844.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                processPlayIfPausedRequest(intent);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The pause intent goes straight into onStartCommand, so it is handled synchronously
            // on this call rather than queued through startService.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent("com.mivorio.dev614087.app992844.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev614087.app992844.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context, and onDestroy unregisters from that same
            // context; swallowing the exceptions keeps a failed register or unregister from
            // breaking the service lifecycle.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        catch (Exception ignored) {
            // Ignored
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        }
        catch (Exception ignored) {
            // Ignored
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        // The notification text is the track title followed by the playing string in parentheses,
        // set before the notification is shown.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }
}
