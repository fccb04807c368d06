/*
 * Keeps an in-memory map of cached audio items for the currently selected cache file and
 * coordinates helper services for it. It starts a downloader for items, a saver and a loader for
 * cache files, and an updater for other files' maps, then reacts to their local status broadcasts
 * through four inner receivers registered in onCreate. Each receiver updates item state in the
 * map, trims the pendingKeys set and re-sends a matching AudioCache broadcast to the app.
 * foregroundCount rises once for each download started by download() and falls as pending keys
 * finish; at zero the service saves if anything changed and leaves the foreground. Maps are kept
 * in a static table keyed by file name, so a file's map survives switching and can be merged into
 * another.
 */
package com.obvavik.samiyusuf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service class for AudioCache.
 */
public class AudioCacheService extends Service implements AdLoader {

    /**
     * Receives status broadcasts from the cache updater service
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results from AudioCacheUpdater, which this service starts after a DOWNLOADED
         * broadcast for a cache file other than the current one. Only SAVED re-sends DOWNLOADED to
         * the app and may fire autoplay. CANCELLED and ERROR only release the pending key and the
         * foreground count, and only for keys this service has marked pending.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.obvavik.samiyusuf.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.obvavik.samiyusuf.extra.KEY");
                // A missing or empty key drops the whole event, including any autoplay request.
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.obvavik.samiyusuf.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // Autoplay runs before the pending check, so it fires even for a key this
                    // service never asked for.
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            // Autoplay preview after download
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // no action
                            }
                        }
                    }

                    // A key is pending only after download() or a DOWNLOADING broadcast has passed
                    // it to addPending.
                    if (isPending(key)) {
                        // service's file has requested this file key
                        if (pendingKeys != null) {
                            // Setting the set to null once it is empty keeps isPending a cheap
                            // null test, and addPending creates a fresh set when needed.
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty())
                                pendingKeys = null;
                        }
                        broadcastDownloaded(key, path);
                        // Example: two downloads started through download() raise foregroundCount
                        // to 2. The first completion lowers it to 1 and keeps the notification.
                        // The second lowers it to 0, which saves and removes the notification. The
                        // clamp keeps surplus completions from driving it below zero, so the next
                        // start counts from 1.
                        if (--foregroundCount <= 0) {
                            // stop foreground when all pending tasks are completed
                            foregroundCount = 0;
                            // saveIfChanged starts the saver only when lastChangeTime is later
                            // than lastSaveTime, so a batch with no state changes writes nothing.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // different file, still in cache
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.obvavik.samiyusuf.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.obvavik.samiyusuf.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Unlike SAVED, a cancelled or failed update for a key that is not pending is
                    // dropped without any broadcast.
                    if (isPending(key)) {
                        // service's file has requested this file key
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty())
                                pendingKeys = null;
                        }
                        if (--foregroundCount <= 0) {
                            // stop foreground when all pending tasks are completed
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.obvavik.samiyusuf.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.obvavik.samiyusuf.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // service's file has requested this file key
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty())
                                pendingKeys = null;
                        }
                        if (--foregroundCount <= 0) {
                            // stop foreground when all pending tasks are completed
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives status broadcasts from the cache saver service
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Saver results count only when the file name matches savingFile, the file whose save
         * startSaver last started. A reply naming any other file is ignored and leaves savingFile
         * set.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.obvavik.samiyusuf.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save advances lastSaveTime, to the time the save started, so
                    // changes made while it ran still count as unsaved. After CANCELLED or ERROR,
                    // hasChangesSinceSave stays true and the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    // Clearing savingFile lets startSaver accept a new save of this file; until
                    // then startSaver skips every request for it.
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // load the queued file
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.obvavik.samiyusuf.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // The app receives CANCELLED with the file name, and lastSaveTime keeps its
                    // old value.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // load the queued file
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.obvavik.samiyusuf.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // This error broadcast carries an empty FILE extra, so receivers cannot tell
                    // which file failed.
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // load the queued file
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives status broadcasts from the cache loader service
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Loader results come in two kinds. Plain loads of the current file are matched against
         * loadingFile or currentFile. Merge-and-delete loads started by loadAndMerge carry
         * MERGE_AND_DELETE and are never recorded in loadingFile.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.obvavik.samiyusuf.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean broadcastLoad = false;
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.obvavik.samiyusuf.extra.MERGE_AND_DELETE", false);
                    // For a merge, the map registered under the loaded file name is used. If none
                    // is registered, nothing changes and no LOADED broadcast is sent.
                    if (mergeAndDelete) {
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            // merge another file and then delete it
                            AudioCacheMap otherMap = getCacheMap(filename);
                            if (otherMap != null) {
                                otherMap.deleteListener = mapListener;
                                otherMap.statusListener = itemListener;

                                // The other file's map absorbs the current map's items and then
                                // becomes the current map. It is re-registered under currentFile,
                                // so the loaded file's entries now live under the current name.
                                // The identity check skips merging a map into itself.
                                if (otherMap != cacheMap &&
                                        cacheMap != null) {
                                    otherMap.mergeFrom(cacheMap);
                                }
                                cacheMap = otherMap;
                                registerCacheMap(currentFile, cacheMap);
                                // delete the old file
                                final File path = getFileStreamPath(filename);
                                final String fullpath = path.getAbsolutePath();
                                // The file is deleted only if it still exists on disk, but the
                                // name is marked not found either way, so loadAndMerge will not
                                // request it again.
                                if (path.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // result is ignored
                                        }
                                    })).execute(fullpath);
                                }
                                // This is the same SharedPreferences flag that loadAndMerge checks
                                // through isMarkedNotFound.
                                markNotFound(AudioCacheService.this, filename);
                                // clean up map
                                if (cacheMaps != null) {
                                    // Dropping the table entry means getCacheMap no longer returns
                                    // the merged map under the old file's name.
                                    cacheMaps.remove(filename);
                                }

                                broadcastLoad = true;
                            }
                        }
                    } else {
                        // A plain load is used only when it is for the file currently selected; a
                        // late result for a file the service has switched away from is ignored.
                        if (filename.equals(currentFile)) {
                            // With mergeCurrent true, the map registered for this file, which an
                            // earlier switchCurrent created before starting the loader, takes over
                            // and absorbs the in-memory map. When both are the same object, the
                            // identity check in switchCurrent skips the merge.
                            switchCurrent(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            broadcastLoad = true;
                            loadingFile = "";
                        }
                    }
                    // Both kinds of load set lastChangeTime, so hasChangesSinceSave becomes true
                    // and the next saveIfChanged writes the loaded or merged map back to the
                    // current file.
                    if (broadcastLoad) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
            }
            else if ("com.obvavik.samiyusuf.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.obvavik.samiyusuf.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Mark a merge source as missing so it isn't loaded again
                final boolean mergeAndDelete = intent.getBooleanExtra("com.obvavik.samiyusuf.extra.MERGE_AND_DELETE", false);
                // A missing merge source is marked silently. A missing current file is reported to
                // the app as a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.obvavik.samiyusuf.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra("com.obvavik.samiyusuf.extra.MERGE_AND_DELETE", false);
                // Errors during a merge send nothing and do not mark the file, so a later
                // loadAndMerge may request it again.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Receives status broadcasts from the file downloader service
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each event is tied to this service either by an AUDIO_CACHE_FILENAME extra equal to
         * currentFile or by the key being present in the current map. Events that match neither
         * are ignored, except the hand-off to the updater after DOWNLOADED.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFile = intent.getStringExtra("com.obvavik.samiyusuf.extra.AUDIO_CACHE_FILENAME");
            // A download requested while another cache file was current carries that older file
            // name, so sameCache is false for it even after switching back and forth.
            final boolean sameCache = (audioCacheFile != null && audioCacheFile.equals(currentFile));
            // Check download status
            if ("com.obvavik.samiyusuf.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // A DOWNLOADING event also marks the key pending, which covers downloads
                    // started elsewhere for this cache. foregroundCount is raised only in
                    // download(), and the clamp to zero absorbs the extra decrements.
                    if (sameCache || cacheMap.containsItem(fromUri)) {
                        final String path = intent.getStringExtra("com.obvavik.samiyusuf.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPending(fromUri);
                        broadcastDownloading(fromUri, path);
                    }
                }
            }
            // This begins a new if chain rather than an else-if. An action equals at most one of
            // these strings, so at most one branch still runs.
            if ("com.obvavik.samiyusuf.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameCache || cacheMap.containsItem(fromUri)) {
                        final String path = intent.getStringExtra("com.obvavik.samiyusuf.extra.TO_PATH");
                        // The flag is set to true here and cleared to false when deleteCached
                        // removes the file.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                // Autoplay preview after download
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // no action
                                }
                            }
                        }

                        // With sameCache true, this branch runs even for a key that was never
                        // added to pendingKeys, and it still lowers foregroundCount, clamped at
                        // zero.
                        if (sameCache || isPending(fromUri)) {
                            // service's file has requested this file key
                            if (pendingKeys != null) {
                                pendingKeys.remove(fromUri);
                                if (pendingKeys.isEmpty())
                                    pendingKeys = null;
                            }
                            broadcastDownloaded(fromUri, path);
                            if (--foregroundCount <= 0) {
                                // stop foreground when all pending tasks are completed
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        } else {
                            // different file, still in cache
                            broadcastDownloaded(fromUri, path);
                        }
                    }
                    // Any download recorded against another cache file is forwarded to the
                    // updater, even if the current map also holds the key and was updated above.
                    // The new intent copies every extra of the broadcast, then sets the cache file
                    // name, KEY and PATH that the updater receiver reads back. On Android O and
                    // later, startForegroundService requires AudioCacheUpdater to call
                    // startForeground soon after it starts.
                    if (!sameCache) {
                        // Asynchronously update a different cache
                        final String path = intent.getStringExtra("com.obvavik.samiyusuf.extra.TO_PATH");
                        if (audioCacheFile != null && !audioCacheFile.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            final Intent updateIntent = new Intent("com.obvavik.samiyusuf.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.obvavik.samiyusuf.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                            updateIntent.putExtra("com.obvavik.samiyusuf.extra.KEY", fromUri);
                            updateIntent.putExtra("com.obvavik.samiyusuf.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.obvavik.samiyusuf.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Show download progress in the notification
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // The notification text is the last segment of TO_PATH, split on '/' or, when
                // there is none, on a backslash. Example: "/data/cache/song.mp3" gives "song.mp3".
                // A path with no separator is shown whole, and a missing path shows an empty text.
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameCache || cacheMap.containsItem(fromUri)) {
                        // setProgress takes the maximum first. Both values default to 0 when
                        // missing.
                        final long progressBytes = intent.getLongExtra("com.obvavik.samiyusuf.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.obvavik.samiyusuf.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.obvavik.samiyusuf.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            filename = path;
                            int index = path.lastIndexOf('/');
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                index++;
                                filename = path.substring(index);
                            }
                        }
                        // The builder is shared and cached, so the text and progress set here stay
                        // on it for later builds. download() resets the text to empty but not the
                        // progress.
                        final Notification downloadNotification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Using the same id as startForeground updates the foreground notification
                        // in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, downloadNotification);
                    }
                }
            }
            else if ("com.obvavik.samiyusuf.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled download only changes the item state and releases counts; no app
                    // broadcast is sent from this branch.
                    if (sameCache || cacheMap.containsItem(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        if (sameCache || isPending(fromUri)) {
                            // service's file has requested this file key
                            if (pendingKeys != null) {
                                pendingKeys.remove(fromUri);
                                if (pendingKeys.isEmpty())
                                    pendingKeys = null;
                            }
                            if (--foregroundCount <= 0) {
                                // stop foreground when all pending tasks are completed
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.obvavik.samiyusuf.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameCache || cacheMap.containsItem(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.obvavik.samiyusuf.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is forwarded in the app's error
                        // broadcast; without one, broadcastError sends the generic form with an
                        // empty FILE extra.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.obvavik.samiyusuf.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.obvavik.samiyusuf.extra.FILE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        if (sameCache || isPending(fromUri)) {
                            // service's file has requested this file key
                            if (pendingKeys != null) {
                                pendingKeys.remove(fromUri);
                                if (pendingKeys.isEmpty())
                                    pendingKeys = null;
                            }
                            if (--foregroundCount <= 0) {
                                // stop foreground when all pending tasks are completed
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receivers must be registered before any helper service is started, because helper results
     * reach this service only as local broadcasts. Each registration runs only while its field is
     * null, so a receiver is never registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. On older versions NotificationCompat
        // ignores the "audio_cache" channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create notification channel
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Initialize cache map
        if (cacheMap == null ||
                cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), mapListener);
        }

        // Attaching itemListener makes each item state change update lastChangeTime and send a
        // STATUS_CHANGE broadcast.
        cacheMap.statusListener = itemListener;

        if (downloaderReceiver == null) {
            // Register status broadcasts for file downloads
            IntentFilter intentFilter = new IntentFilter("com.obvavik.samiyusuf.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.obvavik.samiyusuf.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.obvavik.samiyusuf.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.obvavik.samiyusuf.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.obvavik.samiyusuf.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            // Register status broadcasts for file saves
            IntentFilter intentFilter = new IntentFilter("com.obvavik.samiyusuf.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.obvavik.samiyusuf.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.obvavik.samiyusuf.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingFile and loadingFile start as null field defaults; they are set to empty
                // here together with the registration of their receivers.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            // Register status broadcasts for file loads
            IntentFilter intentFilter = new IntentFilter("com.obvavik.samiyusuf.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.obvavik.samiyusuf.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.obvavik.samiyusuf.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.obvavik.samiyusuf.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            // Register status broadcasts for every downloaded item in the cache
            IntentFilter intentFilter = new IntentFilter("com.obvavik.samiyusuf.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.obvavik.samiyusuf.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.obvavik.samiyusuf.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing, and any other action also
     * falls through to the return. START_NOT_STICKY tells the system not to recreate the service
     * after killing it unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Decide how to handle intent
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // no action
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty FILENAME extra falls back to currentFile; if that is also empty,
            // nothing is saved.
            if (filename == null || filename.length() == 0)
                filename = currentFile;
            if (filename != null && filename.length() > 0) {
                // Save cache to file
                final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                // With ONLY_IF_CHANGED false the save always starts. With it true, the save starts
                // only when lastChangeTime is later than lastSaveTime. startSaver still skips a
                // file whose save is already running.
                if (!onlyIfChanged || hasChangesSinceSave()) {
                    saveCache(filename);
                }
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
                filename = currentFile;
            // Loading the current file again goes through loadFile, which skips it if the same
            // file is already loading.
            if (filename != null && filename.length() > 0) {
                // Load cache from file
                loadFile(filename);
            }
        } else if (action.equals(ACTION_SET_ITEM)) {
            // no action
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // A missing FROM_URI extra gives a null key, for which download() returns false
            // without side effects.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            // Download a file
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            // Delete a cached item from the device
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            // deleteCached only acts on items recorded as downloaded; its return value is not used
            // here.
            deleteCached(key);
        }

        // Tell the system how to handle intent
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered before the final save, so this service never receives the saver's
     * reply to that save. The map stays in the static table, because startSaver registered it, and
     * a later instance can take it up through getCacheMap.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Release references to map
        if (cacheMap != null) {
            // Detaching the listeners stops the map, which lives on in the static table, from
            // calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return the interface
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after every client
     * has unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Actions handled by onStartCommand; each is a full string compared with equals.
     */
    private static final String ACTION_START = "com.obvavik.samiyusuf.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.obvavik.samiyusuf.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.obvavik.samiyusuf.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.obvavik.samiyusuf.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.obvavik.samiyusuf.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.obvavik.samiyusuf.AudioCache.action.DELETE";

