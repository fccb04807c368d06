/*
 * Tests AudioService on its own, with no activity. setUp registers media info for the three
 * sources of a three-track list (an asset, a remote URL and a live URL), registers a receiver that
 * turns each local broadcast into a string in events, and creates the service. Tests build the
 * list with list(), deliver start intents through send(), which idles the main looper so that
 * posted broadcasts arrive, and compare events in order with assertEvents, which then clears them.
 * The static onPlaylistExpanded and onPlaylistLoaded are called directly, as a loader would call
 * them.
 */
package com.obvavik.samiyusuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Common prefix of the service's extra keys.
     */
    private static final String X = "com.obvavik.samiyusuf.extra.";
    /**
     * Only the media shadow sees these URLs, matched against the MediaInfo registered in setUp.
     */
    private static final String REMOTE = "http://127.0.0.1:8/two.mp3", LIVE = "http://127.0.0.1:8/live";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        // Each open gives a new descriptor, so an asset source is known by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Registered under the same "asset@offset" key the transform gives, so the player
        // recognises the file whenever the service opens it; the 1000 ms duration is what makes a
        // track end after one second of idling.
        AssetFileDescriptor fd = app.getAssets().openFd("Audio338448/playlist_4/track1.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), new MediaInfo(1000, 0));
        fd.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new MediaInfo(1000, 0));
        // An empty cache map: nothing counts as downloaded, so REMOTE streams unless a test
        // registers a map.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
            filter.addAction("com.obvavik.samiyusuf.broadcast." + b);
        // An intent matches only if all of its categories are in the filter, so broadcasts that
        // carry DEFAULT still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A state change is recorded as its state, a title change as its text, and
                // anything else as "ERROR " plus the message.
                String s = intent.getStringExtra(X + "STATE");
                if (s == null) s = intent.getStringExtra(X + "NOW_PLAYING_TEXT");
                events.add(s != null ? s : "ERROR " + intent.getStringExtra(X + "ERROR_MESSAGE"));
            }
        }, filter);
        Intent start = new Intent("com.obvavik.samiyusuf.audio.action.START", null, app, AudioService.class);
        service = Robolectric.buildService(AudioService.class, start).create().get();
        // The binder must refer back to this very instance.
        assertSame(service, ((ServiceBinder) service.onBind(start)).serviceReference.get());
    }

    private Playlist list(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Test");
        // The key is the asset folder, so "track1.wav" resolves to the asset opened in setUp;
        // index 0 is the asset, 1 the remote track and 2 the stream.
        expander.key = "Audio338448/playlist_4";
        return expander.expand(new String[] {"track1.wav", REMOTE, LIVE}, new String[] {"One", "Two", "Live"},
                new String[] {"", "", ""}, new String[] {"asset", "remote", "stream"}).build();
    }

    private void send(String action, int index) {
        // Every delivery uses start id 1; these tests never depend on stopSelf ids.
        service.onStartCommand(new Intent(action).putExtra(X + "TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertEvents(String... expected) {
        assertEquals(Arrays.asList(expected), events);
        events.clear();
    }

    @Test
    public void playPauseStopNextAndPrevious() {
        service.setPlaylist(list("a"));
        send(service.getPlayAction(), 1);
        // A new track reports Preparing, then its title as now-playing text, then Playing.
        assertEvents("Preparing", "Two", "Playing");
        assertEquals(REMOTE, service.getCurrentItem().url);
        // With no cache entry the remote track is streamed.
        assertTrue(service.isStreaming() && !service.isStopped());
        send(service.getPauseAction(), 0);
        send(service.getPlayAction(), 1);
        // Resuming the same track skips Preparing and the title.
        assertEvents("Paused", "Playing");
        send(service.getPrevAction(), 0);
        assertEvents("Preparing", "One", "Playing");
        assertEquals("One", service.getTrackTitle());
        send(service.getNextAction(), 0);
        assertEvents("Preparing", "Two", "Playing");
        send(service.getStopAction(), 0);
        assertEvents("Stopped");
        assertTrue(service.isStopped() && !service.hasTrack());
    }

    @Test
    public void downloadedFilePlaysFromTheCacheWhileItIsThere() throws IOException {
        String tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // The map is built while tmpdir points at the app cache, as on a device, and the property
        // is restored right after.
        AudioCacheMap cache = new AudioCacheMap(8, null);
        System.setProperty("java.io.tmpdir", tmpdir);
        File file = new File(cache.getDirectory(), "two.mp3");
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        // Path and flag are set before registration, so the service sees REMOTE as downloaded.
        cache.setTargetPath(REMOTE, file.getPath());
        cache.setFlag(REMOTE, true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        // The cached file is a separate source for the player and needs its own media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(REMOTE)), new MediaInfo(1000, 0));
        service.setPlaylist(list("a"));
        send(service.getPlayAction(), 1);
        assertEvents("Preparing", "Two", "Playing");
        assertFalse(service.isStreaming());
        // Still flagged, but the system cleared the cache directory: the track is streamed.
        assertTrue(file.delete());
        send(service.getPlayAction(), 1);
        assertTrue(service.isStreaming());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        service.setPlaylist(list("a"));
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        events.clear();
        // Idling one track length ends track 0; with ONE_TRACK the same track starts again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEvents("Preparing", "One", "Playing");
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // From index 2, the last track, ALL_TRACKS wraps the end round to index 0.
        send(service.getPlayAction(), 2);
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEvents("Preparing", "One", "Playing");
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void unplayableSourceBroadcastsError() {
        // Makes setting this source throw, so the error broadcast comes before Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("no stream"));
        service.setPlaylist(list("a"));
        send(service.getPlayAction(), 2);
        assertEvents("Preparing", "Live", "ERROR java.io.IOException: no stream", "Stopped");
    }

    @Test
    public void playForAnotherListLoadsItFirst() {
        service.setPlaylist(list("a"));
        Intent load = new Intent("load").setClassName(app, "LoadingService");
        Intent play = new Intent("com.obvavik.samiyusuf.audio.action.PLAY").putExtra(X + "TRACK_INDEX", 1).putExtra(X + "PLAYLIST_ID", "b")
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0));
        // A play for playlist "b" while "a" is loaded fires the load PendingIntent instead of
        // playing.
        service.onStartCommand(play, 0, 1);
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        // Of these three expansions, only one more load intent results, and the expansion of "c"
        // starts nothing.
        AudioService.onPlaylistExpanded(list("c"));
        AudioService.onPlaylistExpanded(list("b"));
        AudioService.onPlaylistExpanded(list("b"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertNull(shadowOf(app).getNextStartedService());
        AudioService.onPlaylistLoaded(list("c"));
        // Only the load of "b" plays, at the track index the play intent asked for.
        AudioService.onPlaylistLoaded(list("b"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEvents("Preparing", "Two", "Playing");
        assertEquals("b", service.getPlaylist().id);
        send(service.getStopAction(), 0);
        // After a stop, a later load of "b" does not restart playback; only Stopped is seen.
        AudioService.onPlaylistLoaded(list("b"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEvents("Stopped");
    }
}
