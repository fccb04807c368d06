/*
 * Gives fixed answers to the cache switches: both methods return true, so every check of them goes
 * ahead.
 */
package com.obvavik.samiyusuf;

/**
 * The audio cache switches. The app has no setting for them: caching and downloads are always on.
 */
public class CacheSettings {

    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Whether items may be downloaded (and queued items downloaded again) and cached files deleted.
     */
    public static boolean isDownloadAllowed() {
        return true;
    }
}
