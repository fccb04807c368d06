package com.obvavik.samiyusuf;

import android.content.Intent;
import android.os.IBinder;

/**
 * PLACEHOLDER, replaced by the real AudioService at merge: only what the playlist model needs to compile.
 */
public class AudioService extends android.app.Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public IBinder onBind(Intent i) {
        return null;
    }

    public static void onPlaylistLoaded(Playlist p) {
    }

    public static void onPlaylistExpanded(Playlist p) {
    }
}
