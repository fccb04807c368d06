/*
 * Runs in the background through TrackInfoTask and fetches the status page with a browser
 * User-Agent and 15 s timeouts. It turns the comma-separated body into a ShoutcastInfo. A failure
 * that still returns a page goes through fail(), which stores the body and code in fields.
 * onPostExecute then reports them on the UI thread before the result.
 */
package com.obvavik.samiyusuf;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTCAST v1 status page of a live stream (its server root + "/7.html"), run with execute(streamUrl).
 * The page's body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * A page that holds no info first gives onError: -1 when it lacks the seven fields, -3 when they are not numbers,
 * else the HTTP code. Every run then ends with one onMetadataFetched, with ShoutcastInfo.empty() when nothing was
 * read (a network failure too).
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    public interface DownloadListener {
        void onMetadataFetched(ShoutcastInfo info);

        void onError(String html, int code);
    }

    private final DownloadListener listener;
    private String errorHtml;
    private int errorCode;

    public MetadataFetchTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // SHOUTCAST v1 servers send the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int code = connection.getResponseCode();
                // For codes 400 and up the body comes from getErrorStream, which can be null; that
                // case gives an empty page.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                String html = in == null ? "" : read(in);
                // Any status other than 200, including other 2xx codes, is reported with its own
                // code.
                if (code != HttpURLConnection.HTTP_OK)
                    return fail(html, code);
                // fromHtml strips the markup around the fields, and the split limit of 7 keeps
                // commas inside the song title: 12,1,40,500,30,128,Artist - Song, Live gives the
                // title "Artist - Song, Live".
                String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
                if (fields.length < 7)
                    return fail(html, -1);
                try {
                    // Each of the first six fields must parse as an int after trimming, so one bad
                    // field fails the whole page.
                    return new ShoutcastInfo(num(fields[0]), num(fields[1]), num(fields[2]), num(fields[3]),
                            num(fields[4]), num(fields[5]), fields[6].trim());
                } catch (NumberFormatException e) {
                    return fail(html, -3);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A connection or read failure leaves errorHtml null, so onPostExecute skips onError.
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        // Only fail() sets errorHtml, so a non-null value marks a recorded error.
        if (errorHtml != null)
            listener.onError(errorHtml, errorCode);
        // The cast holds because doInBackground returns a ShoutcastInfo on every path.
        listener.onMetadataFetched((ShoutcastInfo) info);
    }

    private ShoutcastInfo fail(String html, int code) {
        errorHtml = html;
        errorCode = code;
        return ShoutcastInfo.empty();
    }

    private static int num(String field) {
        return Integer.parseInt(field.trim());
    }

    /** The page as text; a status page is tiny, so at most 8 KB are read. */
    private static String read(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, "UTF-8");
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[1024];
        // read returns -1 at the end of the stream, which also ends the loop.
        for (int n; text.length() < 8192 && (n = reader.read(buffer)) > 0; )
            text.append(buffer, 0, n);
        return text.toString();
    }
}
