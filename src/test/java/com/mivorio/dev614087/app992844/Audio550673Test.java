/*
 * Drives the audio list screen through Robolectric the way a user would. The tests open it from
 * the home list, play and pause a tapped row and read the track-info dialog for an asset and for
 * the live stream. The screen, the service and the dialog are reached through the helpers of
 * AudioScreenTestBase. Each test assigns the screen it launches to the inherited screen field, and
 * the helpers read from that field.
 */
package com.mivorio.dev614087.app992844;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The audio list screen as a user drives it: its list, playback and track info (the rest is Audio550680's code). */
@RunWith(RobolectricTestRunner.class)
public class Audio550673Test extends AudioScreenTestBase<Audio550673> {

    /**
     * The figures reappear in the live-stream test: 4 listeners with 3 unique, a peak of 6, room
     * for 32, 64 kbit/s, and Tone C as the station's current song.
     */
    public Audio550673Test() {
        super(Audio550673.class, "4,1,6,32,3,64,Tone C");
    }

    /** Long-presses the row and picks its track-info entry; returns the text view of the info dialog. */
    private TextView trackInfo(int position, int id) throws Exception {
        // contextMenu long-presses the row, picks the entry with this string and returns the
        // menu's entries in order. The assert checks that the track-info entry is listed first.
        List<String> entries = contextMenu(position, R.string.audio_context_menu_track_info);
        assertEquals(app.getString(R.string.audio_context_menu_track_info), entries.get(0));
        // The dialog's field is filled only after later looper passes, so the test polls for it. A
        // single read straight after the pick could still find null.
        runUntil(() -> infoText(id) != null);
        // The lambda only tests for null, so the view is looked up again to return it.
        return infoText(id);
    }

    @Test
    public void homeOpensTheScreenWhichListsItsTracksAndUpGoesBack() throws Exception {
        HomeActivity home = launch(HomeActivity.class, null);
        // Item 2 of the home list is this screen. Launching with the intent home started gives the
        // screen the same extras it would get on a device.
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(2);
        screen = launch(Audio550673.class, shadowOf(home).getNextStartedActivity());
        assertEquals("Audio list", screen.getSupportActionBar().getTitle());
        assertEquals("Tone B", rowText(0, R.id.row_title));
        assertEquals("A 659 Hz tone, downloaded from the station", rowText(1, R.id.row_description));
        assertEquals("Station stream", rowText(2, R.id.row_title));

        // Up must be consumed and must start HomeActivity rather than just finishing.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollow() throws Exception {
        screen = launch(Audio550673.class, null);
        AudioService service = service(AudioService.class).get();
        // Tapping the row starts the service playing asynchronously, so the asserts below wait on
        // the service's own state first.
        row(0).performClick();
        runUntil(service::isPlaying);
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("Playing", rowText(0, R.id.row_state));
        screen.findViewById(R.id.pause).performClick();
        runUntil(service::isPaused);
        // After a pause the play button takes the pause button's place.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // The shadow keys a descriptor's data source by this string, so it depends only on the
        // offset. The retriever the screen opens on the same asset at the same offset then finds
        // the tags registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor track = app.getAssets().openFd("audio/tone_b.mp3");
        DataSource source = DataSource.toDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength());
        // The descriptor can be closed at once, because the key built above already holds
        // everything the lookup needs.
        track.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        screen = launch(Audio550673.class, null);
        assertEquals("Mivorio", trackInfo(0, R.id.artist_text).getText().toString());
        // The dialog shows the row's title next to the tags taken from the file.
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Tone B", title.getText().toString());
        assertEquals("Placeholder Tones", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheFiguresOfTheStation() throws Exception {
        screen = launch(Audio550673.class, null);
        // The info text joins its lines with the platform separator, so the expectations are built
        // with it too.
        String n = System.getProperty("line.separator");
        assertEquals("The station is on the air" + n + "Listeners: 4 (3 unique)" + n + "Most listeners: 6" + n
                + "Room for: 32 listeners" + n + "Bitrate: 64 kbit/s", trackInfo(2, R.id.shoutcast_text).getText().toString());
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        // The stream's title is its row title, then an empty line, then the current song from the
        // figures.
        assertEquals("Station stream" + n + n + "Tone C", title.getText().toString());
    }
}
