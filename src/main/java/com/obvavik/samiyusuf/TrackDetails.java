package com.obvavik.samiyusuf;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one audio file; a tag the file lacks is null.
 */
public class TrackDetails {

    public String title, artist, album, year;

    /** Reads the four tags from a retriever whose source is set; null when the file has none of them. */
    static TrackDetails read(MediaMetadataRetriever retriever) {
        TrackDetails d = new TrackDetails();
        d.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        d.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        d.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        d.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return d.title == null && d.artist == null && d.album == null && d.year == null ? null : d;
    }
}
