/*
 * Exercises AudioCacheService, FileDownloader and AudioCacheMap against a local HTTP server that
 * serves a 3 MiB sound. Robolectric does not deliver started services or looper work by itself, so
 * runUntil repeatedly idles the main looper, starts the intents the services asked for and polls a
 * condition. The cache's local broadcasts are collected in order so tests can wait on them. The
 * served bytes, the request count taken from the Accept headers, and a latch that holds paths
 * under /held after 2 MiB let the tests check file contents, cache hits, progress and cancelling.
 * After each test the latch is released and the services, receiver, server and registered index
 * maps are torn down.
 */
package com.mivorio.dev614087.app992844;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String P = "com.mivorio.dev614087.app992844.";
    /**
     * 3 << 20 is 3,145,728 bytes, so the download outlasts the 2 MiB written before a held reply
     * pauses.
     */
    private static final byte[] SOUND = new byte[3 << 20];

    static {
        // With a non-zero last byte, a file of the right length whose tail was never written does
        // not compare equal.
        SOUND[SOUND.length - 1] = 7;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The map is keyed by class name, so each service is created once per test, like a real
     * process. Tests can also remove an entry to simulate a restart.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Every intent that was started is recorded, and its position doubles as the start id, which
     * the cancel test compares with the downloader's last stopSelf id.
     */
    private final List<Intent> started = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final CountDownLatch hold = new CountDownLatch(1);
    /**
     * One header is added per request on the server's threads, so the list is synchronized. Its
     * size counts requests and its entries show what the client accepted.
     */
    private final List<String> acceptHeaders = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /** Serves the sound as audio, the same bytes as an HTML page, and the sound held after 2 MiB until released. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is announced before the first write. A held reply therefore shows a
            // total of SOUND.length while only 2 MiB (2,097,152 bytes) have arrived.
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND, 0, 2 << 20);
                out.flush();
                if (path.startsWith("/held")) {
                    // A /held reply blocks here until a test or the teardown counts the latch
                    // down.
                    hold.await();
                }
                out.write(SOUND, 2 << 20, SOUND.length - (2 << 20));
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Only these cache actions and the downloader's two actions are collected, so
        // broadcasts.size() counts nothing else.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(FileDownloader.BROADCAST_DOWNLOADED);
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stop() {
        // The latch is released first so a server thread still blocked on a held reply can finish
        // before the server stops.
        hold.countDown();
        for (ServiceController<?> controller : services.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        for (String fileName : new String[] {"audio_cache.dat", "Audio550406_cache.dat"}) {
            // Null is passed for each index name the tests use, so the next test does not begin
            // with a map this one left registered.
            AudioCacheService.registerCacheMap(fileName, null);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The service as Android has it: created once, on the first start or bind. */
    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> service(Class<T> serviceClass) {
        if (!services.containsKey(serviceClass.getName())) {
            // create runs only on first use, matching a service that is created on its first start
            // or bind.
            services.put(serviceClass.getName(), Robolectric.buildService(serviceClass).create());
        }
        return (ServiceController<T>) services.get(serviceClass.getName());
    }

    private void start(Intent intent) throws Exception {
        started.add(intent);
        // The start id is the number of intents started so far in this test, across all services.
        service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                .withIntent(intent).startCommand(0, started.size());
    }

    /** Delivers broadcasts and the intents the services start, as Android would, until done holds. */
    private void runUntil(BooleanSupplier done) throws Exception {
        // Each pass idles the looper before starting services, so broadcasts and handler work
        // queued by the last pass are delivered first. The loop fails after ten seconds and sleeps
        // 10 ms between passes to give background threads time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                start(intent);
            }
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private Intent broadcast(String action) {
        // The earliest matching broadcast wins, so a later one with the same action does not
        // change what tests read.
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }

    private static Intent cacheAction(String action, String url) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
        // The URL travels in the FROM_URI extra, and the intent names AudioCacheService
        // explicitly.
        return intent.putExtra(P + "extra.FROM_URI", url);
    }

    private AudioCacheService cache() {
        return service(AudioCacheService.class).get();
    }

    @Test
    public void downloadPutsTheServedFileInTheCacheBroadcastsDownloadedAndSendsTheAutoplayIntent() throws Exception {
        String url = url("/files/tone.mp3");
        Intent play = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        start(cacheAction("DOWNLOAD", url)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, 0)));
        runUntil(() -> broadcast("DOWNLOADED") != null);

        String path = cache().getFilePath(url);
        assertEquals(path, broadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(new File(app.getCacheDir(), "audio_cache"), new File(path).getParentFile());
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getCacheItem(url).state);
        // Only one request was made, and it asked for audio.
        assertEquals("audio/*", acceptHeaders.get(0));
        // The last intent started is the autoplay intent the cache sent after the download.
        assertEquals(play.getAction(), started.get(started.size() - 1).getAction());
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void anHtmlReplyIsRefusedAndLeavesNoFile() throws Exception {
        String url = url("/files/tone.html");
        // The server labels .html paths as text/html even though the bytes are the same sound, so
        // only the type can cause the refusal.
        start(cacheAction("DOWNLOAD", url));
        runUntil(() -> broadcast("ERROR") != null);

        assertEquals(CacheItem.CacheState.ERROR, cache().getCacheItem(url).state);
        assertFalse(new File(cache().getFilePath(url)).exists());
    }

    @Test
    public void aCachedFileIsFetchedAgainOnlyWhenOverwrittenAndDeleteRemovesIt() throws Exception {
        String url = url("/files/tone.mp3");
        start(cacheAction("DOWNLOAD", url));
        runUntil(() -> broadcast("DOWNLOADED") != null);
        start(cacheAction("DOWNLOAD", url));
        // A second download without OVERWRITE makes no request, so the header count stays at 1.
        runUntil(() -> broadcast("ALREADY_IN_CACHE") != null);
        assertEquals(1, acceptHeaders.size());
        assertTrue(shadowOf(cache()).isForegroundStopped());
        start(cacheAction("DOWNLOAD", url).putExtra(P + "extra.OVERWRITE", true));
        // DOWNLOADED is already in the list from the first download, so the overwrite is awaited
        // through the second request and the service leaving the foreground.
        runUntil(() -> acceptHeaders.size() == 2 && shadowOf(cache()).isForegroundStopped());

        File file = new File(cache().getFilePath(url));
        start(cacheAction("DELETE", url));
        runUntil(() -> broadcast("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache().isFileCached(url));
    }

    @Test
    public void theIndexSavedAfterADownloadIsLoadedByTheServiceAfterARestart() throws Exception {
        String url = url("/files/tone.mp3");
        cache().setCurrentFile("audio_cache.dat");
        // Calling the service directly skips the intent path, and the SAVED broadcast shows the
        // index reached its file.
        cache().downloadFile(url);
        runUntil(() -> broadcast("SAVED") != null);
        String path = cache().getFilePath(url);

        services.remove(AudioCacheService.class.getName()).destroy();
        // With no map registered under that name, the fresh service has to read the index back
        // from the file.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        cache().setCurrentFile("audio_cache.dat");
        runUntil(() -> broadcast("LOADED") != null);
        assertEquals(path, cache().getFilePath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getCacheItem(url).state);
        assertTrue(cache().isFileCached(url));
    }

    @Test
    public void cancelStopsARunningDownloadShownWithItsProgress() throws Exception {
        String url = url("/held/tone.mp3");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        cache().downloadFile(url);
        runUntil(() -> {
            Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            // The held reply stops at 2 MiB, so progress settles at exactly 2,097,152 bytes of a
            // maximum of SOUND.length (3,145,728).
            return notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS) == 2 << 20;
        });
        assertEquals(SOUND.length, shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        cache().cancelDownload(url);
        // One pass delivers the cancel before the held reply is released.
        runUntil(() -> true);
        hold.countDown();
        // the downloader's worker is done with both requests, the download and the cancel
        runUntil(() -> shadowOf(service(FileDownloader.class).get()).getStopSelfId() == started.size());
        // One more pass delivers the broadcasts sent as the downloader stopped.
        runUntil(() -> true);
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(url).state);
        assertFalse(new File(cache().getFilePath(url)).exists());
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void theDownloaderNamesAFileInAFolderByItsUrlAndAnswersACancelWithNoExtras() throws Exception {
        File folder = app.getCacheDir();
        // TO_PATH here is a folder, so the downloader names the file after the URL's last segment,
        // tone.mp3.
        start(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url("/files/tone.mp3"))
                .putExtra(P + "extra.TO_PATH", folder.getPath()));
        runUntil(() -> broadcasts.size() == 1);
        assertEquals(FileDownloader.BROADCAST_DOWNLOADED, broadcasts.get(0).getAction());
        assertEquals(new File(folder, "tone.mp3").getPath(), broadcasts.get(0).getStringExtra(P + "extra.TO_PATH"));

        // The cancel carries no URL, and it is still answered with BROADCAST_CANCELLED.
        start(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class));
        runUntil(() -> broadcasts.size() == 2);
        assertEquals(FileDownloader.BROADCAST_CANCELLED, broadcasts.get(1).getAction());
    }

    @Test
    public void aDownloadThatEndsAfterTheScreenSwitchedFilesIsMarkedInItsOwnIndex() throws Exception {
        String url = url("/held/tone.mp3");
        cache().setCurrentFile("Audio550406_cache.dat");
        cache().downloadFile(url);
        // The download is known to be running under the first index before the screen switches to
        // the other one.
        runUntil(() -> cache().getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);
        cache().setCurrentFile("audio_cache.dat");
        hold.countDown();
        runUntil(() -> broadcast("DOWNLOADED") != null);

        // The finished download goes into the index that was current when it started, not the one
        // current when it ended, and that index is saved to its file.
        assertFalse(cache().hasCacheEntry(url));
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        saved.readFrom(app.getFileStreamPath("Audio550406_cache.dat"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(url));
        assertTrue(saved.isCached(url));
    }

    @Test
    public void aMapBeyondItsSizeDropsItsLeastRecentlyUsedUnlockedEntryAndItsFile() throws Exception {
        // The path is set statically so getFilePath resolves under the app's cache folder, where
        // the file can be created.
        AudioCacheMap.cacheDirectory = app.getCacheDir().getPath();
        List<String> deleted = new ArrayList<>();
        // With a size of 2 the third key overflows the map. The listener records each dropped key
        // with its third argument.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, done) -> deleted.add(key + " " + done));
        map.setLocked("http://h/a.mp3", true);
        map.setStatus("http://h/b.mp3", CacheItem.CacheState.DOWNLOADED);
        File file = new File(map.getFilePath("http://h/b.mp3"));
        assertTrue(file.createNewFile());
        map.setStatus("http://h/c.mp3", CacheItem.CacheState.QUEUED);

        assertEquals(Arrays.asList("http://h/b.mp3 true"), deleted);
        assertFalse(file.exists());
        assertTrue(map.contains("http://h/a.mp3") && map.contains("http://h/c.mp3"));
    }
}
