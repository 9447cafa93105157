package com.mivorio.dev614087.app992844;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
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
import java.util.Arrays;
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

/** The sound player screen as a user drives it: its list, playback and the track info of its helper classes. */
@RunWith(RobolectricTestRunner.class)
public class Audio550406Test {

    private static final String P = "com.mivorio.dev614087.app992844.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private int startId;
    private HttpServer station;
    private Audio550406 screen;

    @Before
    public void setUp() {
        // The host's part: each track plays for three seconds, and the bound services hand out their binders.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        bindable(AudioService.class, P + "audio.action.START");
        bindable(AudioCacheService.class, P + "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        // Their receivers leave the app's one LocalBroadcastManager, which outlives the test.
        for (ActivityController<?> controller : screens) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<?> controller : services.values()) {
            controller.destroy();
        }
        if (station != null) {
            station.stop(0);
        }
        DataSource.reset();
        for (String fileName : new String[] {"audio_cache.dat", "Audio550406_cache.dat"}) {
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

    /** Runs the app as Android would, the services it starts included, until done holds. */
    private void runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .withIntent(intent).startCommand(0, ++startId);
            }
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) throws Exception {
        list().scrollToPosition(position);
        runUntil(() -> list().findViewHolderForAdapterPosition(position) != null);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the entry of its context menu. */
    private void contextMenu(int position, int entry) throws Exception {
        row(position).performLongClick();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(app.getString(entry))) {
                shadowOf(items).performItemClick(i);
            }
        }
    }

    private TextView infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null ? (TextView) dialog.findViewById(id) : null;
    }

    @Test
    public void homeOpensTheScreenWhichListsTheTracksOfItsArraysAndUpGoesBack() throws Exception {
        HomeActivity home = launch(HomeActivity.class, null);
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(2);
        screen = launch(Audio550406.class, shadowOf(home).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sound player", screen.getSupportActionBar().getTitle());
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C", "Station stream"), titles);
        assertEquals("A 523 Hz tone, played from the app", text(row(1), R.id.row_description));
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedTrackPlaysInTheServiceAndTheScreenShowsIt() throws Exception {
        screen = launch(Audio550406.class, null);
        AudioService service = service(AudioService.class).get();
        row(1).performClick();
        runUntil(service::isPlaying);
        assertEquals("Tone B", service.getCurrentItem().title);
        runUntil(() -> text(screen.getWindow().getDecorView(), R.id.track_title).equals("Tone B"));
        assertEquals("Playing", text(row(1), R.id.row_state));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // The host's part: the tags of the file, for the asset descriptor the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor track = app.getAssets().openFd("audio/tone_a.mp3");
        DataSource source = DataSource.toDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength());
        track.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        screen = launch(Audio550406.class, null);
        contextMenu(0, R.string.audio_context_menu_track_info);
        runUntil(() -> infoText(R.id.artist_text) != null);
        assertEquals("Tone A", infoText(R.id.title_text).getText().toString());
        assertEquals("Mivorio", infoText(R.id.artist_text).getText().toString());
        assertEquals("Placeholder Tones", infoText(R.id.album_text).getText().toString());
        assertEquals("2024", infoText(R.id.year_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
        assertEquals("A 440 Hz tone, played from the app", infoText(R.id.description_text).getText().toString());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheFiguresOfTheStation() throws Exception {
        // The station its track arrays name: its status page.
        station = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        station.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>3,1,5,32,2,128,Tone B</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        station.start();
        screen = launch(Audio550406.class, null);
        contextMenu(3, R.string.audio_context_menu_track_info);
        runUntil(() -> infoText(R.id.shoutcast_text) != null);
        String n = System.getProperty("line.separator");
        assertEquals("Station stream" + n + n + "Tone B", infoText(R.id.title_text).getText().toString());
        assertEquals("The station is on the air" + n + "Listeners: 3 (2 unique)" + n + "Most listeners: 5" + n
                + "Room for: 32 listeners" + n + "Bitrate: 128 kbit/s", infoText(R.id.shoutcast_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.artist_text).getVisibility());
    }
}
