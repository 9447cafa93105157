/*
 * Runs the app's audio screens under Robolectric for the tests that extend this class. setUp
 * starts a local HTTP station and gives every media source a three-second length. It also
 * registers the AudioService and AudioCacheService binders, so that a screen's bindService finds
 * them. launch and rotate keep the screen controllers. runUntil pumps the main looper and sends
 * every service the app starts to one cached ServiceController per class, until a test's condition
 * holds. tearDown destroys the screens first and then the services, stops the station and clears
 * static state. The row, text and menu helpers all read the screen field, so a test must set it
 * before calling them.
 */
package com.mivorio.dev614087.app992844;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the audio screens' tests share: the app's services and screens as Android runs them, the station its track arrays name on 127.0.0.1:8000, and a user's ways into the screen. */
abstract class AudioScreenTestBase<S extends MivorioActivity> {

    /**
     * Package prefix for action names, e.g. P + "audio.action.START".
     */
    static final String P = "com.mivorio.dev614087.app992844.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so each service class has one controller per test, shared by bindable,
     * runUntil and the tests.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Kept in launch order: rotate takes the last one, and tearDown takes down each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final Class<S> screenClass;
    private final String status;
    /**
     * Counts up with each service start that runUntil dispatches, so every startCommand gets a new
     * id, the first being 1.
     */
    private int startId;
    private HttpServer station;
    /**
     * Set by the tests and by rotate; list, text, row and contextMenu all read it.
     */
    S screen;

    /** The screen under test, and the figures (listeners, ..., stream title) of the station's status page. */
    AudioScreenTestBase(Class<S> screenClass, String status) {
        this.screenClass = screenClass;
        this.status = status;
    }

    /** What the station serves besides its status page; null is not found. */
    byte[] serve(String path) {
        // By default every path except /7.html answers 404; a subclass overrides this to serve
        // more.
        return null;
    }

    @Before
    public void setUp() throws Exception {
        // The port is fixed, so create throws if the port is still bound; stop(0) in tearDown
        // frees it before the next test.
        station = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        station.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The status page wraps status in a bare HTML body; every other path is sent to serve.
            byte[] body = path.equals("/7.html") ? ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8) : serve(path);
            // A length of -1 tells HttpServer there is no body, which is used for the 404; a found
            // body is sent with its exact length.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                // Writes an empty array for a 404; closing the stream ends the exchange.
                out.write(body != null ? body : new byte[0]);
            }
        });
        station.start();
        // The host's part: each track plays for three seconds, and the bound services hand out their binders.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Calling service() here creates both services now, so later starts from runUntil reach
        // these same instances and tearDown destroys them.
        bindable(AudioService.class, P + "audio.action.START");
        bindable(AudioCacheService.class, P + "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        // Their receivers leave the app's one LocalBroadcastManager, which outlives the test.
        for (ActivityController<?> controller : screens) {
            // Runs through the lifecycle in order, from a resumed screen down to destroyed.
            controller.pause().stop().destroy();
        }
        // Services are destroyed after the screens, so they are still alive while the screens' own
        // onDestroy runs.
        for (ServiceController<?> controller : services.values()) {
            controller.destroy();
        }
        station.stop(0);
        // Clears Robolectric's static data-source state so media set up in this test does not
        // carry into the next.
        DataSource.reset();
        // Covers the shared cache file and this screen's own file, named after its simple class
        // name plus _cache.dat.
        for (String fileName : new String[] {"audio_cache.dat", screenClass.getSimpleName() + "_cache.dat"}) {
            AudioCacheService.registerCacheMap(fileName, null);
        }
    }

    <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start and resume. The controller is kept so
        // that rotate can recreate it and tearDown can destroy it.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Recreates the screen, as a rotation does. */
    void rotate() {
        // Only the screen launched last is recreated.
        ActivityController<?> controller = screens.get(screens.size() - 1);
        controller.recreate();
        // recreate gives a new activity instance, so screen is read again; references to the old
        // instance go stale.
        screen = screenClass.cast(controller.get());
    }

    @SuppressWarnings("unchecked")
    <T extends Service> ServiceController<T> service(Class<T> serviceClass) {
        // Creates each service the first time it is asked for, with create() only and no start,
        // then returns the same controller. The cast holds because each key is the name of its
        // controller's class.
        return (ServiceController<T>) services.computeIfAbsent(serviceClass.getName(),
                name -> Robolectric.buildService(serviceClass).create());
    }

    private void bindable(Class<? extends Service> serviceClass, String action) {
        // Built with an action and an explicit component, so a bindService with an equal intent
        // gets this component and binder.
        Intent intent = new Intent(action, null, app, serviceClass);
        // onBind runs once, here; the same binder is then handed to every matching bind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).get().onBind(intent));
    }

    /** Runs the app as Android would, the services it starts included, until done holds. */
    void runUntil(BooleanSupplier done) throws Exception {
        // Ten seconds of wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Takes each service start the app queued and delivers it as startCommand to the
            // cached controller, creating it if needed. Starts made during delivery are picked up
            // by the same loop.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .withIntent(intent).startCommand(0, ++startId);
            }
            // Checked only after the looper and the service starts have run, so done sees the
            // effects of both.
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeps between rounds so that work on other threads can move forward.
            Thread.sleep(10);
        }
    }

    @Test
    public void aRotationLeavesTheTrackThatTheLaunchPlayedAsTheUserLeftIt() throws Exception {
        // Launches with the extra AutoPlayTrack set to 0, then waits until the service reports
        // that it is playing.
        screen = launch(screenClass, new Intent(app, screenClass).putExtra("AutoPlayTrack", 0));
        AudioService service = service(AudioService.class).get();
        runUntil(service::isPlaying);
        screen.findViewById(R.id.pause).performClick();
        runUntil(service::isPaused);
        // After recreation, non-empty titles show that the new screen has filled its adapter; the
        // service must still be paused then.
        rotate();
        runUntil(() -> !titles().isEmpty());
        assertTrue(service.isPaused());
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        // An absent adapter gives an empty list, which lets runUntil(() -> !titles().isEmpty())
        // wait for the adapter to arrive.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    View row(int position) throws Exception {
        // A view holder exists only after layout, which runs on the main looper, so the row is
        // waited for rather than read straight away.
        list().scrollToPosition(position);
        runUntil(() -> list().findViewHolderForAdapterPosition(position) != null);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    String rowText(int position, int id) throws Exception {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the entry (a string id; 0 picks none) of its context menu; returns the entries. */
    List<String> contextMenu(int position, int entry) throws Exception {
        row(position).performLongClick();
        // The newest dialog is taken to be the context menu, and it must be an AlertDialog.
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = ((android.app.AlertDialog) menu).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            entries.add(items.getItemAtPosition(i).toString());
        }
        // Matches by the entry's resolved text. If entry is 0, or its text is not among the menu
        // entries, indexOf gives -1 and the menu is dismissed without a pick.
        int picked = entry != 0 ? entries.indexOf(app.getString(entry)) : -1;
        if (picked >= 0) {
            shadowOf(items).performItemClick(picked);
        } else {
            menu.dismiss();
        }
        return entries;
    }

    /** A text view of the latest dialog, the track info, once it shows. */
    TextView infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null until some dialog has shown, so a test can poll it in runUntil.
        return dialog != null ? (TextView) dialog.findViewById(id) : null;
    }
}
