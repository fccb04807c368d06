/*
 * Holds one playlist track's text fields, url and kind, and is passed between components as a
 * Parcelable. Identity goes by content: isSameAs compares url, title, description and kind. The
 * shared EMPTY instance is excluded so "no item" never matches a track. Parceling packs all seven
 * fields into one string array whose positions must agree in writeToParcel and createFromParcel.
 */
package com.obvavik.samiyusuf;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its kind comes from the screen's track_types array, whose tokens are the
 * lower-case TrackType names ("asset", "remote", "stream", "feed").
 */
public class AudioItem implements Parcelable {

    /** The kind of a track; a feed entry is replaced by the feed's items when its list is expanded. */
    public enum TrackType {
        /**
         * Parcels store name(), so createFromParcel's valueOf needs these exact constant names.
         */
        ASSET, REMOTE, STREAM, FEED;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    /**
     * All fields null; isSameAs matches it with nothing, not even itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    /** An http(s) URL, or for an asset a path relative to the playlist's folder. */
    public String url;
    public TrackType source;

    public AudioItem(String url, String title, String description, TrackType source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The shared "no item", which is the same as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when the url can be shared: it is an http(s) URL. */
    public boolean hasUri() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** True for a remote file that can be downloaded into the cache. */
    public boolean isCacheable() {
        return source == TrackType.REMOTE;
    }

    /** True for a bundled asset, found at playlist.folder + "/" + url. */
    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** The same track: same url, title, description and kind; empty() and null match nothing. */
    public boolean isSameAs(AudioItem other) {
        // artist, album and year are not compared, so items differing only there count as the same
        // track.
        return other != null && this != EMPTY && other != EMPTY
                && eq(url, other.url) && eq(title, other.title) && eq(description, other.description)
                && source == other.source;
    }

    /** Like isSameAs, but two nulls are the same. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // Example: isSame(null, null) is true, isSame(null, x) false, and isSame(empty(), empty())
        // false.
        return a == null ? b == null : a.isSameAs(b);
    }

    static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Index order is title 0, artist 1, album 2, year 3, description 4, url 5, kind name 6; a
        // null kind is written as null.
        out.writeStringArray(new String[] {title, artist, album, year, description, url,
                source == null ? null : source.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            // Constructor order is url, title, description, source, hence indexes 5, 0, 4 and 6.
            AudioItem item = new AudioItem(s[5], s[0], s[4], s[6] == null ? null : TrackType.valueOf(s[6]));
            item.artist = s[1];
            item.album = s[2];
            item.year = s[3];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
