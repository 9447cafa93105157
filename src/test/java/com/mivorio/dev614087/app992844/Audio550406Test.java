/*
 * Robolectric tests that drive the sound player screen the way a user would. They open it from
 * home and go back up, tap a track and wait for the audio service to play it, and open the
 * track-info dialog for an asset and for the live stream. The base class launches screens, finds
 * rows and dialog views, and polls with runUntil until asynchronous work such as playback or
 * metadata reads finishes. Metadata for the asset comes from a shadow retriever that the test
 * fills with tags.
 */
package com.mivorio.dev614087.app992844;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The sound player screen as a user drives it: its list, playback and the track info of its helper classes. */
@RunWith(RobolectricTestRunner.class)
public class Audio550406Test extends AudioScreenTestBase<Audio550406> {

    public Audio550406Test() {
        // The live-stream test expects these figures and the song title to appear in the station
        // info.
        super(Audio550406.class, "3,1,5,32,2,128,Tone B");
    }

    @Test
    public void homeOpensTheScreenWhichListsTheTracksOfItsArraysAndUpGoesBack() throws Exception {
        HomeActivity home = launch(HomeActivity.class, null);
        // The third entry of the home list opens the sound player.
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(2);
        screen = launch(Audio550406.class, shadowOf(home).getNextStartedActivity());
        // Runs the posted main-thread work, such as filling the list, before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sound player", screen.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C", "Station stream"), titles());
        assertEquals("A 523 Hz tone, played from the app", rowText(1, R.id.row_description));
        assertEquals("No track", text(R.id.track_title));

        // The home menu item is handled and goes back by starting HomeActivity.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedTrackPlaysInTheServiceAndTheScreenShowsIt() throws Exception {
        screen = launch(Audio550406.class, null);
        AudioService service = service(AudioService.class).get();
        // Row 1 is "Tone B", so the service should be playing that track.
        row(1).performClick();
        runUntil(service::isPlaying);
        assertEquals("Tone B", service.getCurrentItem().title);
        runUntil(() -> text(R.id.track_title).equals("Tone B"));
        assertEquals("Playing", rowText(1, R.id.row_state));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // The host's part: the tags of the file, for the asset descriptor the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor track = app.getAssets().openFd("audio/tone_a.mp3");
        DataSource source = DataSource.toDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength());
        // Only the offset is needed for the key, so the descriptor can be closed before the screen
        // runs.
        track.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        screen = launch(Audio550406.class, null);
        // Opens row 0's context menu, which is Tone A, and picks its track-info entry.
        contextMenu(0, R.string.audio_context_menu_track_info);
        runUntil(() -> infoText(R.id.artist_text) != null);
        assertEquals("Tone A", infoText(R.id.title_text).getText().toString());
        assertEquals("Mivorio", infoText(R.id.artist_text).getText().toString());
        assertEquals("Placeholder Tones", infoText(R.id.album_text).getText().toString());
        assertEquals("2024", infoText(R.id.year_text).getText().toString());
        // An asset has no station figures, so that field is hidden.
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
        assertEquals("A 440 Hz tone, played from the app", infoText(R.id.description_text).getText().toString());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheFiguresOfTheStation() throws Exception {
        screen = launch(Audio550406.class, null);
        contextMenu(3, R.string.audio_context_menu_track_info);
        runUntil(() -> infoText(R.id.shoutcast_text) != null);
        // The expected text uses the platform line separator, because the dialog's lines are
        // joined with it.
        String n = System.getProperty("line.separator");
        assertEquals("Station stream" + n + n + "Tone B", infoText(R.id.title_text).getText().toString());
        assertEquals("The station is on the air" + n + "Listeners: 3 (2 unique)" + n + "Most listeners: 5" + n
                + "Room for: 32 listeners" + n + "Bitrate: 128 kbit/s", infoText(R.id.shoutcast_text).getText().toString());
        // Tag fields are hidden for the stream, which shows station figures in their place.
        assertEquals(View.GONE, infoText(R.id.artist_text).getVisibility());
    }
}
