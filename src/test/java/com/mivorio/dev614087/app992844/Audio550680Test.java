/*
 * Drives the station player screen through Robolectric against a station the base class serves
 * from serve(). The station hands out an .m3u playlist and the app's own tone files. Its playlist
 * is expanded into the list, so that list holds three app tones, the station's tones and the
 * stream. The tests cover playback with the seek bar, persisted shuffle and repeat, track info,
 * setting a notification sound, sharing, downloading into the cache, refreshing and the toasts for
 * impossible actions. The m3u field is mutable so a test can change what the station serves next.
 */
package com.mivorio.dev614087.app992844;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The station player screen as a user drives it, with the station its track arrays name on 127.0.0.1:8000. */
@RunWith(RobolectricTestRunner.class)
public class Audio550680Test extends AudioScreenTestBase<Audio550680> {

    /**
     * It is volatile so that an entry appended on the test thread is seen by whatever thread calls
     * serve. The single entry becomes the one station tone in the list.
     */
    private volatile String m3u = "#EXTM3U\n#EXTINF:-1,Station tone A\n/files/tone_a.mp3\n";

    public Audio550680Test() {
        // The figures checked in the live-stream test: 3 listeners with 2 unique, a peak of 5,
        // room for 32, 128 kbit/s, and Tone B playing.
        super(Audio550680.class, "3,1,5,32,2,128,Tone B");
    }

    /** The station's .m3u playlist and its files (the app's own sounds). */
    @Override
    byte[] serve(String path) {
        // Any path other than the playlist is served as the asset named by its last segment. For
        // example, /files/tone_b.mp3 is read from audio/tone_b.mp3.
        return path.equals("/playlist.m3u") ? m3u.getBytes(StandardCharsets.UTF_8) : asset(path.substring(path.lastIndexOf('/') + 1));
    }

