/*
 * Streams an HTTP response into a file through a buffer whose size the listener picks, after
 * checking the Content-Type. Each round fills the buffer as far as the stream allows, and the
 * first short round marks the end. The connection is always disconnected, and the file is deleted
 * unless the loop ran to its end.
 */
package com.mivorio.dev614087.app992844;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file with an HTTP GET. A reply of an unacceptable MIME type (an HTML page
 * where a sound was asked for) or an HTTP error is an IOException. The listener gets the size, then
 * the bytes so far after each buffer it sizes; when it asks to stop, the download ends. A download
 * that does not finish leaves no file.
 */
final class Downloader {

    interface Listener {

        int getBufferSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    static void download(String url, File outputFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            String contentType = connection.getContentType();
            // Keeps only the type before any parameters, so "text/html; charset=UTF-8" becomes
            // "text/html". A missing header gives an empty string.
            String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException(url + ": unacceptable MIME type " + mimeType);
            }
            // getContentLength gives -1 when the server sends no length, and the listener receives
            // that value unchanged.
            listener.setTotalBytes(connection.getContentLength());
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[listener.getBufferSize()];
                long progressBytes = 0;
                int filled = buffer.length;
                // A full buffer means more may follow, while a short one means read hit the end of
                // the stream. With a 4096-byte buffer and a 10000-byte body, the rounds fill 4096,
                // 4096 and 1808 bytes, and the loop stops after writing the 1808.
                while (filled == buffer.length) {
                    filled = 0;
                    int n;
                    while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) > 0) {
                        filled += n;
                    }
                    out.write(buffer, 0, filled);
                    progressBytes += filled;
                    if (listener.onProgress(progressBytes)) {
                        // Returning here skips complete = true, so the finally block deletes the
                        // partial file.
                        return;
                    }
                }
                complete = true;
            } finally {
                if (!complete) {
                    outputFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
