/*
 * Turns a Shoutcast status page into an ItemInfo and reports failures through the callback.
 * doInBackground stores the URL and the error code in fields for onPostExecute to read, so each
 * instance serves one fetch.
 */
package com.mivorio.dev614087.app992844;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

/**
 * Fetches the Shoutcast status page (7.html) from a live stream's server (the host and port of the
 * stream URL) and reads its figures: current listeners, status, peak, max, unique listeners,
 * bitrate and the song title, comma-separated.
 * On a failure the callback gets the stream URL it was given, so the screen can skip that station
 * next time, with code -1 (no page) or -3 (not a status page), and then the empty info.
 */
class PageFetchTask extends TrackInfoTask<String, ItemInfo> {

    interface LoadCallback {

        void onLoaded(ItemInfo info);

        void onError(String url, int code);
    }

    private final LoadCallback callback;
    private String url;
    private int errorCode;

    PageFetchTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ItemInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            URLConnection connection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A Shoutcast server sends the page only to a browser; anyone else gets the stream
            connection.setRequestProperty("User-Agent", "Mozilla");
            String page;
            try (InputStream in = connection.getInputStream()) {
                // The \A delimiter makes next() return the whole stream as one token. An empty
                // body throws NoSuchElementException, which is caught below as code -3.
                page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
            // Strips the tags, then splits into at most seven parts so commas inside the song
            // title stay in the last part: "5,1,9,100,4,128,A, B" gives the title "A, B".
            String[] figures = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
            ItemInfo info = new ItemInfo();
            info.currentListeners = Integer.parseInt(figures[0]);
            info.serverStatus = Integer.parseInt(figures[1]);
            info.peakListeners = Integer.parseInt(figures[2]);
            info.maxListeners = Integer.parseInt(figures[3]);
            info.uniqueListeners = Integer.parseInt(figures[4]);
            info.bitrate = Integer.parseInt(figures[5]);
            info.streamTitle = figures[6];
            return info;
        } catch (IOException e) {
            errorCode = -1;
        } catch (RuntimeException e) {
            errorCode = -3;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ItemInfo info) {
        if (info == null) {
            callback.onError(url, errorCode);
            // The callback hears onError first and then onLoaded with the shared empty info, so
            // onLoaded is always called.
            info = ItemInfo.empty();
        }
        callback.onLoaded(info);
    }
}
