/*
 * Handles each load request on the IntentService's single worker thread, one at a time. It finds
 * or creates the cache map for the requested file, fills it from that file and registers it. The
 * outcome is announced by a local broadcast whose action ends in the result word.
 */
package com.obvavik.samiyusuf;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file FILENAME from the app's files into the AudioCacheMap registered under that name (a new,
 * registered one when there is none), then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // ERROR stays the result when reading fails with any IOException other than a missing
        // file, such as a truncated file.
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            }
            // readFrom only adds keys the map lacks, so entries already set in a registered map
            // keep their in-memory values.
            map.readFrom(openFileInput(filename));
            AudioCacheService.registerCacheMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent("com.obvavik.samiyusuf.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied so receivers can tell which request this reply answers.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
