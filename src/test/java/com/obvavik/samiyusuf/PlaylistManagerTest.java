/*
 * Tests the numbered PlaylistManager services through their intents, broadcasts and preferences.
 * Action names, broadcast names and the preferences file are all built from a two-digit number by
 * prefix. One shared receiver collects local broadcasts into received, and broadcasts() reads them
 * after idling the main looper. The first test runs LOAD on five manager classes. The second calls
 * onHandleIntent directly on one Audio338448 manager for a stale LOAD, a missing LOAD, EXPAND
 * against a local feed server, SAVE, and a CANCEL that interrupts an EXPAND whose feed request is
 * held on a latch.
 */
package com.obvavik.samiyusuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras share this one prefix for every manager, while actions and broadcasts carry the
     * manager's number.
     */
    static final String EXTRA = "com.obvavik.samiyusuf.PlaylistManager.extra.";
    /**
     * The text must equal the feed entry in the Audio338448 arrays, because redirected replaces it
     * literally; PlaylistTest asserts this same URL at index 3.
     */
    static final String FEED_IN_ARRAYS = "http://localhost:8765/feeds/podcast.xml";
    /** Where the Audio338448 feed entry is fetched from in these tests. */
    static volatile String feedUrl;

    /** The resources with from replaced by to in every string array, so that the arrays' URLs reach a test's server. */
    static Resources redirected(final Resources r, final String from, final String to) {
        // Shares r's assets, metrics and configuration, and overrides only getStringArray, so
        // every other lookup behaves as r does.
        return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Cloned so the replacement never writes into the array that r returned.
                String[] a = r.getStringArray(id).clone();
                for (int i = 0; i < a.length; i++) {
                    // String.replace swaps every literal occurrence; entries that do not contain
                    // from come back unchanged.
                    a[i] = a[i].replace(from, to);
                }
                return a;
            }
        };
    }

    /** PM48 reading the real Audio338448 arrays, with the feed entry pointed at the test's server. */
    public static class RedirectedManager extends Audio338448_PlaylistManager {
        @Override
        public Resources getResources() {
            // feedUrl is read on each call, so the test can point the feed at /feed or /slow
            // between intents without rebuilding the service.
            return redirected(super.getResources(), FEED_IN_ARRAYS, feedUrl);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver when the main looper is idled, and emptied by the tests before each
     * step they check.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    /**
     * For "48" the actions are, for example,
     * com.obvavik.samiyusuf.Audio338448.PlaylistManager.broadcast.PLAYLIST_LOADED. The default
     * category is added so that intents sent with it also match.
     */
    private void listen(String nn) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix(nn) + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void unregister() {
        // Also called at the end of each round of the first test, so only one manager's receiver
        // is registered at a time.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * For "42" this gives com.obvavik.samiyusuf.Audio338442.PlaylistManager., which ends with a
     * dot.
     */
    static String prefix(String nn) {
        return "com.obvavik.samiyusuf.Audio3384" + nn + ".PlaylistManager.";
    }

    private Intent intent(String nn, String action, String file) {
        // The CANCEL intent passes a null file, which puts a null FILENAME extra.
        return new Intent(prefix(nn) + "action." + action).putExtra(EXTRA + "FILENAME", file);
    }

    private String status(String nn) {
        // The preferences name is the prefix without its trailing dot; the result is null when the
        // manager has written no STATUS.
        return context.getSharedPreferences(prefix(nn).substring(0, prefix(nn).length() - 1), 0).getString("STATUS", null);
    }

    /** Broadcast actions received so far, without the prefix. */
    private List<String> broadcasts(String nn) {
        // Idling first delivers any pending local broadcasts before received is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<String>();
        for (Intent i : received) {
            // Strips the prefix and "broadcast.", leaving for example PLAYLIST_SAVED; this assumes
            // every recorded action belongs to nn.
            names.add(i.getAction().substring(prefix(nn).length() + "broadcast.".length()));
        }
        return names;
    }

    private Playlist savedList(String file) throws Exception {
        // Writes the arrays-built list to the file and returns it, so the test can later compare
        // it with what a manager loads.
        Playlist list = PlaylistTest.fromArrays(context);
        new Playlist.PlaylistLoader(list).save(context, file);
        return list;
    }

    private Playlist loaded(String file) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, file);
        return loader.build(context);
    }

    /** PM77 loads its fresh file in Audio338477Test. */
    @Test
    public void eachManagerLoadsAFreshFileThroughItsScreensIntent() throws Exception {
        // Each row holds the number, the service class, and the static getter for the playlist
        // that class keeps.
        Object[][] managers = {
                {"42", Audio338442_PlaylistManager.class, (Supplier<Playlist>) Audio338442_PlaylistManager::getCurrentPlaylist},
                {"48", Audio338448_PlaylistManager.class, (Supplier<Playlist>) Audio338448_PlaylistManager::getCurrentPlaylist},
                {"64", Audio338464_PlaylistManager.class, (Supplier<Playlist>) Audio338464_PlaylistManager::getCurrentPlaylist},
                {"83", Audio338483_PlaylistManager.class, (Supplier<Playlist>) Audio338483_PlaylistManager::getCurrentPlaylist},
                {"92", Audio338492_PlaylistManager.class, (Supplier<Playlist>) Audio338492_PlaylistManager::getCurrentPlaylist},
        };
        for (Object[] m : managers) {
            String nn = (String) m[0];
            String file = "Audio3384" + nn + "_playlist.json";
            Playlist saved = savedList(file);
            // Each manager gets a cleared list and its own registration, so it is checked only
            // against its own broadcasts.
            received.clear();
            listen(nn);
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> service = (Class<? extends IntentService>) m[1];
            // 86400000 ms is one day, so a file written moments ago counts as FRESH. startCommand
            // hands the intent to the IntentService's worker, which is why the loop below polls.
            Robolectric.buildService(service, intent(nn, "LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L))
                    .create().startCommand(0, 1);
            // Polls at most 1000 times, 10 ms apart, which is about ten seconds.
            for (int t = 0; t < 1000 && broadcasts(nn).isEmpty(); t++) {
                Thread.sleep(10);
            }
            assertEquals(nn, "[PLAYLIST_LOADED]", broadcasts(nn).toString());
            assertEquals(nn, "FRESH", status(nn));
            @SuppressWarnings("unchecked")
            Playlist current = ((Supplier<Playlist>) m[2]).get();
            assertTrue(nn, saved.matches(current));
            unregister();
        }
    }

    /** A server on 127.0.0.1 with the feed at /feed; /slow answers only when the latch opens. */
    private static HttpServer feedServer(final CountDownLatch requested, final CountDownLatch release) throws Exception {
        // Port 0 takes any free port; the test reads it back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                requested.countDown();
                try {
                    // The wait is capped at 20 seconds so a test that fails before release still
                    // ends; the feed is sent either way.
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = PlaylistTest.FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void staleMissingExpandSaveAndCancel() throws Exception {
        CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
        HttpServer server = feedServer(requested, release);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        listen("48");
        try {
            Audio338448_PlaylistManager pm = Robolectric.buildService(RedirectedManager.class).create().get();
            savedList("p.json");
            // The 5 ms pause makes the saved file older than the 1 ms MAX_AGE below, which makes
            // it STALE.
            Thread.sleep(5);
            pm.onHandleIntent(intent("48", "LOAD", "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            assertEquals("STALE", status("48"));
            // No MAX_AGE extra is given; a missing file yields NOT_FOUND in the second
            // PLAYLIST_NOT_LOADED.
            pm.onHandleIntent(intent("48", "LOAD", "none.json"));
            assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_NOT_LOADED]", broadcasts("48").toString());
            assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals("NOT_FOUND", received.get(1).getStringExtra(EXTRA + "STATUS"));

            // EXPAND as the screen sends it: the current list is the expander's empty build.
            Playlist.PlaylistExpander screen = new Playlist.PlaylistExpander(context);
            // An expander given no resources, so build returns an empty list that carries only the
            // key and id.
            screen.key = "Audio338448/playlist_4";
            screen.playlistId = "com.obvavik.samiyusuf.Audio338448";
            Audio338448_PlaylistManager.setCurrentPlaylist(screen.build());
            // Names the four arrays and asks for the expanded list to be saved to e.json
            // afterwards.
            Intent expand = intent("48", "EXPAND", "e.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio338448_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio338448_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio338448_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio338448_track_types);
            received.clear();
            feedUrl = base + "/feed";
            pm.onHandleIntent(expand);
            assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts("48").toString());
            Playlist expanded = Audio338448_PlaylistManager.getCurrentPlaylist();
            assertEquals(5, expanded.size());
            assertEquals("http://h/e1.mp3", expanded.getUrl(3));
            assertEquals("First", expanded.getItem(3).description);
            assertEquals("Audio338448/playlist_4", expanded.folder);
            assertTrue(expanded.matches(loaded("e.json")));

            Playlist list = PlaylistTest.fromArrays(context);
            Audio338448_PlaylistManager.setCurrentPlaylist(list);
            received.clear();
            pm.onHandleIntent(intent("48", "SAVE", "s.json"));
            assertEquals("[PLAYLIST_SAVED]", broadcasts("48").toString());
            assertTrue(list.matches(loaded("s.json")));

            feedUrl = base + "/slow";
            received.clear();
            final Audio338448_PlaylistManager worker = pm;
            final Intent slowExpand = expand;
            // Runs on its own thread because the /slow response blocks until release, while this
            // thread must send the CANCEL.
            Thread thread = new Thread(() -> worker.onHandleIntent(slowExpand));
            thread.start();
            // Waits until the request reaches the server, so the cancel hits an EXPAND that is
            // actually running.
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            // Sent through onStartCommand while the worker thread is still blocked in the feed
            // request.
            pm.onStartCommand(intent("48", "CANCEL", null), 0, 2);
            // The join is bounded to ten seconds so a hung expand does not stall the suite.
            thread.join(10000);
            assertEquals("[ERROR]", broadcasts("48").toString());
            assertEquals("CANCELLED_EXPANDING", status("48"));
            // The cancel holds for an EXPAND that was still queued: it ends at once, also with one ERROR.
            pm.onHandleIntent(expand);
            assertEquals("[ERROR, ERROR]", broadcasts("48").toString());
            assertEquals("CANCELLED_EXPANDING", status("48"));
        } finally {
            // Opening the latch first lets any handler still held on /slow return before the
            // server stops.
            release.countDown();
            server.stop(0);
        }
    }
}
