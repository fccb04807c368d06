/*
 * Drives FileDownloader through ServiceHost against a local HTTP server, and checks the file
 * written and the local broadcasts sent. Each test first queues start intents with startDownload.
 * It then uses pump or startNext to deliver them and run the service's queue, and reads
 * host.broadcasts and host.count. The cancel test sends start and cancel intents one at a time
 * while the server holds /slow.mp3 open on ServiceHost's latches. That way the cancel arrives
 * during a running download, and a second download is still waiting behind it.
 */
package com.obvavik.samiyusuf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private ServiceHost host;
    private File dest;

    @Before
    public void setUp() throws Exception {
        // ServiceHost records only broadcasts with these five actions, so the list indexes and
        // counts below see nothing else.
        host = new ServiceHost(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR);
        dest = new File(host.app.getFilesDir(), "track.mp3");
    }

    @After
    public void tearDown() {
        // stop must run after each test: it unregisters the receiver, destroys the services and
        // opens release, so a request still held on /slow.mp3 returns before the server stops.
        host.stop();
    }

    /**
     * Only queues the intent with the application; nothing runs until startNext or pump delivers
     * it. The server sends .html paths as text/html, which is the one type listed as unacceptable
     * here.
     */
    private void startDownload(String path, File to) {
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, host.url + path)
                .putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath())
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                        new ArrayList<>(Collections.singletonList("text/html"))));
    }

    @Test
    public void downloadLandsInTheFileWithItsBroadcasts() throws Exception {
        startDownload("/a.mp3", dest);
        host.pump();

        // The server always sends ServiceHost.AUDIO with its length as Content-Length, so the file
        // must hold exactly those bytes.
        assertArrayEquals(ServiceHost.AUDIO, Files.readAllBytes(dest.toPath()));
        // The server stores the Accept header of the last request, which shows that the extra
        // reached the HTTP request.
        assertEquals("audio/*", host.acceptHeader);
        // The expected order is DOWNLOADING, then one PROGRESS whose total equals the
        // Content-Length, then DOWNLOADED carrying the destination path.
        assertEquals(FileDownloader.BROADCAST_DOWNLOADING, host.broadcasts.get(0).getAction());
        Intent progress = host.broadcasts.get(1);
        assertEquals(FileDownloader.BROADCAST_PROGRESS, progress.getAction());
        assertEquals(ServiceHost.AUDIO.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        Intent done = host.broadcasts.get(2);
        assertEquals(FileDownloader.BROADCAST_DOWNLOADED, done.getAction());
        assertEquals(dest.getPath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
    }

    @Test
    public void refusedMimeTypeEndsInErrorWithNoFile() throws Exception {
        // The server answers /page.html as text/html, which is in the refused list, so the
        // download must end in one ERROR and no file.
        startDownload("/page.html", dest);
        host.pump();

        assertEquals(1, host.count(FileDownloader.BROADCAST_ERROR));
        assertEquals(0, host.count(FileDownloader.BROADCAST_DOWNLOADED));
        assertFalse(dest.exists());
    }

    @Test
    public void cancelOfTheRunningDownloadGivesOneCancelledAndTheQueuedOneStillLands() throws Exception {
        File queued = new File(host.app.getFilesDir(), "next.mp3");
        startDownload("/slow.mp3", dest);
        // startNext delivers the first intent. The wait below returns once the server has the
        // /slow.mp3 request, and the body then stays held until release is counted down.
        Service downloader = host.startNext();
        assertTrue(host.requested.await(10, TimeUnit.SECONDS));
        startDownload("/next.mp3", queued);
        host.startNext();
        // A cancel aimed at the running download by its URI, delivered while /next.mp3 is already
        // queued behind it.
        host.app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, host.url + "/slow.mp3"));
        host.startNext();
        // A cancel-all with no extras at all.
        host.app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class));
        host.startNext();
        // On a device, a service that stops itself drops the downloads still queued.
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        // Opening the latch lets the held response finish; pump then runs the rest of the queue,
        // including /next.mp3.
        host.release.countDown();
        host.pump();

        // Two cancels arrived, one by URI and one with no extras, yet exactly one CANCELLED is
        // expected, with no partial file and the queued download intact.
        assertEquals(1, host.count(FileDownloader.BROADCAST_CANCELLED));
        assertEquals(0, host.count(FileDownloader.BROADCAST_ERROR));
        assertFalse(dest.exists());
        assertEquals(1, host.count(FileDownloader.BROADCAST_DOWNLOADED));
        assertArrayEquals(ServiceHost.AUDIO, Files.readAllBytes(queued.toPath()));
    }
}
