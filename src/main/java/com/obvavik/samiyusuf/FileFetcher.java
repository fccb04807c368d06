/*
 * Streams one HTTP response into a file through readChunk, which fills the whole buffer each time,
 * so the callback gets one report per full chunk. The callback supplies the buffer size, gets the
 * total length when the server sends one, and can stop the copy from onProgress. The connection is
 * always disconnected, and the file is deleted unless the stream ran to its end.
 */
package com.obvavik.samiyusuf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches one URL over HTTP into a file, reporting progress once per chunk of getBufferSize() bytes.
 * A refused MIME type, a failed request or a cancel leaves no file behind.
 */
public class FileFetcher {

    public interface ProgressCallback {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the fetch.
         */
        boolean onProgress(long progressBytes);
    }

    public static void fetch(String fromUri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes,
                             ProgressCallback callback) throws IOException {
        // openConnection does not connect; the request is sent at getInputStream, after the Accept
        // header is set.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getInputStream throws for an error status, before any file is opened.
            InputStream in = connection.getInputStream();
            String type = connection.getContentType();
            // With no Content-Type header or no refusal list, any body is accepted.
            if (type != null && unacceptableMimeTypes != null) {
                // "text/html; charset=utf-8" is checked as "text/html".
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mime)) {
                    throw new IOException("Unacceptable MIME type " + mime + " for " + fromUri);
                }
            }
            // getContentLength is -1 when the length is unknown, and then setTotalBytes is never
            // called.
            if (connection.getContentLength() >= 0) {
                callback.setTotalBytes(connection.getContentLength());
            }
            boolean complete = false;
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[callback.getBufferSize()];
                long progress = 0;
                int n;
                // Example: a 4096 buffer and a 10000-byte body give chunks of 4096, 4096 and 1808,
                // so onProgress sees 4096, 8192 and 10000 before readChunk returns 0.
                while ((n = readChunk(in, buffer)) > 0) {
                    out.write(buffer, 0, n);
                    progress += n;
                    if (callback.onProgress(progress)) {
                        break;
                    }
                }
                // n is 0 only when the stream has ended; a break from onProgress leaves n
                // positive, so a stopped copy counts as incomplete.
                complete = (n == 0);
            } finally {
                out.close();
                // Also reached when a read or write throws, so a partial file is removed while the
                // exception still propagates.
                if (!complete) {
                    dest.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Fills the buffer unless the stream ends first; returns the bytes read, 0 at the end.
     */
    private static int readChunk(InputStream in, byte[] buffer) throws IOException {
        int count = 0;
        int n;
        // Reads until the buffer is full or read returns -1, so short reads in mid-stream still
        // add up to a full chunk.
        while (count < buffer.length && (n = in.read(buffer, count, buffer.length - count)) >= 0) {
            count += n;
        }
        return count;
    }
}
