/*
 * Drives AudioService and SoundboardService directly under Robolectric. setUp makes every track
 * last 1000 ms and registers a local receiver that appends each broadcast's state or error text to
 * reports, which the tests compare in order. Tests build a two-track asset playlist with
 * playlist() and start commands through play or a ServiceController. playFor advances the main
 * looper's clock, so track ends, pauses and retries happen at chosen virtual times.
 * notificationText reads the service's last foreground notification.
 */
package com.mivorio.dev614087.app992844;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService plays a playlist, reports what it does, and SoundboardService plays sounds by its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.mivorio.dev614087.app992844.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The STATE of each STATE_CHANGED broadcast, and the message of each ERROR broadcast. */
    private final List<String> reports = new ArrayList<>();

    @Before
    public void setUp() {
        // The host's part: every track lasts one second and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // Intents with no category match either way; adding the default category also lets
        // broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(P + "extra.STATE");
                // A STATE_CHANGED broadcast adds its state. Otherwise the error message is added,
                // which is null if the broadcast has neither.
                reports.add(state != null ? state : intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    /**
     * The id and the name are both id. The four parallel arrays give the files, titles,
     * descriptions (two nulls here) and track types.
     */
    private static Playlist playlist(String id) {
        return new Playlist.PlaylistExpander(id, id).addTracks(new String[]{"audio/tone_a.mp3", "audio/tone_b.mp3"},
                new String[]{"Tone A", "Tone B"}, new String[2], new String[]{"asset", "asset"}).build();
    }

    private static void play(Service service, String action, int index) {
        // Uses start id 2 for every call. The idle afterwards runs the player callbacks that the
        // command posted to the main looper.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void playFor(int milliseconds) {
        // Advances the looper clock, so ShadowMediaPlayer's completion at 1000 ms fires inside the
        // window, e.g. playFor(1000) ends a track that has just started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    private static String notificationText(Service service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Throws if the service never showed a foreground notification.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void playRequestPlaysTheTracksInTurnAndStopsAfterTheLast() {
        Playlist playlist = playlist("AudioServiceTest/two");
        // Handed to AudioService before the start, so the PLAY intent's PLAYLIST_ID can name it.
        AudioService.onPlaylistLoaded(playlist);
        Intent intent = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 0).putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        AudioService service = Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Preparing", "Playing"), reports);
        assertEquals("Tone A", service.getCurrentItem().title);
        assertEquals("Tone A (Playing)", notificationText(service));

        // When Tone A ends at 1000 ms the service moves to index 1, preparing and playing Tone B;
        // this adds a second Preparing, Playing pair.
        playFor(1000);
        assertEquals("Tone B", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), reports);

        // Tone B is the last track, and with the default repeat mode its end stops playback: a
        // single Stopped, position -1 and the foreground dropped.
        playFor(1000);
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Stopped"), reports);
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void atTheEndRepeatOneReplaysTheTrackAndRepeatAllStartsOver() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist("AudioServiceTest/repeat"));
        // Index 1 is the last track, so with ONE_TRACK its end replays Tone B; after the switch to
        // ALL_TRACKS, the next end wraps round to Tone A.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(service, service.getPlayAction(), 1);
        playFor(1000);
        assertEquals("Tone B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playFor(1000);
        assertEquals("Tone A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseKeepsThePositionAndPlayResumesFromIt() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist("AudioServiceTest/pause"));
        play(service, service.getPlayAction(), 0);
        playFor(400);
        play(service, service.getPauseAction(), 0);
        // The 1000 ms of looper time after the pause leave the position at 400, and the pause also
        // ends the foreground state.
        playFor(1000);
        assertEquals(400, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());

        play(service, service.getPlayAction(), 0);
        // Resuming adds only Playing, with no new Preparing, so the player is reused from where it
        // paused.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), reports);
        assertEquals(400, service.getPosition());

        // Unplugged headphones pause it as well.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // ACTION_AUDIO_BECOMING_NOISY goes through the global broadcast path, not the local one;
        // idle delivers it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());
    }

    @Test
    public void playRequestForAnUnloadedPlaylistLoadsItFirst() throws Exception {
        // The playlist is saved to file only. The PLAY intent carries the manager's prefix and a
        // PendingIntent to load the file, so the service stays stopped until the load runs.
        Playlist playlist = playlist("Audio550406/playlist_7");
        new Playlist.PlaylistLoader(playlist).save(app, "Audio550406_playlist.json");
        Intent load = Audio550406_PlaylistManager.createLoadIntent(app, "Audio550406_playlist.json");
        Intent intent = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio550406_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        AudioService service = Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1).get();
        assertTrue(service.isStopped());

        // The load request that the service fired is taken from the started-service queue and run
        // on the manager by hand.
        Intent sent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(Audio550406_PlaylistManager.class, sent).create().startCommand(0, 1);
        // Polls the looper for up to ten seconds until the loaded playlist starts playing.
        for (long end = System.currentTimeMillis() + 10000; !service.isPlaying() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals(playlist.id, service.getPlaylist().id);
    }

    @Test
    public void aTrackThatFailsStopsWithAnErrorARemoteOneAfterThreeRetries() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(new Playlist.PlaylistExpander("missing", "missing").addTracks(new String[]{"audio/missing.mp3"},
                new String[]{""}, new String[]{""}, new String[]{"asset"}).build());
        play(service, service.getPlayAction(), 0);
        // A missing asset reports Stopped and then an error naming the file, with no Preparing
        // before it.
        assertEquals(Arrays.asList("Stopped", "Unable to play missing.mp3"), reports);

        // A remote track whose player fails half a second in.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            // Each prepared source fails 500 ms after starting.
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        reports.clear();
        service.processUrlRequest(new Intent().setData(Uri.parse("http://localhost/stream")));
        playFor(5000);
        assertEquals(3, service.retryCount);
        // The first attempt and three retries give four Preparing, Playing pairs. Each one fails
        // at 500 ms, which fits in the 5000 ms window, and the error then names the last segment
        // of the path.
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing",
                "Preparing", "Playing", "Stopped", "Unable to play stream"), reports);
    }

    @Test
    public void soundboardPlayRewindsAPlayingSoundAndStopsAtItsEnd() {
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(playlist("AudioServiceTest/sounds"));
        // The soundboard is driven by its own action name built on the package prefix.
        play(service, P + "soundboard.action.PLAY", 0);
        assertTrue(service.isPlaying());
        assertEquals("Tone A (Playing)", notificationText(service));

        playFor(600);
        // A second PLAY of the same index 600 ms in rewinds to 0 instead of preparing again, which
        // is why reports keep a single Preparing, Playing.
        play(service, P + "soundboard.action.PLAY", 0);
        assertEquals(0, service.getPosition());
        playFor(1000);
        // The rewound track still ends 1000 ms later, giving one Stopped, and the current item
        // stays Tone A.
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), reports);
        assertEquals("Tone A", service.getCurrentItem().title);
    }
}
