/*
 * Tests AudioCacheService through a bound service and ServiceHost, whose url serves the audio and
 * whose count() tallies the cache broadcasts. Each test starts by binding and switching to
 * audio_cache.dat. The cases are a download followed by a delete, a download that finishes after a
 * file switch, cancelling a queued download, and saving, reloading and merging cache maps.
 */
package com.obvavik.samiyusuf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action names are this prefix plus DOWNLOADED, ALREADY_IN_CACHE or DELETED, the three that
     * the host counts.
     */
    private static final String BROADCAST = "com.obvavik.samiyusuf.AudioCache.broadcast.";
    private static final String FILE = "audio_cache.dat";

    private ServiceHost host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED");
        service = startCache();
    }

    @After
    public void tearDown() {
        // The table of maps is static and outlives a test, as do the receivers of a live service.
        AudioCacheService.registerCacheMap(FILE, null);
        AudioCacheService.registerCacheMap("Audio338448_cache.dat", null);
        controller.destroy();
        host.stop();
    }

    /**
     * A screen's start: bind and switch to the screen's cache file, which the loader reads.
     */
    private AudioCacheService startCache() throws Exception {
        controller = Robolectric.buildService(AudioCacheService.class).create().bind();
        controller.get().setCurrentFile(FILE);
        host.pump();
        return controller.get();
    }

    @Test
    public void downloadLandsInTheCacheOnceAndDeleteCachedRemovesIt() throws Exception {
        String uri = host.url + "/track.mp3";
        // downloadDefault returns true both when it starts a download and when the item is already
        // cached.
        assertTrue(service.downloadDefault(uri));
        host.pump();

        File file = new File(service.getFilePath(uri));
        // The cached file sits directly in the cache directory and holds exactly the bytes that
        // were served.
        assertEquals(service.getCachePath(), file.getParent());
        // The screens ask for the path by the item's file name.
        assertEquals(file.getPath(), service.getFilePath(service.getItem(uri).fileName));
        assertArrayEquals(ServiceHost.AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertEquals(1, host.count(BROADCAST + "DOWNLOADED"));
        // The foreground notification is stopped once the download ends.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Already there: no download and no "Downloading" notification.
        assertTrue(service.downloadDefault(uri));
        host.pump();
        assertEquals(1, host.count(BROADCAST + "ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The screen leaves at once: the delete ends after the service is gone, in the map that held the item.
        assertTrue(service.deleteCached(uri));
        controller.unbind().destroy();
        host.await(() -> host.count(BROADCAST + "DELETED") == 1);
        assertFalse(file.exists());
        // getCacheMap(FILE) still returns the map after the service is destroyed, and the deleted
        // item is no longer downloaded in it.
        assertFalse(AudioCacheService.getCacheMap(FILE).isDownloaded(uri));
    }

    @Test
    public void downloadFinishedAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        String uri = host.url + "/track.mp3";
        service.downloadDefault(uri);
        // Switching before the pump means the download completes while another file is current.
        service.setCurrentFile("Audio338448_cache.dat");
        host.pump();

        // AudioCacheUpdater wrote it into audio_cache.dat, and the service reported it.
        AudioCacheMap saved = new AudioCacheMap(16, null);
        saved.readFrom(host.app.openFileInput(FILE));
        assertTrue(saved.isDownloaded(uri));
        assertEquals(1, host.count(BROADCAST + "DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadOfAQueuedDownloadEndsCancelled() throws Exception {
        String uri = host.url + "/slow.mp3";
        service.downloadDefault(uri);
        // The downloader runs on its own thread; until the main looper runs, the item stays QUEUED.
        host.startNext();
        // Fails unless host.requested is counted down within 10 seconds.
        assertTrue(host.requested.await(10, TimeUnit.SECONDS));
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(uri).state);
        service.cancelDownload(uri);
        host.startNext();
        // host.release is counted down only after the cancel, and the cached file must not exist
        // afterwards.
        host.release.countDown();
        host.pump();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedMapLoadsBackAndLoadAndMergeTakesInAnotherFile() throws Exception {
        service.setItemFlag("http://a/1.mp3", true);
        service.setItemState("http://a/1.mp3", CacheItem.CacheState.DOWNLOADED);
        // Destroying saves the flag and the DOWNLOADED state to audio_cache.dat, which the reload
        // below reads.
        controller.unbind().destroy();
        host.pump();

        // A new process: no map is registered, so the current file is read back; an item changed before stays.
        AudioCacheService.registerCacheMap(FILE, null);
        controller = Robolectric.buildService(AudioCacheService.class).create().bind();
        service = controller.get();
        // Set before setCurrentFile reads the file; the assert below shows that the read keeps it.
        service.setItemState("http://a/3.mp3", CacheItem.CacheState.QUEUED);
        service.setCurrentFile(FILE);
        host.pump();
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://a/3.mp3").state);
        assertTrue(service.isDownloaded("http://a/1.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem("http://a/1.mp3").state);

        AudioCacheMap other = new AudioCacheMap(16, null);
        other.setState("http://a/2.mp3", CacheItem.CacheState.QUEUED);
        other.writeTo(host.app.openFileOutput("Audio338442_cache.dat", 0));
        service.loadAndMerge("Audio338442_cache.dat");
        // loadAndMerge removes its source file once merged, so the file's absence means the merge
        // is done.
        host.await(() -> !host.app.getFileStreamPath("Audio338442_cache.dat").exists());
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://a/2.mp3").state);
        // Merging adds the other file's items without dropping those already held.
        assertTrue(service.isDownloaded("http://a/1.mp3"));
    }
}
