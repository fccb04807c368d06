/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * through local broadcasts: downloading, progress, downloaded, cancelled or error. onHandleIntent
 * reads the source URL, destination path and options from the intent. downloadFile then fetches
 * through FileFetcher while holding a Wi-Fi lock, and ProgressReporter turns byte counts into
 * broadcasts. Cancel requests are checked in onStartCommand, outside the worker thread, so they
 * can take effect while a download runs; they set the volatile cancelled flags on both the service
 * and the current reporter. Each broadcast carries the request's own extras, so receivers can
 * match it to their request.
 */
package com.obvavik.samiyusuf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Action for a cancel request. Its FROM_URI and TIMESTAMP extras select which download to
     * stop.
     */
    public static final String ACTION_CANCEL = "com.obvavik.samiyusuf.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.obvavik.samiyusuf.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.obvavik.samiyusuf.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.obvavik.samiyusuf.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.obvavik.samiyusuf.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.obvavik.samiyusuf.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.obvavik.samiyusuf.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE = "com.obvavik.samiyusuf.extra.OVERWRITE";
    public static final String EXTRA_ACCEPT_HEADER = "com.obvavik.samiyusuf.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.obvavik.samiyusuf.extra.UNACCEPTABLE_MIME_TYPES";

    public static final String BROADCAST_DOWNLOADING = "com.obvavik.samiyusuf.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.obvavik.samiyusuf.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.obvavik.samiyusuf.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.obvavik.samiyusuf.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.obvavik.samiyusuf.FileDownloader.broadcast.ERROR";

    /**
     * onStartCommand sets this on cancel and the worker thread reads it after the fetch, so it is
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * URL and request time of the download now running. onStartCommand compares cancel requests
     * against these.
     */
    private volatile String sourceUrl;
    private volatile long timestamp;
    LocalBroadcastManager localBroadcastManager;

    volatile ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the current download, if any, as cancelled when the service is torn down, on the
        // service and on its reporter.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already acted on in onStartCommand, so nothing is left to do when
        // they reach the worker queue.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // A cancel stops only the download it matched; the next one in the queue starts uncancelled.
        cancelled = false;
        sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without this extra, an existing destination file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUrl == null || toPath == null) {
            broadcastError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File destFile = downloadFile(sourceUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancel wins over the result: the cancelled broadcast goes out whether the fetch
        // finished or failed. A null destFile without a cancel means an error was already
        // broadcast.
        if (cancelled) {
            broadcastCancelled(sourceUrl, intent);
        } else {
            if (destFile != null) {
                broadcastDownloaded(sourceUrl, destFile.getAbsolutePath(), intent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long time = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero on either side skips the time check. Otherwise a cancel stamped earlier
                // than the running request is ignored; for example, a download stamped 2000 is not
                // stopped by a cancel stamped 1500.
                boolean timesMatch = (time == 0 || timestamp == 0 || time >= timestamp);

                // A cancel with no URL stops whatever is running and an empty URL matches nothing.
                // Any other URL must equal the current one, with the times matching.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUrl) && timesMatch)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }
        // Passing every intent to the superclass also queues cancels for onHandleIntent, which
        // then skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        File result = null;
        if (fromUri != null && toPath != null) {
            File dest = new File(toPath);
            // A directory path takes a file name guessed from the URL. The
            // IllegalArgumentException is not an IOException, so it is not caught below and leaves
            // onHandleIntent.
            if (dest.isDirectory()) {
                String name = URLUtil.guessFileName(fromUri, null, null);
                if (name == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                dest = new File(dest, name);
            }

            // With overwrite off, an existing file counts as downloaded, with no network access
            // and no downloading broadcast.
            if (!overwrite && dest.exists()) {
                result = dest;
            } else {
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // The lock is not reference counted, so the single release in finally
                        // frees it however acquire went.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    String toFile = dest.getAbsolutePath();

                    broadcastDownloading(fromUri, toFile, intent);

                    // The reporter gets its own copy of the request intent for progress
                    // broadcasts. It is kept in the field so onStartCommand and onDestroy can flag
                    // it.
                    progressListener = new ProgressReporter(fromUri, new Intent(intent));
                    // A cancel that came before the reporter existed holds for it too.
                    if (cancelled) {
                        progressListener.cancelled = true;
                    }
                    FileFetcher.fetch(fromUri, dest, acceptHeader, unacceptableMimeTypes, progressListener);
                    result = dest;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), intent);
                } finally {
                    // isHeld keeps the release from running on a lock whose acquire failed.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return result;
    }

    private void broadcastDownloading(String fromUri, String toFile, Intent intent) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_DOWNLOADING);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // Copies every extra of the request first, so the FROM_URI and TO_PATH put next
            // override the request's own values.
            notifyIntent.putExtras(intent.getExtras());
        }
        notifyIntent.putExtra(EXTRA_FROM_URI, fromUri);
        notifyIntent.putExtra(EXTRA_TO_PATH, toFile);
        localBroadcastManager.sendBroadcast(notifyIntent);
    }

    private void broadcastDownloaded(String fromUri, String toFile, Intent intent) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_DOWNLOADED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            notifyIntent.putExtras(intent.getExtras());
        }
        notifyIntent.putExtra(EXTRA_FROM_URI, fromUri);
        notifyIntent.putExtra(EXTRA_TO_PATH, toFile);
        localBroadcastManager.sendBroadcast(notifyIntent);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_CANCELLED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            notifyIntent.putExtras(intent.getExtras());
        }
        notifyIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(notifyIntent);
    }

    private void broadcastError(String fromUri, String message, Intent intent) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            notifyIntent.putExtras(intent.getExtras());
        }
        notifyIntent.putExtra(EXTRA_FROM_URI, fromUri);
        notifyIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * Turns FileFetcher callbacks into progress broadcasts and carries the per-download cancel
     * flag, which FileFetcher receives as onProgress's return value.
     */
    final class ProgressReporter implements FileFetcher.ProgressCallback {

        private long totalBytes;
        private String fromUri;
        private Intent intent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total size, but never below 2 MiB. For 100,000,000 bytes this
            // gives 5,000,000; for 10,000,000 bytes, 500,000 is raised to 2,097,152; before
            // setTotalBytes the total is 0, giving 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, progress broadcasts stop and true is returned to FileFetcher.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction(BROADCAST_PROGRESS);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            progressIntent.putExtras(intent.getExtras());
        }
        progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(progressIntent);
    }
}
