/*
 * Holds the mutable fields of one cache entry, which callers read and set directly; empty()
 * returns a fresh instance with the field defaults.
 */
package com.obvavik.samiyusuf;

/**
 * One entry of the audio cache: whether its file is kept, the file's name in the cache directory, its state,
 * and the saved playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean pinned;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /**
     * Package-private, so only classes in this package read or set it.
     */
    int position;

    /**
     * An item that is in no map: nothing kept, no file, state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
