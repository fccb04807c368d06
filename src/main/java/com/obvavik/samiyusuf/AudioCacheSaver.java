/*
 * Writes one registered cache map to private app storage on the IntentService worker thread while
 * running as a foreground service. The notification built here is shared with AudioCacheUpdater.
 * The reply carries only FILENAME, not the other request extras.
 */
package com.obvavik.samiyusuf;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file in the app's files, in the foreground, then
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startForegroundService call must be answered by startForeground.
        startForeground(R.id.audio_cache_save_notification, getNotification(this));
        // super queues the intent for onHandleIntent on the worker thread and stops the service
        // when the queue empties.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        try {
            // With no registered map nothing is written, the file is left as it was, and ERROR is
            // sent.
            if (map != null) {
                // MODE_PRIVATE truncates any existing file; writeTo closes the stream itself, also
                // on failure.
                map.writeTo(openFileOutput(filename, MODE_PRIVATE));
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent("com.obvavik.samiyusuf.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification getNotification(Context context) {
        // The channel id must name a channel that already exists for the notification to be shown
        // on Android 8 and later; setShowWhen(false) hides the timestamp.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }
}
