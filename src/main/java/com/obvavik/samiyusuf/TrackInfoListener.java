/*
 * The single callback for a finished tag lookup; TrackInfoCallback implements it.
 */
package com.obvavik.samiyusuf;

/**
 * Receives the tags read by AssetTrackInfoTask or RemoteMetadataTask, or null when none could be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackDetails details);
}