    private static byte[] asset(String name) {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("audio/" + name)) {
            return in.readAllBytes();
        } catch (Exception e) {
            // A file that cannot be read is served as an empty body instead of failing the
            // request.
            return new byte[0];
        }
    }

    /** Opens the screen and waits for its list: the saved playlist is missing, so the manager expands the arrays. */
    private void open() throws Exception {
        screen = launch(Audio550680.class, null);
        // Five rows means three app tones, the one station tone from the playlist and the stream,
        // so the expansion has finished.
        runUntil(() -> titles().size() == 5);
    }

    private Menu options() {
        // The menu is taken from the toolbar, where the screen's items and their checked states
        // live.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void homeOpensTheScreenWhichListsTheTracksOfItsArraysAndUpGoesBack() throws Exception {
        HomeActivity home = launch(HomeActivity.class, null);
        // Item 1 of the home list is this screen.
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(1);
        screen = launch(Audio550680.class, shadowOf(home).getNextStartedActivity());
        runUntil(() -> titles().size() == 5);
        assertEquals("Station player", screen.getSupportActionBar().getTitle());
        // The station's .m3u entry is expanded into the tracks it names.
        assertEquals(Arrays.asList("Tone C", "Tone A", "Tone B", "Station tone A", "Station stream"), titles());
        assertEquals("A 659 Hz tone, played from the app", rowText(0, R.id.row_description));
        // Before anything is tapped no track is current.
        assertEquals("No track", text(R.id.track_title));

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedTrackPlaysInTheServiceAndTheControlsFollowItsBroadcasts() throws Exception {
        open();
        AudioService service = service(AudioService.class).get();
        row(1).performClick();
        runUntil(service::isPlaying);
        assertEquals("Tone A", service.getCurrentItem().title);
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals("Playing", rowText(1, R.id.row_state));
        // Advancing the main looper one second lets the screen's periodic update move the seek bar
        // and the elapsed time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The tone is 3000 ms long, which the total time shows as 0:03.
        assertEquals(3000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));

        screen.findViewById(R.id.pause).performClick();
        runUntil(service::isPaused);
        assertEquals("Paused", rowText(1, R.id.row_state));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Play resumes the same item instead of restarting the list, so the position stays past
        // the first second.
        screen.findViewById(R.id.play).performClick();
        runUntil(service::isPlaying);
        // It goes on from where it paused.
        assertEquals("Tone A", service.getCurrentItem().title);
        assertTrue(service.getPosition() >= 1000);
    }

    @Test
    public void shuffleAndRepeatChangeFromTheButtonsAndTheMenuAndPersist() throws Exception {
        open();
        // The first tap on each indicator turns shuffle on and repeats the current track. The menu
        // item then widens repeat to all tracks.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        options().performIdentifierAction(R.id.repeat_mode_all, 0);
        AudioService service = service(AudioService.class).get();
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylistOrder());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A fresh screen must show the modes that were chosen before, which proves they were
        // saved. The idle lets its menu be built and checked.
        screen = launch(Audio550680.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
        options().performIdentifierAction(R.id.shuffle_mode_off, 0);
        // Turning shuffle off writes SEQUENTIAL under PLAYLIST_MODE in the screen's preferences
        // file.
        assertEquals("SEQUENTIAL", app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // The host's part: the tags of the file, for the asset descriptor the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The tags are keyed by the asset's offset, exactly as in the list screen's test.
        AssetFileDescriptor track = app.getAssets().openFd("audio/tone_c.mp3");
        DataSource source = DataSource.toDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength());
        track.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open();
        contextMenu(0, R.string.audio_context_menu_track_info);
        runUntil(() -> infoText(R.id.artist_text) != null);
        assertEquals("Tone C", infoText(R.id.title_text).getText().toString());
        assertEquals("Mivorio", infoText(R.id.artist_text).getText().toString());
        assertEquals("Placeholder Tones", infoText(R.id.album_text).getText().toString());
        assertEquals("2024", infoText(R.id.year_text).getText().toString());
        // For a file the station figures are hidden, and for the stream the file tags are hidden.
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
        assertEquals("A 659 Hz tone, played from the app", infoText(R.id.description_text).getText().toString());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheFiguresOfTheStation() throws Exception {
        open();
        contextMenu(4, R.string.audio_context_menu_track_info);
        runUntil(() -> infoText(R.id.shoutcast_text) != null);
        String n = System.getProperty("line.separator");
        assertEquals("Station stream" + n + n + "Tone B", infoText(R.id.title_text).getText().toString());
        assertEquals("The station is on the air" + n + "Listeners: 3 (2 unique)" + n + "Most listeners: 5" + n
                + "Room for: 32 listeners" + n + "Bitrate: 128 kbit/s", infoText(R.id.shoutcast_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.artist_text).getVisibility());
    }

    @Test
    public void setAsNotificationSoundCopiesTheTrackAndMakesItTheDefault() throws Exception {
        // The settings write and the copy to external storage both need these permissions and
        // mounted storage, or the action does nothing to wait for.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        // The copy and the settings write happen off the click, so the test polls for the setting
        // to appear.
        runUntil(() -> Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND) != null);

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
            // The default notification sound must resolve to a full copy of the tapped row's tone.
            assertArrayEquals(asset("tone_a.mp3"), copy.readAllBytes());
        }
        try (Cursor copy = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null)) {
            assertTrue(copy.moveToFirst());
            // The copy is indexed in the media store under a Notifications folder and flagged as a
            // notification sound.
            assertTrue(copy.getString(0).contains("/Notifications/tone_a"));
            assertEquals(1, copy.getInt(1));
        }
    }

    @Test
    public void shareSendsWhatIsListenedTo() throws Exception {
        open();
        contextMenu(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // For a station track the shared text carries the track's remote URL.
        assertEquals("Listening to Tone B http://127.0.0.1:8000/files/tone_b.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
        // Nothing plays and no track is current: the app itself is named.
        options().performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Mivorio on my phone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadFromTheRowMenuFetchesTheRemoteTrackIntoTheCache() throws Exception {
        open();
        String url = "http://127.0.0.1:8000/files/tone_b.mp3";
        contextMenu(2, R.string.audio_context_menu_download);
        AudioCacheService cache = service(AudioCacheService.class).get();
        runUntil(() -> cache.isFileCached(url));
        assertArrayEquals(asset("tone_b.mp3"), Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        List<String> entries = contextMenu(2, R.string.audio_context_menu_play_downloaded);
        // After a download the row's menu gains two entries beyond the usual five, and picking the
        // first one plays the file.
        assertEquals(Arrays.asList("Play downloaded file", "Delete downloaded file"), entries.subList(5, entries.size()));
        // The downloaded track plays from its file in the cache, not from the station.
        AudioService service = service(AudioService.class).get();
        runUntil(service::isPlaying);
        assertEquals(url, service.getCurrentItem().uri);
        // The current item keeps the remote URL but is played from the cached file, so the service
        // is not streaming.
        assertFalse(service.isStreaming());
        // An asset is not downloadable.
        assertEquals(5, contextMenu(1, 0).size());
    }

    @Test
    public void refreshExpandsTheStationPlaylistAgain() throws Exception {
        open();
        // A second station entry is appended, so the refreshed list must grow to six rows, with
        // the new tone before the stream.
        m3u += "#EXTINF:-1,Station tone C\n/files/tone_c.mp3\n";
        options().performIdentifierAction(R.id.refresh, 0);
        // The refresh item shows its action view while the playlist is fetched and collapses it
        // once the list is replaced.
        assertTrue(options().findItem(R.id.refresh).isActionViewExpanded());
        runUntil(() -> titles().size() == 6);
        assertEquals(Arrays.asList("Tone C", "Tone A", "Tone B", "Station tone A", "Station tone C", "Station stream"), titles());
        assertFalse(options().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void withoutAPlaylistAndForALiveStreamTheScreenSaysWhatItCannotDo() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = launch(Audio550680.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Next is tapped before the test waits for the list, and the screen answers with a toast.
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());

        runUntil(() -> titles().size() == 5);
        contextMenu(4, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be the ringtone", ShadowToast.getTextOfLatestToast());
        // Refusing the stream as a ringtone starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
