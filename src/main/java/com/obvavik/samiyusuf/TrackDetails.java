/*
 * Pulls four text tags from a MediaMetadataRetriever into one object; RemoteMetadataTask calls
 * read() after setting the source.
 */
package com.obvavik.samiyusuf;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one audio file; a tag the file lacks is null.
 */
public class TrackDetails {

    public String title, artist, album, year;

    /** Reads the four tags from a retriever whose source is set; null when the file has none of them. */
    static TrackDetails read(MediaMetadataRetriever retriever) {
        TrackDetails details = new TrackDetails();
        details.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Null when all four tags are missing, so listeners treat a tagless file the same as a
        // failed read.
        return details.title == null && details.artist == null && details.album == null && details.year == null
                ? null : details;
    }
}
