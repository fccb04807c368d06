/*
 * Drives one audio screen end to end under Robolectric. setUp starts a local HTTP server, binds
 * the real AudioService and AudioCacheService so the screen's own bindService calls reach them,
 * reads the screen's title, file and type arrays, then builds the activity. pump is the shared
 * engine: it idles the main looper and hands each newly started service intent to a service
 * instance, so every click, tap or long-press helper ends with a pump. await repeats pump until a
 * condition holds, for work that finishes on other threads. tearDown must restore java.io.tmpdir
 * and stop the server, because both are process-wide.
 */
package com.obvavik.samiyusuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The jobs of an audio screen (its list, a tap and the controls, shuffle and repeat, track info, share, set as,
 * download and delete, refresh) through the real activity and the real services. The test plays the
 * system's part (it binds AudioService and AudioCacheService, runs the services the screen starts, tells the media
 * shadows about the sources) and the media host's, on 127.0.0.1:8765 where the screens' URLs point. A subclass
 * names its screen; the track of each kind is found from the screen's own arrays.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest {

    /**
     * RSS with one item whose enclosure points back at this server, so a screen that expands a
     * feed entry gets exactly one episode; it is served for any path under /feeds/.
     */
    private static final String FEED = "<rss version=\"2.0\"><channel><item><title>Episode one</title>"
            + "<enclosure url=\"http://localhost:8765/tracks/ep1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

    /** The screen under test. */
    protected abstract Class<? extends Activity> screen();

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds both the bound services and those pump creates on first start, keyed by class name;
     * reusing an entry keeps a service's state across starts, and tearDown destroys each entry
     * once.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Intents bound in setUp; pump skips a started intent equal to one of these under
     * FilterComparison (action, data, type, component and categories, not extras), so the bound
     * instances are not started a second time.
     */
    private final List<Intent.FilterComparison> binds = new ArrayList<>();
    /**
     * Every started intent in order, including those pump only records, so a test can look for
     * services that never run here, such as SetRingtoneService.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Saved before setUp changes the property, so tearDown can put it back.
     */
    private final String tmpdir = System.getProperty("java.io.tmpdir");
    private HttpServer server;
    private ActivityController<? extends Activity> controller;
    /**
     * Increases on each delivery, so every onStartCommand gets a distinct start id.
     */
    private int startId;
    Activity activity;
    AudioService audio;
    AudioCacheService cache;
    /**
     * Parallel arrays: index i of titles, files and types describes the same track.
     */
    String[] titles, files;
    List<String> types;

    @Before
    public void setUp() throws Exception {
        try {
            // The fixed port matters because the screens' URLs name 8765; a backlog of 0 lets the
            // system choose its default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            server.createContext("/", x -> {
                String path = x.getRequestURI().getPath();
                // Body chosen by path: any /feeds/ path gets FEED, /7.html a small HTML page,
                // anything else the bytes of "ID3 audio", which is enough for a download to write
                // a non-empty file.
                byte[] body = (path.startsWith("/feeds/") ? FEED : path.equals("/7.html")
                        ? "<html><body>2,1,3,32,2,128,Test Song</body></html>" : "ID3 audio").getBytes();
                x.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
                // The body length is known up front, so the response is sent with a fixed
                // Content-Length.
                x.sendResponseHeaders(200, body.length);
                try (OutputStream out = x.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        } catch (BindException busy) {
            server = null; // the media host stand-in (stubs/media_host.py) serves the same paths there
        }
        // As on a device: a fresh process has no cache map yet, and java.io.tmpdir is the app's cache directory.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Every source reports a 60000 ms duration and no preparation delay, so playback starts at
        // once and seeks such as 1500 ms stay in range without registering each track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset"); // the only descriptors here are assets
        // The START action is part of the bound intent so that it matches the intent the screen
        // binds with; binding before the activity is built means the screen finds the service
        // ready.
        audio = bind(AudioService.class, new Intent("com.obvavik.samiyusuf.audio.action.START", null, app, AudioService.class));
        cache = bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        titles = array("_track_titles");
        files = array("_track_files");
        types = Arrays.asList(array("_track_types"));
        // setup() runs create, start, post-create, resume and visible, the same as a normal
        // launch.
        controller = Robolectric.buildActivity(screen(), new Intent(app, screen())).setup();
        activity = controller.get();
        // Delivers whatever onCreate and onResume started.
        pump();
    }

    @After
    public void tearDown() {
        // The activity's lifecycle ends first, then each service gets onDestroy exactly once,
        // since services holds one entry per class.
        controller.pause().stop().destroy();
        for (Service service : services.values()) {
            service.onDestroy();
        }
        // Static shadow state and system properties outlive the test, so they are reset here.
        DataSource.reset();
        System.setProperty("java.io.tmpdir", tmpdir);
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Creates the service through its lifecycle, records it for pump and tearDown, and has the
     * shadow application answer a bindService for this exact intent with the service's own binder,
     * so the screen talks to the same instance the test asserts on.
     */
    private <T extends Service> T bind(Class<T> type, Intent intent) {
        T service = Robolectric.setupService(type);
        services.put(type.getName(), service);
        binds.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    /** The screen's array of that suffix; none for a screen without tracks, such as the launcher that AppStart shows. */
    private String[] array(String suffix) {
        // getIdentifier returns 0 when the screen defines no such array, and that gives an empty
        // array instead of an exception.
        int id = app.getResources().getIdentifier(screen().getSimpleName() + suffix, "array", app.getPackageName());
        return id == 0 ? new String[0] : app.getResources().getStringArray(id);
    }

    /** Runs the main looper and hands each started intent to its service, as the system would (some are only recorded). */
    @SuppressWarnings("unchecked")
    private void pump() throws Exception {
        // Loops until a looper pass leaves no started intent waiting.
        for (Intent intent; ; ) {
            // Idles before reading, so work posted by the last click can start its services first.
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            started.add(intent);
            String name = intent.getComponent().getClassName();
            // Intents to an already-bound service, or to any class outside these four, are only
            // recorded.
            if (binds.contains(new Intent.FilterComparison(intent))
                    || !name.matches(".*(AudioService|AudioCacheService|FileDownloader|PlaylistManager)")) {
                continue;
            }
            Service service = services.get(name);
            // Created on first start and then kept, so later starts reach the same instance.
            if (service == null) {
                services.put(name, service = Robolectric.buildService((Class<Service>) Class.forName(name)).create().get());
            }
            service.onStartCommand(intent, 0, ++startId);
            // An IntentService handles its intents on its own looper, read here from the private
            // mServiceLooper field; idling that looper runs onHandleIntent before pump goes on.
            if (service instanceof IntentService) {
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
        }
    }

    /** Pumps until the condition holds, for the screen's background tasks (10 s at most). */
    private void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each pump, so one that already holds costs nothing; each
        // round sleeps 10 ms for worker threads and fails once 10000 ms have passed.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump();
        }
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A RecyclerView binds children only after measure and layout; a 1080 by 8000 box makes
        // every row of a short list bind at once, so rows() and findViewHolderForAdapterPosition
        // can see them all.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    private List<String> rows() {
        List<String> shown = new ArrayList<>();
        RecyclerView list = list();
        // Only bound children are read, so a row lying beyond 8000 px would be missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return shown;
    }

    /** The row of the screen's first track of a kind ("asset", "remote", "stream"). */
    private int row(String type) {
        // Finds the first track of the kind in the arrays, then looks up its title among the shown
        // rows, since the screen may order rows differently; for types [asset, remote, stream],
        // row("remote") looks for titles[1].
        int at = rows().indexOf(titles[types.indexOf(type)]);
        assertTrue(type, at >= 0);
        return at;
    }

    private void tap(int row) throws Exception {
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        pump();
    }

    /** Long-presses a row and picks the context-menu entry of that group. */
    private void longPress(int row, int group) throws Exception {
        // select does the pick without pumping; longPress adds the pump, so that effects reach the
        // services.
        select(row, group);
        pump();
    }

    private void select(int row, int group) {
        // A real context menu built from the row view, so the screen's own menu code fills it; the
        // first item with the requested group id is chosen.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no entry " + group + " on row " + row);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        pump();
    }

    private String info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives "" when no dialog is showing or the view is missing or not text, so await keeps
        // polling instead of throwing while the dialog loads.
        View field = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return field instanceof TextView ? ((TextView) field).getText().toString() : "";
    }

    @Test
    public void opensWithItsTracksListedAndUpReturnsToTheLauncher() {
        for (int i = 0; i < titles.length; i++) {
            // Feed entries may be expanded into episodes, so only the other kinds must appear by
            // title.
            assertTrue(titles[i], types.get(i).equals("feed") || rows().contains(titles[i]));
        }
        // Home must be handled, start MainActivity with CLEAR_TOP and finish the screen.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatRowOnceTheServiceAndTheListAreReady() throws Exception {
        // The screen is rebuilt with the extra, so it sees AutoPlayTrack on its first create; 1
        // means the second row.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(screen(), new Intent(app, screen()).putExtra("AutoPlayTrack", 1)).setup();
        activity = controller.get();
        pump();
        assertTrue(audio.isPlaying());
        assertEquals(rows().get(1), audio.getCurrentItem().title);
        // Stopped, then the screen is recreated (a rotation): the launch track is not played again.
        click(R.id.stop);
        // recreate gives the new instance the same launch intent, AutoPlayTrack included.
        controller.recreate();
        activity = controller.get();
        pump();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollow() throws Exception {
        tap(0);
        assertTrue(audio.isPlaying());
        assertEquals(rows().get(0), audio.getCurrentItem().title);
        // While playing, the pause control is the visible one; after a pause the play control
        // takes its place.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals(rows().get(1), audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(rows().get(0), audio.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true); the check below takes progress
        // as milliseconds and allows up to 1000 ms of playback between the seek and the read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        pump();
        assertTrue(audio.getPosition() >= 1500 && audio.getPosition() < 2500);
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    @Test
    public void shuffleAndRepeatChangeWithAToastAndAreKept() throws Exception {
        // The modes are stored under the AudioActivity preference file as enum names.
        SharedPreferences prefs = app.getSharedPreferences("com.obvavik.samiyusuf.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledAsset() throws Exception {
        // The metadata key "asset" matches the descriptor transform in setUp, which names every
        // asset descriptor the same way, so the tag is found whichever asset the row opens.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        longPress(row("asset"), 6);
        await(() -> info(R.id.artist_text).equals("Test Artist"));
    }

    @Test
    public void trackInfoOfAnAssetGoesOnWhenTheScreenIsRecreatedWhileItsListStillLoads() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        // The pick is not pumped, so the info request is still pending when the screen is
        // recreated.
        select(row("asset"), 6);
        controller.recreate();
        activity = controller.get();
        // The system shows the restored progress dialog again before the list is loaded.
        activity.showDialog(3);
        await(() -> info(R.id.artist_text).equals("Test Artist"));
    }

    @Test
    public void trackInfoShowsTheStatusOfTheLiveStream() throws Exception {
        longPress(row("stream"), 6);
        // Polls the status field of the info dialog until it holds the online status text.
        await(() -> info(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_status_online)));
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        int at = row("remote");
        longPress(at, 4);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // listening_to formatted with an empty argument and trimmed gives the fixed prefix of the
        // text, so the check holds whatever fills the placeholder.
        assertTrue(text, text.startsWith(activity.getString(R.string.listening_to, "").trim()));
        // The shared text must carry both the shown title and the remote track's URL from the
        // files array.
        assertTrue(text, text.contains(rows().get(at)) && text.contains(files[types.indexOf("remote")]));
    }

    @Test
    public void setAsAlarmStartsSetRingtoneServiceWithTheItem() throws Exception {
        // Permissions and mounted external storage are set before the press; SetRingtoneService is
        // not among the services pump runs, so its intent is looked for in started.
        shadowOf(app).grantPermissions("android.permission.WRITE_SETTINGS", "android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int at = row("asset");
        longPress(at, 3);
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                AudioItem item = intent.getParcelableExtra("com.obvavik.samiyusuf.SetRingtoneService.AUDIO_ITEM");
                assertEquals(rows().get(at), item.title);
                // The default of 0 makes a missing ringtone type fail the comparison.
                assertEquals(RingtoneManager.TYPE_ALARM, intent.getIntExtra("com.obvavik.samiyusuf.SetRingtoneService.RINGTONE_TYPE", 0));
                return;
            }
        }
        fail("SetRingtoneService not started");
    }

    @Test
    public void downloadPutsTheTrackInTheCacheAndDeleteRemovesIt() throws Exception {
        // The remote URL is the key the cache uses for the track.
        String url = files[types.indexOf("remote")];
        longPress(row("remote"), 12);
        // The download runs through pumped services and possibly other threads, so it is awaited.
        await(() -> cache.isDownloaded(url));
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());
        longPress(row("remote"), 19);
        // Delete must remove both the file and the downloaded flag.
        await(() -> !file.exists() && !cache.isDownloaded(url));
    }

    @Test
    public void refreshExpandsAndSavesTheFeedListWhereItIsExpandable() throws Exception {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // A screen without a feed track has no refresh item at all.
        if (!types.contains("feed")) {
            assertNull(refresh);
            return;
        }
        assertNotNull(refresh);
        File saved = new File(app.getFilesDir(), screen().getSimpleName() + "_playlist.json");
        // The saved list must already exist from the screen's start; deleting it first shows that
        // the refresh writes it again.
        assertTrue(saved.delete());
        activity.onOptionsItemSelected(refresh);
        pump();
        // The one feed item in FEED yields at least one episode, so the row count cannot fall
        // below the number of tracks; with three types, one of them a feed, at least three rows
        // stay.
        assertTrue(saved.exists());
        // The feed entry gives way to its episodes.
        assertTrue(rows().toString(), !rows().contains(titles[types.indexOf("feed")]) && rows().size() >= types.size());
    }
}
