/*
 * Wraps one MediaPlayer and mirrors its lifecycle in a private state field. load resets to IDLE
 * and then moves to PREPARING. The player's prepared, completion and error events update the state
 * before the service hears of them. Each control call first asks isAllowed and silently does
 * nothing when the state forbids it.
 */
package com.mivorio.dev614087.app992844;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;

/**
 * The MediaPlayer of an AudioService with the state it is in, which MediaPlayer does not tell:
 * each call is made only in a state that allows it, since any other call is an error. The
 * player's events reach the service after the state has followed them.
 */
public class PlayerStateMachine implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The calls that only some states allow. SEEK_TO also stands for reading position and duration. */
    public enum Action { START, PAUSE, SEEK_TO }

    /**
     * IDLE covers a new, reset, failed or released player. No stopped state is needed because the
     * private player is never stopped here.
     */
    private enum State { IDLE, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED }

    private final MediaPlayer player = new MediaPlayer();
    private final AudioService service;
    private State state = State.IDLE;

    PlayerStateMachine(AudioService service) {
        this.service = service;
        // Keeps the CPU awake while a track plays with the screen off.
        player.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    public boolean isAllowed(Action action) {
        switch (action) {
            case START:
                return state == State.PREPARED || state == State.PAUSED || state == State.COMPLETED;
            case PAUSE:
                return state == State.STARTED;
            default:
                // SEEK_TO, and with it position and duration, is allowed in PREPARED, STARTED,
                // PAUSED and COMPLETED.
                return state != State.IDLE && state != State.PREPARING;
        }
    }

    /** Loads an asset file, or a file or stream by its path or URL, and starts preparing it. */
    void load(Context context, String path, boolean asset) throws IOException {
        player.reset();
        // reset() returns the player to idle from any state, including error, so the mirror
        // follows it.
        state = State.IDLE;
        if (asset) {
            // The player keeps its own copy of the descriptor, so it is closed at once.
            AssetFileDescriptor descriptor = context.getAssets().openFd(path);
            try {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                descriptor.close();
            }
        } else {
            player.setDataSource(path);
        }
        player.prepareAsync();
        // Set only after prepareAsync returns. If setDataSource throws, the state stays IDLE and
        // the exception reaches the caller.
        state = State.PREPARING;
    }

    void start() {
        if (isAllowed(Action.START)) {
            player.start();
            // A refused call changes nothing: start() while PREPARING is a no-op rather than a
            // player error.
            state = State.STARTED;
        }
    }

    void pause() {
        if (isAllowed(Action.PAUSE)) {
            player.pause();
            state = State.PAUSED;
        }
    }

    public void seekTo(int msec) {
        if (isAllowed(Action.SEEK_TO)) {
            player.seekTo(msec);
        }
    }

    /** The position in milliseconds, -1 when no track is prepared. */
    int getPosition() {
        return isAllowed(Action.SEEK_TO) ? player.getCurrentPosition() : -1;
    }

    /** The duration in milliseconds, -1 when no track is prepared. */
    int getDuration() {
        return isAllowed(Action.SEEK_TO) ? player.getDuration() : -1;
    }

    void release() {
        player.release();
        // IDLE makes isAllowed refuse every action on the released player.
        state = State.IDLE;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        state = State.PREPARED;
        // The state changes before the service hears the event, so the service may call start()
        // from its own onPrepared.
        service.onPrepared(mediaPlayer);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        state = State.COMPLETED;
        service.onCompletion(mediaPlayer);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // A player in error takes nothing but a reset, which the next load does.
        state = State.IDLE;
        // The service's answer goes back to MediaPlayer. False makes MediaPlayer go on to call
        // onCompletion, which then sets COMPLETED.
        return service.onError(mediaPlayer, what, extra);
    }
}
