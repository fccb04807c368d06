/*
 * Repeats a callback on the main looper. start() schedules the loop, which reposts itself before
 * each tick. stop() removes the pending post. The one handler and runnable are shared by all
 * three.
 */
package com.obvavik.samiyusuf;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every 500 ms from start() until stop().
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public BlinkTimer(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                // Posted before the tick, so a stop() inside the tick still ends the loop.
                handler.postDelayed(this, INTERVAL_MILLIS);
                tick.run();
            }
        };
    }

    public void start() {
        // Removing first keeps a second start() from running two loops at once, and it restarts
        // the 500 ms wait.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
