/*
 * Records one finished download on the IntentService worker thread, as a foreground service. A
 * registered map is updated in place. Otherwise a fresh, unregistered map is built from the file
 * (or left empty), updated and written, then dropped. Path, flag and state are set in that order
 * before the whole map is written back.
 */
package com.obvavik.samiyusuf;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in another cache file, AUDIO_CACHE_FILENAME. KEY is marked
 * downloaded at PATH in that file's map (the registered one, else the file's contents) and the map is written to
 * the file, in the foreground. Then SAVED or ERROR is broadcast with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startForegroundService call must be answered by startForeground.
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obvavik.samiyusuf.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.obvavik.samiyusuf.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // This map is never registered, so after the write only the file holds the change.
                map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                // Checking first makes a missing file start an empty map instead of ending in
                // ERROR.
                if (getFileStreamPath(filename).exists()) {
                    map.readFrom(openFileInput(filename));
                }
            }
            // Only the file name of PATH is stored; getFilePath later resolves it inside the map's
            // own directory.
            map.setTargetPath(key, intent.getStringExtra("com.obvavik.samiyusuf.extra.PATH"));
            map.setFlag(key, true);
            // setState notifies the map's statusListener; a map created here has none.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is written, including any other changes a registered map holds.
            map.writeTo(openFileOutput(filename, MODE_PRIVATE));
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent("com.obvavik.samiyusuf.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
