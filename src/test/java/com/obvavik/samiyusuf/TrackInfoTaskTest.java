/*
 * Tests the two metadata tasks against fakes: a local HTTP server whose reply is whatever `page`
 * holds, and Robolectric's metadata retriever fed per URL. Every listener callback appends to the
 * shared `calls` list. Callbacks arrive on the main looper, so `await` must pump it before
 * anything can be asserted. `fetch` and the tests clear `calls` before each run so that results
 * never carry over.
 */
package com.obvavik.samiyusuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    /**
     * Written by the test thread and read on the server's handler thread.
     */
    private volatile String page;
    private final List<Object> calls = new ArrayList<Object>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which `streamUrl` reads back later.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path serves the page, and the assertions on page content rely on the fetch
        // task reaching it on the same host and port.
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // `page` must be set before a request arrives, because the handler reads it
                // directly.
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Idles the main looper until the running task's listener was called (or 10 s passed). */
    private List<Object> await(int expectedCalls) throws Exception {
        // Idles the main looper every 10 ms until enough calls arrive or 10 seconds pass. A
        // further 50 ms wait and one more idle then catch any extra calls, so size assertions can
        // detect them.
        for (long end = System.currentTimeMillis() + 10000; calls.size() < expectedCalls
                && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    private List<Object> fetch(String url, int expectedCalls) throws Exception {
        calls.clear();
        new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
            @Override
            public void onMetadataFetched(ShoutcastInfo info) {
                calls.add(info);
            }

            @Override
            public void onError(String html, int code) {
                // Errors are stored as "code:html" strings, which lets one `assertEquals` check
                // both the code and the page.
                calls.add(code + ":" + html);
            }
        }).execute(url);
        return await(expectedCalls);
    }

    private final TrackInfoListener tagListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackDetails details) {
            // A null result is stored as the string "null" so it can be compared like any other
            // entry.
            calls.add(details == null ? "null" : details);
        }
    };

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** A page without the seven fields (-1) is covered by Audio338477Test; here the other two failures. */
    @Test
    public void nonNumericPageGivesErrorThenEmptyInfo_andNetworkFailureOnlyEmptyInfo() throws Exception {
        // The fourth of the seven comma-separated fields is not a number. The test expects error
        // code -3 with the page, followed by the shared empty info.
        page = "<html><body>12,1,40,many,9,128,Song</body></html>";
        List<Object> result = fetch(streamUrl(), 2);
        assertEquals(2, result.size());
        assertEquals("-3:" + page, result.get(0));
        assertSame(ShoutcastInfo.empty(), result.get(1));

        String url = streamUrl();
        // The server is stopped after taking the URL, so the port refuses connections. A network
        // failure yields only the empty info, with no `onError` call.
        server.stop(0);
        result = fetch(url, 1);
        assertEquals(1, result.size());
        assertSame(ShoutcastInfo.empty(), result.get(0));
    }

    /** The asset task's success is covered by the screens' track-info tests; here the remote task and its nulls. */
    @Test
    public void tagsReachTheListener_orNullWithoutTagsOrOnError() throws Exception {
        // Port 1 is never contacted. The shadow retriever answers from metadata registered for a
        // DataSource built from the same URL and an empty header map.
        String tagged = "http://127.0.0.1:1/tagged.mp3";
        DataSource source = DataSource.toDataSource(tagged, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2004");
        new RemoteMetadataTask(tagListener).execute(tagged);
        TrackDetails d = (TrackDetails) await(1).get(0);
        assertEquals("Title|Artist|Album|2004", d.title + "|" + d.artist + "|" + d.album + "|" + d.year);

        String remote = "http://127.0.0.1:1/untagged.mp3";
        // Only a duration is registered and no tags, which should make the task report null.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        calls.clear();
        new RemoteMetadataTask(tagListener).execute(remote);
        assertEquals("null", await(1).get(0));

        String broken = "http://127.0.0.1:1/broken.mp3";
        // Setting this source throws, and the listener must still receive null rather than
        // nothing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
                new IllegalArgumentException("no data source"));
        calls.clear();
        new RemoteMetadataTask(tagListener).execute(broken);
        assertEquals("null", await(1).get(0));
    }
}
