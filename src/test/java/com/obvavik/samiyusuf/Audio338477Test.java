/*
 * Drives the Audio338477 screen end to end under Robolectric. A local HttpServer serves the feed
 * and status pages in place of the media host, and RedirectedManager reads the screen's arrays
 * with that server's address swapped in. The test plays the system's part: it passes each started
 * service intent to the manager or to AudioService and idles the main looper. The cases cover
 * loading and saving the playlist, playing a tapped row, the track-info dialog for a bundled track
 * and for the live stream, and the playback controls.
 */
package com.obvavik.samiyusuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio338477Test {

    /**
     * Static because Robolectric builds RedirectedManager itself with no arguments; setUp sets it
     * to the server's address for each test.
     */
    static volatile String base;

    /** PM77 reading the screen's arrays with the media host's address pointed at the test's server. */
    public static class RedirectedManager extends Audio338477_PlaylistManager {
        @Override
        public Resources getResources() {
            return PlaylistManagerTest.redirected(super.getResources(), "http://localhost:8765", base);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger statusHits = new AtomicInteger();
    /**
     * Volatile because the server thread reads it while a test swaps it. This sample shows as 3
     * listeners, 2 unique, peak 5, max 32 and 64 kbps, with the whole title after the sixth comma
     * and &amp; shown as &.
     */
    private volatile String statusPage = "<html><body>3,1,5,32,2,64,Morning Song, live &amp; loud</body></html>";
    private final List<ActivityController<Audio338477>> screens = new ArrayList<>();
    private HttpServer server;
    private AudioService service;
    private RedirectedManager manager;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port. /7.html answers with statusPage and counts the
        // hit, and any other path gets PlaylistTest.FEED.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = (status ? statusPage : PlaylistTest.FEED).getBytes("UTF-8");
            statusHits.addAndGet(status ? 1 : 0);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        manager = Robolectric.buildService(RedirectedManager.class).create().get();
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding from the screen then returns this same service instance, so the test's
        // onStartCommand calls and the screen share its state.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test, so no screen of it may stay registered.
        for (ActivityController<Audio338477> screen : screens) {
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
        }
        manager.onDestroy();
        service.onDestroy();
        // Clears the static DataSource state, such as the file descriptor transform that two tests
        // set.
        DataSource.reset();
        server.stop(0);
    }

    private ActivityController<Audio338477> open() {
        // setup() takes the screen through create, start and resume; the controller is recorded so
        // tearDown can destroy it if the test did not.
        ActivityController<Audio338477> screen = Robolectric.buildActivity(Audio338477.class).setup();
        screens.add(screen);
        return screen;
    }

    /**
     * Hands the screen's manager intents to the manager and its AudioService intents to the service, as the system
     * would; returns the manager's actions.
     */
    private List<String> runManager() {
        List<String> actions = new ArrayList<>();
        // Runs intents on the test thread in the order they were started. Idling after each one
        // lets broadcasts and posted work land before the next runs. Intents for any other
        // component are taken off the queue and not run.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(Audio338477_PlaylistManager.class.getName())) {
                manager.onHandleIntent(i);
                // Only the action's suffix is kept, so ...action.LOAD is recorded as LOAD.
                actions.add(i.getAction().replace("com.obvavik.samiyusuf.Audio338477.PlaylistManager.action.", ""));
            } else if (i.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }

    private static List<String> titles(Audio338477 screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only rows that are laid out are children, so this counts on the tall h1000dp screen
        // fitting the whole playlist.
        for (int i = 0; i < recycler.getChildCount(); i++)
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    /** Long-presses the row, picks Track info and waits for the info dialog; returns what it shows. */
    private static String trackInfo(Audio338477 screen, int position) throws Exception {
        // Robolectric's showDialog prepares a managed dialog only when it creates it, so the last one is dropped.
        screen.removeDialog(2);
        row(screen, position).performLongClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // The lookup finishes off the main thread, so this polls every 10 ms, idling the looper,
        // until the support AlertDialog of the info view replaces the framework one of the menu.
        // It fails after 10 seconds.
        for (long end = System.currentTimeMillis() + 10000;
             !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shown(ShadowDialog.getLatestDialog());
    }

    private static String shown(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView text = (TextView) dialog.findViewById(id);
            if (text.getVisibility() == View.VISIBLE)
                texts.add(text.getText().toString());
        }
        // Only visible fields are joined, in a fixed order, so "Live radio|A live stream" means
        // artist, album, year and SHOUTCAST were hidden.
        return String.join("|", texts);
    }

    private static View row(Audio338477 screen, int position) {
        // The child index equals the list position only while no row has scrolled off the top.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    @Test
    public void expandsItsFeedThroughItsManager_andLoadsTheSavedListNextTime() {
        ActivityController<Audio338477> first = open();
        // The first open asks for LOAD then EXPAND, and the destroy asks for SAVE. The second open
        // asks only for LOAD, reads back FRESH and shows the same five tracks.
        assertEquals("[LOAD, EXPAND]", runManager().toString());
        String tracks = "[Track one, Track two, Live radio, Episode 1, Episode 2]";
        assertEquals(tracks, titles(first.get()).toString());
        first.stop().destroy();
        assertEquals("[SAVE]", runManager().toString());

        Audio338477 second = open().get();
        assertEquals("[LOAD]", runManager().toString());
        assertEquals("FRESH", Audio338477_PlaylistManager.readStatus(second).name());
        assertEquals(tracks, titles(second).toString());
    }

    @Test
    public void aTapPlaysTheTrackThroughAudioService_andItsRowIsMarked() {
        String remote = base + "/tracks/track2.wav";
        // Registers a 1000 ms duration for the remote track so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audio338477 screen = open().get();
        runManager();
        row(screen, 1).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(service.getPlayAction(), play.getAction());
        // Row 1 maps to track index 1 in the play intent that the screen starts.
        assertEquals(1, play.getIntExtra("com.obvavik.samiyusuf.extra.TRACK_INDEX", -1));
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(remote, service.getCurrentItem().url);
        // The playing row has a left compound drawable on its title, and the other rows have none.
        assertNotNull(((TextView) row(screen, 1).findViewById(R.id.row_title)).getCompoundDrawables()[0]);
        assertNull(((TextView) row(screen, 0).findViewById(R.id.row_title)).getCompoundDrawables()[0]);
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack_andTheStatusOfTheLiveStream_fetchedNoMoreOnceItHeldNone()
            throws Exception {
        // File descriptors are keyed as asset@offset, so the DataSource built here from the
        // asset's descriptor matches the one the screen's retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = app.getAssets().openFd("Audio338477/playlist_2/track1.wav");
        DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2003");
        ActivityController<Audio338477> controller = open();
        runManager();
        String assetInfo = "Track one|Test Artist|2003|A bundled track";
        // Title and description come from the item, artist and year from the tags; the file has no
        // album, so that field is left out.
        assertEquals(assetInfo, trackInfo(controller.get(), 0));
        controller.recreate();
        // Recreating the screen saves the list and loads it back through the manager.
        assertEquals("[SAVE, LOAD]", runManager().toString());
        // Robolectric keeps no managed dialog across recreation; the system would show dialog 2 again.
        controller.get().showDialog(2);
        assertEquals(assetInfo, shown(ShadowDialog.getLatestDialog()));

        // The first live-stream lookup fetches /7.html and shows the parsed status.
        assertEquals("Live radio\n\nMorning Song, live & loud|Stream online\nListeners: 3 (unique: 2)\nPeak listeners: 5\n"
                + "Max listeners: 32\nBitrate: 64 kbps|A live stream", trackInfo(controller.get(), 2));
        statusPage = "<html><body>Server busy</body></html>";
        // The busy page carries no info, so this lookup shows only the item's text and marks the
        // URL as failed. The next lookup does not fetch, leaving two hits in all.
        assertEquals("Live radio|A live stream", trackInfo(controller.get(), 2));
        assertEquals("Live radio|A live stream", trackInfo(controller.get(), 2));
        assertEquals(2, statusHits.get());
    }

    @Test
    public void theControlsFollowTheServiceAndPauseSkipAndStopIt_andShuffleIsSaved() {
        // Every source gets a 60000 ms duration, which is shown as 1:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Audio338477 screen = open().get();
        runManager();
        row(screen, 0).performClick();
        // The tap starts AudioService with track 0, and this call hands that intent to the
        // service.
        runManager();
        assertEquals("Track one", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        screen.findViewById(R.id.pause).performClick();
        runManager();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.next).performClick();
        runManager();
        assertTrue(service.isPlaying());
        assertEquals("Track two", service.getCurrentItem().title);
        screen.findViewById(R.id.stop).performClick();
        runManager();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // The shuffle mode is written to the shared preferences at once, with no service round
        // trip.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", app.getSharedPreferences("com.obvavik.samiyusuf.AudioActivity", 0).getString("PLAYLIST_MODE", null));
    }
}
