/*
 * Keeps an ordered track list with a cursor and moves the cursor according to the shuffle and
 * repeat modes. previous() and advance() both go through step(), which walks either the list order
 * or the order array that shuffle() draws. Two nested builders make instances: PlaylistExpander
 * fills its own list from resource arrays or RSS feeds, and build() copies it in. PlaylistLoader
 * reads or writes the same fields as JSON. Both use the private items and metadata directly, and
 * the metadata moves as a twelve-string array whose positions must match METADATA_KEYS.
 */
package com.obvavik.samiyusuf;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's tracks in list order, with a cursor (the current index), the shuffle and repeat modes
 * and the list's metadata. PlaylistExpander builds one from the screen's arrays; PlaylistLoader
 * keeps one in a JSON file in the app's files dir.
 */
public class Playlist {

    /**
     * Decides whether step() walks the list order or the order array.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Read only by step(): ALL_TRACKS wraps past either end, and the other modes stop there.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum BuildMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Read by PlaylistAdapter to mark the current row; nothing in this class changes it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The asset sub-folder of the screen (its expander key). */
    public String folder;
    public String id, name, author, description, artwork, genre, language, copyright, link, type, trackType;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; getItem and isCurrentIndex treat it, like any out-of-range value,
     * as none, and setCurrentIndex stores any int unchecked.
     */
    private int currentIndex = -1;
    /** The play order while shuffled: each entry is an index into items. */
    private int[] order;

    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    /** The same logical list (the same id), whichever instance holds it. */
    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, through AudioItem.eq, so two lists with different tracks still count
        // as the same playlist.
        return other != null && AudioItem.eq(id, other.id);
    }

    /** The same instance. */
    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    /** Equal contents: the same id and the same tracks in the same order. */
    public boolean matches(Object o) {
        // Fails fast on type, id or size before comparing tracks.
        if (!(o instanceof Playlist) || !isSamePlaylist((Playlist) o) || ((Playlist) o).size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Tracks are compared pairwise by index with AudioItem.isSameAs, so the same tracks in
            // another order do not match.
            if (!items.get(i).isSameAs(((Playlist) o).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getItem(int index) {
        // Out-of-range indices, -1 included, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        // Returns the first match, so later duplicates of a track are never found.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        // A null url ends the loop at once and gives -1, so equals is never called on null.
        for (int i = 0; url != null && i < items.size(); i++) {
            if (url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** True when the row is the list's current track. */
    public boolean isCurrentIndex(int index) {
        // The validity check stops index -1 from counting as current when currentIndex is also -1.
        return isValidIndex(index) && index == currentIndex;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    /** Moves the cursor one track back in play order; before the first it wraps only under ALL_TRACKS. */
    public void previous() {
        step(-1);
    }

    /**
     * Moves the cursor one track on in play order; after the last it wraps only under ALL_TRACKS. A
     * manual step leaves the track under ONE_TRACK too: only the player replays a finished track.
     */
    public void advance(AdvanceReason reason) {
        step(1);
    }

    /** Draws a new play order that starts with the current track; it is followed while in SHUFFLE. */
    public void shuffle() {
        List<Integer> rest = new ArrayList<Integer>();
        // Every index except the cursor's goes into the pool; with 4 tracks and cursor 2 the pool
        // is [0, 1, 3].
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        // Each call draws from Collections.shuffle's default random source, so repeated calls give
        // different orders.
        Collections.shuffle(rest);
        order = new int[items.size()];
        int p = 0;
        // A cursor of -1 adds no fixed first entry, so all n slots come from the pool; with cursor
        // 2 and the pool shuffled to [3, 0, 1], order becomes [2, 3, 0, 1].
        if (isValidIndex(currentIndex)) {
            order[p++] = currentIndex;
        }
        for (int i : rest) {
            order[p++] = i;
        }
    }

    private void step(int delta) {
        int n = items.size();
        // An empty list leaves the cursor untouched.
        if (n == 0) {
            return;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // Redraws the order once the list has grown or shrunk, since old entries could point past
        // the list.
        if (shuffled && (order == null || order.length != n)) {
            shuffle();
        }
        int pos = -1;
        // Finds the cursor's position in play order: in SHUFFLE, the slot whose entry equals
        // currentIndex; otherwise, the index itself.
        for (int p = 0; p < n && pos < 0; p++) {
            if ((shuffled ? order[p] : p) == currentIndex) {
                pos = p;
            }
        }
        // A cursor that is not found, such as -1, starts at position 0 in either direction, so
        // previous() with no track also lands on the first track in play order.
        int next = pos < 0 ? 0 : pos + delta;
        if (next < 0 || next >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return;
            }
            // Adding n before the modulo wraps -1 as well: with n = 5, -1 becomes 4 and 5 becomes
            // 0.
            next = (next + n) % n;
        }
        // In SHUFFLE the position is mapped back through order to a list index.
        currentIndex = shuffled ? order[next] : next;
    }

    /** True when the list holds a feed entry, so it is expanded and kept by the PlaylistManager. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        for (String t : context.getResources().getStringArray(typesRes)) {
            // The match ignores case, so "feed" and "Feed" in the array both count.
            if (AudioItem.TrackType.FEED.name().equalsIgnoreCase(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Key i names metadata()[i] and setMetadata's m[i], and load and save pair keys with values by
     * this index, so all three orders must change together.
     */
    private static final String[] METADATA_KEYS = {"folder", "id", "name", "author", "description", "artwork", "genre",
            "language", "copyright", "link", "type", "trackType"};

    private String[] metadata() {
        // Returns a fresh array on each call, so load can fill it in place without touching the
        // instance.
        return new String[] {folder, id, name, author, description, artwork, genre, language, copyright, link, type, trackType};
    }

    private void setMetadata(String[] m) {
        // Expects at least twelve entries in METADATA_KEYS order; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        folder = m[0]; id = m[1]; name = m[2]; author = m[3]; description = m[4]; artwork = m[5];
        genre = m[6]; language = m[7]; copyright = m[8]; link = m[9]; type = m[10]; trackType = m[11];
    }

    /**
     * Builds a list from the screen's four arrays. expand() runs on the PlaylistManager's worker: it
     * replaces each feed entry (an RSS 2.0 URL) by the feed's items, as remote tracks. cancel() may
     * come from another thread and stops it; a failed or cancelled expansion builds null.
     */
    public static class PlaylistExpander {
        /** The asset folder, which becomes Playlist.folder. */
        public String key;
        /** Becomes Playlist.id. */
        public String playlistId;
        public BuildMode buildMode = BuildMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String name, author, description, artwork, genre, language, copyright, link, type, trackType;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile, so cancel() and the status getters on other threads see the worker's writes.
         */
        private volatile boolean started, finished, cancelled, failed;
        /**
         * Set only while readFeed runs, so cancel() can disconnect it from another thread.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.playlistId = id;
            this.name = name;
        }

        /** Adds the arrays' tracks as they are, without reading any feed. */
        public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            // All four arrays are read at the files array's indices, so each must be at least as
            // long; an unknown type token throws from typeOf.
            String[] f = context.getResources().getStringArray(files);
            String[] t = context.getResources().getStringArray(titles);
            String[] d = context.getResources().getStringArray(descriptions);
            String[] k = context.getResources().getStringArray(types);
            for (int i = 0; i < f.length; i++) {
                items.add(new AudioItem(f[i], t[i], d[i], typeOf(k[i])));
            }
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set first, so isPending() turns false as soon as the worker begins.
            started = true;
            try {
                // cancelled is checked before each entry, so a cancel between entries stops
                // without another request.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType kind = typeOf(types[i]);
                    if (kind == AudioItem.TrackType.FEED) {
                        // The feed's items are inserted at this entry's place, keeping the array
                        // order around them.
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], kind));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // failed makes build() return null; items added before the error stay in the list
                // but are never built.
                failed = true;
            } catch (RuntimeException e) {
                // cancel() disconnects under the reading thread, which may then fail in any way.
                if (!cancelled) {
                    throw e;
                }
            } finally {
                // Runs on every exit, so isRunning() turns false even after an exception.
                finished = true;
            }
            return this;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Set before the cancelled check. cancel() sets the flag and then reads connection,
            // while this thread sets connection and then reads the flag. With both volatile, at
            // least one side sees the other, so the request is either skipped or disconnected.
            connection = c;
            try {
                if (cancelled) {
                    return;
                }
                XmlPullParser x = Xml.newPullParser();
                // A null encoding lets the parser detect it from the document itself.
                x.setInput(c.getInputStream(), null);
                String title = null, text = null, enclosure = null;
                boolean inItem = false;
                for (int e = x.getEventType(); e != XmlPullParser.END_DOCUMENT && !cancelled; e = x.next()) {
                    String tag = x.getName();
                    // Elements are read only inside an item, so the channel's own title and
                    // description are ignored.
                    if (e == XmlPullParser.START_TAG && "item".equals(tag)) {
                        inItem = true;
                        // Reset for each item so values from the previous item never carry into
                        // one that lacks them.
                        title = text = enclosure = null;
                    } else if (e == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                        title = x.nextText();
                    } else if (e == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                        text = x.nextText();
                    } else if (e == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                        // Takes the enclosure's url attribute; with several enclosures, the last
                        // one wins.
                        enclosure = x.getAttributeValue(null, "url");
                    } else if (e == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        // Items without an enclosure carry no audio and are skipped, though title
                        // or description may still be null.
                        if (enclosure != null) {
                            items.add(new AudioItem(enclosure, title, text, AudioItem.TrackType.REMOTE));
                        }
                    }
                }
            } finally {
                // Cleared before disconnect, so a cancel() that comes later finds no connection to
                // close.
                connection = null;
                c.disconnect();
            }
        }

        public Playlist build() {
            // A cancel that arrived after expand() finished still makes the result null.
            if (failed || cancelled) {
                return null;
            }
            Playlist p = new Playlist();
            // key becomes folder and playlistId becomes id, in METADATA_KEYS order.
            p.setMetadata(new String[] {key, playlistId, name, author, description, artwork, genre, language, copyright, link, type, trackType});
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.items.addAll(items);
            // The cursor starts on the first track, or at -1 for an empty list.
            p.currentIndex = items.isEmpty() ? -1 : 0;
            return p;
        }

        public boolean isPending() {
            // True only until expand() starts; withResources never changes it.
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops a running expand(), also one that waits on the network. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        private static AudioItem.TrackType typeOf(String token) {
            // Locale.US keeps upper-casing independent of the device language; valueOf throws
            // IllegalArgumentException for a token that names no TrackType.
            return AudioItem.TrackType.valueOf(token.toUpperCase(Locale.US));
        }
    }

    /**
     * Reads (load, then build) or writes (save) one playlist as a JSON file in the app's files dir.
     * state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a CANCELLED set from another thread is seen by begin() and end(), which
         * then leave it in place.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The time the file was saved. */
        public long timestamp;
        /**
         * Null for a loader made with the no-argument constructor until load() succeeds, and
         * save() needs it set.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String file) throws IOException {
            // Marks RUNNING unless already cancelled; a cancel does not stop the read itself.
            begin();
            try {
                InputStream in = context.openFileInput(file);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the file, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // The whole file is decoded as UTF-8, the encoding save() writes.
                JSONObject o = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                JSONObject m = o.getJSONObject("playlist");
                String[] meta = p.metadata();
                for (int i = 0; i < meta.length; i++) {
                    // A missing key gives null, which matches how save() stores a null field,
                    // since JSONObject.put with a null value leaves the key out.
                    meta[i] = m.optString(METADATA_KEYS[i], null);
                }
                p.setMetadata(meta);
                // Unlike the metadata, the modes, source, currentIndex and timestamp are required:
                // a missing one throws JSONException, and an unknown mode name throws
                // IllegalArgumentException.
                p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                JSONArray tracks = o.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("url", null), t.optString("title", null),
                            t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("source")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    p.items.add(item);
                }
                // Stored as saved; an index past the tracks reads as no current track through
                // getItem.
                p.currentIndex = o.getInt("currentIndex");
                timestamp = o.getLong("timestamp");
                // playlist is set only after the whole file has parsed, so a failed load keeps the
                // previous value.
                playlist = p;
                // end() runs before the finally, so fail() finds DONE and keeps it, while any
                // exception leaves RUNNING for fail() to turn into FAILED.
                end();
            } catch (JSONException e) {
                // JSON errors reach the caller as IOException, and the finally still sets state to
                // FAILED.
                throw new IOException(e);
            } finally {
                fail();
            }
        }

        public Playlist build(Context context) {
            // Returns whatever playlist holds: the loaded one, the one passed in, or null.
            return playlist;
        }

        /** Writes the playlist, stamped with the time of saving. */
        public void save(Context context, String file) throws IOException {
            begin();
            try {
                // The stamp is taken before writing, so it is set even if the write then fails.
                timestamp = System.currentTimeMillis();
                JSONObject m = new JSONObject();
                String[] meta = playlist.metadata();
                for (int i = 0; i < meta.length; i++) {
                    m.put(METADATA_KEYS[i], meta[i]);
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // JSONObject.put leaves out null values, so a track without artist, album or
                    // year stores no such key, and load reads it back as null.
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject o = new JSONObject().put("timestamp", timestamp).put("playlist", m)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                end();
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                fail();
            }
        }

        private void begin() {
            // Never overwrites CANCELLED, so a cancel made before the job started stays visible.
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.RUNNING;
            }
        }

        private void end() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.DONE;
            }
        }

        /** A job that left RUNNING without end() has failed. */
        private void fail() {
            // Only RUNNING is changed, so DONE and CANCELLED survive the finally blocks.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FAILED;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
