/*
 * Tests two background tasks under Robolectric: PageFetchTask, which reads figures from a station
 * status page, and AssetTrackInfoTask, which reads the tags of an audio asset. Each test gives its
 * task a stream URL or an asset descriptor. The task goes through run(), which waits for the
 * background work and then drains the main looper so the result callbacks fire. Those callbacks
 * append to the shared results list, and the assertions read that list by index in arrival order.
 * A station started with startStation is always stopped after the test.
 */
package com.mivorio.dev614087.app992844;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer station;
    /**
     * Filled by both the page callback and the dialog callback, so an index means the order of
     * callbacks; the list is reset only by the explicit clear in the failure test.
     */
    private final List<Object> results = new ArrayList<>();

    private final PageFetchTask.LoadCallback pageCallback = new PageFetchTask.LoadCallback() {
        @Override
        public void onLoaded(ItemInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String url, int code) {
            results.add(url + " " + code);
        }
    };

    /** A station on 127.0.0.1 whose only page is 7.html; returns its stream URL. */
    private String startStation(String statusPage) throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default; the
        // chosen port is read back from getAddress() below.
        station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        station.createContext("/7.html", exchange -> {
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, not the character count, so a page with
            // multi-byte text is still sent whole.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        station.start();
        return "http://127.0.0.1:" + station.getAddress().getPort() + "/stream";
    }

    @After
    public void stopStation() {
        // Null when the test never started a station, as in the asset test.
        if (station != null) {
            station.stop(0);
        }
    }

    @SafeVarargs
    private final <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        // get() blocks until the background work finishes and throws a TimeoutException after 10
        // seconds; the idle() that follows runs the posted completion, so without it the callbacks
        // would not have fired when the asserts run.
        task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageFetchTaskReadsTheFiguresOfTheStationStatusPage() throws Exception {
        // The body is expected to map its first six numbers to current listeners, status, peak,
        // maximum, unique listeners and bitrate in that order; everything after the sixth comma,
        // commas included, becomes the title.
        String url = startStation("<html><body>3,1,5,32,2,128,Band - Song, live</body></html>");
        run(new PageFetchTask(pageCallback), url);

        assertEquals(1, results.size());
        ItemInfo info = (ItemInfo) results.get(0);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.serverStatus);
        assertEquals(5, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, live", info.getStreamTitle());
    }

    @Test
    public void pageFetchTaskReportsAFailedStationByItsUrlThenTheEmptyInfo() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket leaves a port that nothing listens on, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/stream";
        run(new PageFetchTask(pageCallback), unreachable);
        // On failure the test expects two callbacks: first the error with code -1 for an
        // unreachable station, then the shared ItemInfo.empty() instance itself, since assertSame
        // checks identity.
        assertEquals(unreachable + " -1", results.get(0));
        assertSame(ItemInfo.empty(), results.get(1));

        results.clear();
        String notAStation = startStation("<html><body>Not found</body></html>");
        run(new PageFetchTask(pageCallback), notAStation);
        // A page that is reached but carries no figures is expected to give code -3.
        assertEquals(notAStation + " -3", results.get(0));
        assertSame(ItemInfo.empty(), results.get(1));
    }

    @Test
    public void assetTrackInfoTaskGivesTheTagsOfAnAssetTrackToTheDialogCallback() throws Exception {
        DialogCallback dialogCallback = new DialogCallback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                results.add(trackInfo);
            }
        };
        AssetFileDescriptor track = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone_a.mp3");
        // The shadow looks up metadata by this DataSource, so it must be built from the same
        // descriptor, offset and length that the task passes to the retriever; otherwise no tags
        // would match.
        DataSource source = DataSource.toDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        run(new AssetTrackInfoTask(dialogCallback), track);

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Band", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2001", info.year);

        AssetFileDescriptor unreadable = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone_b.mp3");
        // addException makes the retriever throw for this source, and the test expects the
        // callback to receive null as its second result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable.getFileDescriptor(),
                unreadable.getStartOffset(), unreadable.getLength()), new IllegalArgumentException("not audio"));
        run(new AssetTrackInfoTask(dialogCallback), unreadable);
        assertNull(results.get(1));
    }
}