    /**
     * Extra keys shared with the helper services and with receivers of this service's broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.obvavik.samiyusuf.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.obvavik.samiyusuf.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.obvavik.samiyusuf.extra.OVERWRITE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.obvavik.samiyusuf.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_AUTOPLAY = "com.obvavik.samiyusuf.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.obvavik.samiyusuf.extra.AUTOPLAY_INTENT";

    /**
     * Static table from cache file name to its map, shared by every instance of this service and
     * created on first registration. ConcurrentHashMap makes single lookups and puts safe across
     * threads, but get-then-put sequences in callers are not atomic.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Registering null removes the entry, and null or empty names are ignored. Example:
     * registerCacheMap("a.cache", m) makes getCacheMap("a.cache") return m until
     * registerCacheMap("a.cache", null).
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                // initialize cache map table
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name with no entry, or before any map has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(filename);
            }
        }
        return cacheMap;
    }
    
    /**
     * Not-found marks are booleans in the private "AudioCacheService" preferences, keyed by this
     * prefix plus the file name, for example "notfound_x.cache". This class never clears a mark.
     */
    private static final String NOT_FOUND_PREFIX = "notfound_";

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    final String fileKey = NOT_FOUND_PREFIX + filename;
                    editor.putBoolean(fileKey, true);
                    // apply() writes to disk asynchronously, but reads through
                    // getSharedPreferences in this process see the new value at once.
                    editor.apply();
                }
            }
        }
    }

    /**
     * A name with no mark reads as false, as does a null or empty name.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notfound = false;
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                final String fileKey = NOT_FOUND_PREFIX + filename;
                notfound = prefs.getBoolean(fileKey, false);
            }
        }
        return notfound;
    }

    /**
     * Fixed capacity passed to every AudioCacheMap this service creates.
     */
    static int getMaxCacheSize() {
        return 1024;
    }
    
    /**
     * Instance field initializers run before the constructor body, so mapListener is already set
     * when this first map is built.
     */
    public AudioCacheService() {
        // Initialize the cache map
        cacheMap = new AudioCacheMap(getMaxCacheSize(), mapListener);
    }

    /**
     * Each call adds one to foregroundCount, while startForeground with the same id only replaces
     * the single notification. The count, not the notification, decides when stopForeground runs.
     */
    private void showForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns true when the key is already pending, the file is already on disk, or a download was
     * started. Returns false when there is no map, the key is empty, or downloads are not allowed.
     * Only a call that starts the downloader enters the foreground and increments foregroundCount.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A null key is never pending, so it falls through to the null checks below and returns
        // false.
        if (isPending(fromUri)) {
            // already working on download, no need for another one
            return true;
        }

        // The notification is built before it is known whether a download will start. The cached
        // builder clears the content text but keeps any progress from an earlier download.
        final Notification downloadNotification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite false, an item recorded as downloaded whose file still exists is
            // reported as ALREADY_IN_CACHE and set READY, with no foreground or pending change. If
            // the file has gone missing, the code falls through and downloads again.
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                // Check for the path
                final String path = cacheMap.getFilePath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    // already downloaded
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }

            // When downloads are not allowed, the method returns false and leaves the item state
            // unchanged.
            if (CacheSettings.isDownloadAllowed()) {
                // Cache an item that hasn't been cached
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

                (new File(cacheMap.getDirectory())).mkdirs();
                // The map's temp path is recorded as the item's target, while the downloader
                // receives getFilePath as TO_PATH.
                final String localfile = cacheMap.getTempPath(fromUri);
                cacheMap.setTargetPath(fromUri, localfile);

                // Start file downloader
                final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra("com.obvavik.samiyusuf.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.obvavik.samiyusuf.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The current file name is stamped on the request. The downloader receiver uses it
                // to match results to this cache (sameCache), or to send them to the updater if
                // another file has become current meanwhile.
                intent.putExtra("com.obvavik.samiyusuf.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.obvavik.samiyusuf.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }

                // never overwrite an existing file
                intent.putExtra(EXTRA_OVERWRITE, false);

                // reject HTML responses
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.obvavik.samiyusuf.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The foreground starts before the downloader so the service is already in the
                // foreground while the download runs. The key is then marked pending; the later
                // DOWNLOADING broadcast adds it again, which does not change a set.
                showForegroundNotification(downloadNotification);
                startService(intent);

                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Same as download with overwrite and autoplay off and no autoplay intent.
     */
    public final boolean downloadDefault(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * A cancel request is sent only for QUEUED or DOWNLOADING items. Any CANCELLED broadcast the
     * downloader sends back is handled by FileDownloaderReceiver, which releases the pending key
     * and the foreground count.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheState state = cacheMap.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                // Cancel download
                Intent intent = new Intent("com.obvavik.samiyusuf.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra("com.obvavik.samiyusuf.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.obvavik.samiyusuf.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever downloads are allowed and the item is recorded as downloaded, even
     * while the delete is still running, if it later fails, or when the path is empty. False means
     * nothing was attempted.
     */
    public final boolean deleteCached(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 &&
                CacheSettings.isDownloadAllowed()) {
            if (cacheMap.isDownloaded(fromUri)) {
                // Delete a cached item
                final String path = cacheMap.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The result may come after onDestroy has let go of cacheMap, so the
                        // registered map that held the item is updated.
                        final AudioCacheMap map = cacheMap;
                        // delete file asynchronously
                        (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    // On success the flag is cleared and the item goes back to
                                    // READY before the app is told. A failed delete leaves both
                                    // unchanged and sends an error message naming the path.
                                    map.setFlag(fromUri, false);
                                    map.setState(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    String message = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorMessage(fromUri, message);
                                }
                            }
                        })).execute(path);
                    } else {
                        // If already not found, nothing to be done
                        cacheMap.setFlag(fromUri, false);
                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * This accessor and those below return an empty value ("", CacheItem.empty() or false), or do
     * nothing, when cacheMap is null, as it is after onDestroy.
     */
    public final String getCachePath() {
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    public final CacheItem getItem(String fromUri) {
        return (cacheMap != null) ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean containsItem(String fromUri) {
        return (cacheMap != null) ? cacheMap.containsItem(fromUri) : false;
    }

    public final boolean isDownloaded(String fromUri) {
        return (cacheMap != null) ? cacheMap.isDownloaded(fromUri) : false;
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, flag);
        }
    }

    public final void setItemState(String fromUri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, state);
        }
    }

    public final void setPlaybackPosition(String fromUri, int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(fromUri, position);
        }
    }

    public final void setPlaybackPositionAndState(String fromUri, int position, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setPositionAndState(fromUri, position, state);
        }
    }

    public final String getFilePath(String fromUri) {
        return (cacheMap != null) ? cacheMap.getFilePath(fromUri) : "";
    }

    public final String getFileName(String fromUri) {
        return (cacheMap != null) ? cacheMap.getFileName(fromUri) : "";
    }

    /**
     * Choosing the same file again does nothing. The first choice, while currentFile is still
     * empty, merges the in-memory map into the new file's map. Later choices save the old file and
     * switch without merging. Example: with currentFile "" and item A in memory,
     * setCurrentFile("x") builds a registered map holding A and loads x; setCurrentFile("y") then
     * saves x's map and switches to y.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    // ignore loading the same file
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    // First time loading cache
                    switchCurrent(filename, true);
                    return;
                }
                saveCurrent();
            }
            // When cacheMap is null, the checks are skipped and the switch happens without saving
            // or merging.
            switchCurrent(filename, false);
        }
    }

    /**
     * Skips a file that is already loading. Otherwise loadingFile is set before the loader starts,
     * so the loader receiver can match its replies to this request.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(loadingFile)) {
                // ignore the same file
                return;
            }
            // Load the cache file
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(queuedFile))
                queuedFile = "";
        }
    }

    /**
     * Merge loads are not recorded in loadingFile, so several can run at once. Files marked not
     * found and the current file are skipped. The LOADED reply then merges the file's map into the
     * current one and deletes the file.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFile)) {
            // Load the cache file
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra("com.obvavik.samiyusuf.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }
    
    /**
     * If no map is registered for filename, a fresh map is registered and filled asynchronously by
     * the loader. Otherwise the registered map takes over, first absorbing the current one when
     * mergeCurrent is true. currentFile changes in both cases.
     */
    private void switchCurrent(String filename, boolean mergeCurrent) {
        AudioCacheMap otherMap = getCacheMap(filename);
        if (otherMap == null) {
            // no map registered yet: create one and load it from file; with mergeCurrent it first
            // takes in the items of the in-memory map, which the file's items do not replace
            AudioCacheMap inMemory = cacheMap;
            cacheMap = new AudioCacheMap(getMaxCacheSize(), mapListener);
            cacheMap.statusListener = itemListener;
            if (mergeCurrent && inMemory != null) {
                cacheMap.mergeFrom(inMemory);
            }

            // Registering before loadFile means the LOADED reply's call to switchCurrent finds
            // this map as otherMap and adopts it instead of creating another.
            registerCacheMap(filename, cacheMap);

            loadFile(filename);
        } else {
            // The listeners are reattached because an earlier instance's onDestroy may have
            // cleared them on a map left in the static table.
            otherMap.deleteListener = mapListener;
            otherMap.statusListener = itemListener;

            if (mergeCurrent && cacheMap != null &&
                    otherMap != cacheMap) {
                otherMap.mergeFrom(cacheMap);
            }

            cacheMap = otherMap;
        }
        // currentFile changes only at the end, after cacheMap has been replaced in either branch.
        currentFile = filename;
    }
    
    private void saveCurrent() {
        // The map is registered under the outgoing file name before the switch replaces cacheMap;
        // startSaver registers it again.
        registerCacheMap(currentFile, cacheMap);
        saveCache(currentFile);
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Saves the current map to currentFile only when there are changes since the last successful
     * save and both the name and the map are set.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            final String filename = currentFile;
            final AudioCacheMap map = cacheMap;
            if (map != null && filename != null && filename.length() > 0) {
                startSaver(filename, map);
            }
        }
    }

    /**
     * A save of a file that is already being saved is dropped, not queued. The map is registered
     * under the name before the saver starts, and the saver receives only the name in
     * EXTRA_FILENAME. On Android O and later, startForegroundService requires AudioCacheSaver to
     * call startForeground soon after it starts.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 &&
                cacheMap != null) {
            if (filename.equals(savingFile)) {
                // Do not save if target already in progress
                return;
            }
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Map of the current file; it is null only after onDestroy.
     */
    private AudioCacheMap cacheMap;
    /**
     * Empty until the first setCurrentFile; save and load requests without a file name fall back
     * to it.
     */
    private String currentFile = "";
    /**
     * Name of the file whose save is running; null or empty when no save is running.
     */
    private String savingFile;
    /**
     * Name of the file whose plain load is running; merge loads are never recorded here.
     */
    private String loadingFile;
    private String queuedFile = "";

    /**
     * Wall-clock milliseconds. The map counts as changed while lastChangeTime is later than
     * lastSaveTime. Example: a change at 1000 and a successful save started at 1200 set
     * lastSaveTime to 1200, so the map is unchanged; a change at 1300 during that save leaves it
     * changed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Downloads started through download() that are still unresolved, never below zero.
     */
    private int foregroundCount;

    private NotificationManager notificationManager;
    /**
     * Built once and shared by download() and the progress updates.
     */
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager broadcastManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Optional extra receiver of item state changes, called by itemListener after its broadcast.
     */
    private AdLoader.StatusListener listener;

    /**
     * Keys with a download in flight for this service, or null when there are none.
     * LocalBroadcastManager delivers to receivers on the main thread, where onStartCommand also
     * runs.
     */
    private Set<String> pendingKeys;

    /**
     * The "audio_cache" channel id matches the channel created in onCreate. The notification is
     * ongoing, alerts only once and shows no timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a key that is already present does not change the set.
     */
    private void addPending(String fromUri) {
        if (pendingKeys == null) {
            pendingKeys = new ArraySet<>();
        }
        pendingKeys.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        return (pendingKeys != null && fromUri != null && pendingKeys.contains(fromUri));
    }

    /**
     * Strictly later, so a change stamped in the same millisecond as the save start counts as
     * saved.
     */
    private boolean hasChangesSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Called by maps that delete item files themselves. Success sends DELETED for the key and
     * path, and failure sends an error message naming the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String path, boolean result) {
            if (result) {
                // Broadcast deleted event for the path
                broadcastDeleted(fromUri, path);
            } else {
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(fromUri, message);
            }
        }
    };

    /**
     * Every state change counts as unsaved, because it updates lastChangeTime, and triggers a
     * STATUS_CHANGE broadcast before the optional listener is told.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastRedraw(fromUri, state);
            if (listener != null) {
                listener.onStatusChanged(fromUri, state);
            }
        }
    };

    /*
     * Broadcast Helpers
     */
    final void broadcastErrorMessage(String key, String message) {
        // All helpers below send within the app through LocalBroadcastManager with the default
        // category. Item events carry FROM_URI and TO_PATH, and file events carry FILENAME.
        Intent intent = new Intent();
        intent.setAction("com.obvavik.samiyusuf.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message goes in ERROR_MESSAGE and the item key in FILE.
        intent.putExtra("com.obvavik.samiyusuf.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.obvavik.samiyusuf.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.samiyusuf.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error that is not tied to any item.
        intent.putExtra("com.obvavik.samiyusuf.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.samiyusuf.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.samiyusuf.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.samiyusuf.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        // package broadcast intent to be handled locally
        Intent intent = new Intent();
        intent.setAction("com.obvavik.samiyusuf.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra("com.obvavik.samiyusuf.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        // package broadcast intent to be handled locally
        Intent intent = new Intent();
        intent.setAction("com.obvavik.samiyusuf.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra("com.obvavik.samiyusuf.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        // package broadcast intent to be handled locally
        Intent intent = new Intent();
        intent.setAction("com.obvavik.samiyusuf.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra("com.obvavik.samiyusuf.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        // package broadcast intent to be handled locally
        Intent intent = new Intent();
        intent.setAction("com.obvavik.samiyusuf.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra("com.obvavik.samiyusuf.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastRedraw(String key, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.samiyusuf.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // name() gives the enum constant's identifier, for example "DOWNLOADING", which receivers
        // can turn back with CacheState.valueOf.
        intent.putExtra("com.obvavik.samiyusuf.extra.STATUS", state.name());
        intent.putExtra("com.obvavik.samiyusuf.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }
}
