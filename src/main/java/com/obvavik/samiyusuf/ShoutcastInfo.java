/*
 * Holds one parsed SHOUTCAST status as immutable fields; empty() shares a single all-zero instance
 * with an empty name.
 */
package com.obvavik.samiyusuf;

/**
 * The SHOUTCAST status of a live stream, as its status page gives it. empty() is the one "no info" instance.
 */
public class ShoutcastInfo {

    /**
     * Status 0 makes EMPTY read as offline, and its name "" keeps getName non-null.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** 0 when the stream is offline. */
    public final int status;
    public final int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private final String name;

    /**
     * Takes currentListeners before status, not in the field order, so callers must pass the
     * arguments in this order.
     */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
                  int bitrate, String name) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.name = name;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song title line; "" if none. */
    public String getName() {
        return name;
    }
}
