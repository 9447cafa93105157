/*
 * Tests the playlist managers' LOAD, EXPAND and SAVE commands and how Playlist expands and
 * navigates. run starts a manager as Android would and records the broadcasts it sends under its
 * prefix until the expected one, or an error, arrives. The tests check the actions in order, the
 * status extras, the saved file and the manager's static current playlist. Remote expansion is
 * tested against a local HttpServer on a free port, and navigation against a three-track playlist.
 */
package com.mivorio.dev614087.app992844;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist managers' LOAD, EXPAND and SAVE, the playlist file and the expansion of remote playlists. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys share one prefix for every manager, while each manager has its own action prefix.
     */
    private static final String EXTRA = "com.mivorio.dev614087.app992844.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the manager as Android does and collects its broadcasts until it sends one ending in `last` or an error. */
    private List<Intent> run(Class<? extends IntentService> manager, String prefix, Intent intent, String last)
            throws InterruptedException {
        final List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                received.add(broadcast);
            }
        };
        IntentFilter filter = new IntentFilter();
        // Listens for every broadcast a manager sends, so any unexpected one also shows up in the
        // result.
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The start runs the manager's work; the loop below waits for the broadcasts that work
        // sends.
        Robolectric.buildService(manager, intent).create().startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the latest broadcast is checked against last.
            String action = received.isEmpty() ? "" : received.get(received.size() - 1).getAction();
            // Actions end in "broadcast." plus the name, so waiting for PLAYLIST_LOADED is not
            // ended by PLAYLIST_NOT_LOADED and would run out the ten seconds. The loop ends on
            // timeout without failing, leaving it to the caller's asserts.
            if (action.endsWith(last) || action.endsWith(".ERROR")) {
                break;
            }
        }
        // Unregistered so that later runs in the same test do not append to this list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return received;
    }

    private static List<String> actions(List<Intent> broadcasts) {
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Keeps only the text after the last dot, e.g. prefix plus "broadcast.PLAYLIST_SAVED"
            // gives "PLAYLIST_SAVED".
            actions.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getItem(i).uri);
        }
        return uris;
    }

    @Test
    public void expandSavesThePlaylistAndLoadReadsItBack() throws Exception {
        String prefix = Audio550680_PlaylistManager.getActionPrefix();
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.name = "Audio550680/playlist_9";
        // The repeat mode is set on the seed to show that it survives the save and the later load.
        seed.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // EXPAND works on the manager's static current playlist, so it is seeded first.
        Audio550680_PlaylistManager.setCurrentPlaylist(seed.build());
        Intent expand = new Intent(prefix + "action.EXPAND", null, app, Audio550680_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio550406_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio550406_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio550406_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio550406_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio550680_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        List<Intent> expanded = run(Audio550680_PlaylistManager.class, prefix, expand, "PLAYLIST_SAVED");
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(expanded));
        // The id reported by the broadcast is the name given to the seed.
        assertEquals("Audio550680/playlist_9", expanded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, Audio550680_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath("Audio550680_playlist.json").exists());
        List<String> tracks = Arrays.asList(app.getResources().getStringArray(R.array.Audio550406_track_files));
        // After expansion the tracks are exactly the resource file array, in the same order.
        assertEquals(tracks, uris(Audio550680_PlaylistManager.getCurrentPlaylist()));

        // Cleared so that LOAD has to read the file back rather than reuse the playlist in memory.
        Audio550680_PlaylistManager.setCurrentPlaylist(null);
        List<Intent> loaded = run(Audio550680_PlaylistManager.class, prefix,
                Audio550680_PlaylistManager.createLoadIntent(app, "Audio550680_playlist.json"), "PLAYLIST_LOADED");
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions(loaded));
        // A file that has just been loaded reads as FRESH, where after the save it read as SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio550680_PlaylistManager.readStatus(app));
        Playlist playlist = Audio550680_PlaylistManager.getCurrentPlaylist();
        assertEquals(tracks, uris(playlist));
        assertEquals("Audio550680/playlist_9", playlist.id);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals("Tone B", playlist.getItem(1).title);
        assertTrue(playlist.getItem(1).isAsset());
        // Items 2 and 3 take their flags from the resource types array, so that array needs at
        // least four entries.
        assertTrue(playlist.getItem(2).isCacheable());
        assertTrue(playlist.getItem(3).trackType.isLiveStream());
    }

    @Test
    public void loadReportsAMissingAndAStaleFileAsNotLoaded() throws Exception {
        String prefix = Audio550669_PlaylistManager.getActionPrefix();
        String file = "Audio550669_playlist.json";
        Intent load = Audio550669_PlaylistManager.createLoadIntent(app, file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);

        List<Intent> missing = run(Audio550669_PlaylistManager.class, prefix, load, "PLAYLIST_NOT_LOADED");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions(missing));
        // With no file yet, the status extra is NOT_FOUND.
        assertEquals("NOT_FOUND", missing.get(0).getStringExtra(EXTRA + "STATUS"));

        Playlist playlist = new Playlist.PlaylistExpander("Audio550669/playlist", "Playlist")
                .addTracks(new String[]{"audio/tone_a.mp3"}, new String[]{"Tone A"}, new String[]{""}, new String[]{"asset"})
                .build();
        new Playlist.PlaylistLoader(playlist).save(app, file);
        File saved = app.getFileStreamPath(file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Moves the saved timestamp back 25 hours, one hour past the maximum age, so the next load
        // reports STALE.
        Files.write(saved.toPath(), json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L)
                .toString().getBytes(StandardCharsets.UTF_8));

        List<Intent> stale = run(Audio550669_PlaylistManager.class, prefix, load, "PLAYLIST_NOT_LOADED");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions(stale));
        assertEquals("STALE", stale.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Audio550669_PlaylistManager.readStatus(app));

        // A file that is not a playlist fails the loader without an exception.
        Files.write(saved.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        List<Intent> broken = run(Audio550669_PlaylistManager.class, prefix, load, "PLAYLIST_NOT_LOADED");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions(broken));
        assertEquals("ERROR_LOADING", broken.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio550669_PlaylistManager.readStatus(app));
    }

    @Test
    public void theAudioServicePlaysTheExpandedPlaylist() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String prefix = Audio550406_PlaylistManager.getActionPrefix();
        Playlist seed = new Playlist.PlaylistExpander("Audio550406/playlist_3", "Playlist").addTracks(
                new String[]{"audio/tone_a.mp3"}, new String[]{"Tone A"}, new String[]{""}, new String[]{"asset"}).build();
        // The seed is registered with both the service and the manager, so the expansion replaces
        // the same playlist that the PLAY request names.
        AudioService.onPlaylistLoaded(seed);
        Audio550406_PlaylistManager.setCurrentPlaylist(seed);
        Intent expand = new Intent(prefix + "action.EXPAND", null, app, Audio550406_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio550406_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio550406_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio550406_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio550406_track_types);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), actions(run(Audio550406_PlaylistManager.class, prefix, expand, "PLAYLIST_EXPANDED")));

        Intent play = new Intent("com.mivorio.dev614087.app992844.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.mivorio.dev614087.app992844.extra.TRACK_INDEX", 1)
                .putExtra("com.mivorio.dev614087.app992844.extra.PLAYLIST_ID", seed.id);
        // Index 1 resolves in the expanded four-track playlist under the seed's id; the seed
        // itself has only one track.
        AudioService service = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals(4, service.getPlaylist().size());
        // Called directly because the controller is never destroyed in this test.
        service.onDestroy();
    }

    @Test
    public void expandingPutsTheTracksOfARemotePlaylistInItsPlace() throws Exception {
        assertTrue(Playlist.isExpandable(app, R.array.Audio550680_track_types, R.array.Audio550680_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio550673_track_types, R.array.Audio550673_track_files));

        // Port 0 takes a free port; base is built from the address actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final String base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
        server.createContext("/playlist.m3u", exchange -> {
            // An EXTINF entry with a relative path, a blank line, and an absolute entry with no
            // EXTINF.
            byte[] body = ("#EXTM3U\n#EXTINF:2,Tone B\nfiles/tone_b.mp3\n\n" + base + "files/tone_c.mp3\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // build fetches the remote playlist while it runs, so the server has to be up before
            // this call.
            Playlist playlist = new Playlist.PlaylistExpander("id", "name").addTracks(
                    new String[]{"audio/tone_a.mp3", base + "playlist.m3u", base + "stream"},
                    new String[]{"Tone A", "Station playlist", "Station stream"},
                    new String[]{"", "From the station", ""},
                    new String[]{"asset", "playlist", "stream"}).build();
            // The relative entry is resolved against base, the playlist item is replaced by its
            // two tracks in place, and the stream entry passes through unchanged.
            assertEquals(Arrays.asList("audio/tone_a.mp3", base + "files/tone_b.mp3", base + "files/tone_c.mp3", base + "stream"),
                    uris(playlist));
            assertEquals("Tone B", playlist.getItem(1).title);
            // Without EXTINF, the title falls back to the file name, and the description is
            // inherited from the playlist entry.
            assertEquals("tone_c.mp3", playlist.getItem(2).title);
            assertEquals("From the station", playlist.getItem(2).description);
            assertTrue(playlist.getItem(2).isCacheable());

            // The server answers 404 for missing.m3u, which has no context, and build then returns
            // null instead of a playlist.
            assertNull(new Playlist.PlaylistExpander("id", "name").addTracks(new String[]{base + "missing.m3u"},
                    new String[]{""}, new String[]{""}, new String[]{"playlist"}).build());
        } finally {
            // Stopped even when an assertion fails, so the port is not left bound.
            server.stop(0);
        }
    }

    @Test
    public void navigationFollowsThePlayOrderAndTheRepeatMode() {
        Playlist playlist = new Playlist.PlaylistExpander("id", "name").addTracks(new String[]{"a", "b", "c"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();
        playlist.setCurrentIndex(2);
        // At the last index with the default repeat mode, a manual advance stays on 2; with
        // ALL_TRACKS it wraps to 0, and previous from 0 wraps back to 2.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.shuffle();
        List<Integer> visited = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            visited.add(playlist.getCurrentIndex());
        }
        // Three advances in shuffle order visit all three tracks, each one once.
        assertEquals(3, visited.stream().distinct().count());
        playlist.previous();
        // previous steps back in the shuffled order, to the second track visited, and not to the
        // next lower index.
        assertEquals(visited.get(1), Integer.valueOf(playlist.getCurrentIndex()));
        assertTrue(playlist.hasSameOrder(playlist));
    }
}
