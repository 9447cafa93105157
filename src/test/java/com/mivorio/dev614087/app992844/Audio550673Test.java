package com.mivorio.dev614087.app992844;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The audio list screen as a user drives it: its list, playback and track info (the rest is Audio550680's code). */
@RunWith(RobolectricTestRunner.class)
public class Audio550673Test {

    private static final String P = "com.mivorio.dev614087.app992844.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private int startId;
    private HttpServer station;
    private Audio550673 screen;

    /** The station's status page, on the port its stream's URL names. */
    @Before
    public void setUp() throws Exception {
        station = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        station.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>4,1,6,32,3,64,Tone C</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        station.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        bindable(AudioService.class, P + "audio.action.START");
        bindable(AudioCacheService.class, P + "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : screens) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<?> controller : services.values()) {
            controller.destroy();
        }
        station.stop(0);
        DataSource.reset();
        for (String fileName : new String[] {"audio_cache.dat", "Audio550673_cache.dat"}) {
            AudioCacheService.registerCacheMap(fileName, null);
        }
    }

    private <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> service(Class<T> serviceClass) {
        return (ServiceController<T>) services.computeIfAbsent(serviceClass.getName(),
                name -> Robolectric.buildService(serviceClass).create());
    }

    private void bindable(Class<? extends Service> serviceClass, String action) {
        Intent intent = new Intent(action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).get().onBind(intent));
    }

    /** Runs the app, the services it starts included, until done holds. */
    private void runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    private View row(int position) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        runUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) throws Exception {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks its track-info entry; returns the text view of the info dialog. */
    private TextView trackInfo(int position, int id) throws Exception {
        row(position).performLongClick();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).performItemClick(0);
        assertEquals(app.getString(R.string.audio_context_menu_track_info), items.getItemAtPosition(0).toString());
        runUntil(() -> ShadowDialog.getLatestDialog().findViewById(id) != null);
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void homeOpensTheScreenWhichListsItsTracksAndUpGoesBack() throws Exception {
        HomeActivity home = launch(HomeActivity.class, null);
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(2);
        screen = launch(Audio550673.class, shadowOf(home).getNextStartedActivity());
        assertEquals("Audio list", screen.getSupportActionBar().getTitle());
        assertEquals("Tone B", rowText(0, R.id.row_title));
        assertEquals("A 659 Hz tone, downloaded from the station", rowText(1, R.id.row_description));
        assertEquals("Station stream", rowText(2, R.id.row_title));

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollow() throws Exception {
        screen = launch(Audio550673.class, null);
        AudioService service = service(AudioService.class).get();
        row(0).performClick();
        runUntil(service::isPlaying);
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals("Tone B", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("Playing", rowText(0, R.id.row_state));
        screen.findViewById(R.id.pause).performClick();
        runUntil(service::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor track = app.getAssets().openFd("audio/tone_b.mp3");
        DataSource source = DataSource.toDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength());
        track.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        screen = launch(Audio550673.class, null);
        assertEquals("Mivorio", trackInfo(0, R.id.artist_text).getText().toString());
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Tone B", title.getText().toString());
        assertEquals("Placeholder Tones", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheFiguresOfTheStation() throws Exception {
        screen = launch(Audio550673.class, null);
        String n = System.getProperty("line.separator");
        assertEquals("The station is on the air" + n + "Listeners: 4 (3 unique)" + n + "Most listeners: 6" + n
                + "Room for: 32 listeners" + n + "Bitrate: 64 kbit/s", trackInfo(2, R.id.shoutcast_text).getText().toString());
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Station stream" + n + n + "Tone C", title.getText().toString());
    }
}
