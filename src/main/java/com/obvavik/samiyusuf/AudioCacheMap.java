/*
 * Keeps per-track cache records in an access-ordered LinkedHashMap guarded by the instance's
 * monitor, so eviction removes the least recently read or written item. Setters go through item(),
 * which creates a missing record. Setting state, flag, path or position on an unknown key
 * therefore adds it and may evict another item. writeTo and readFrom share one binary layout whose
 * field order must match exactly. Both listeners are volatile fields read once per use.
 */
package com.obvavik.samiyusuf;

import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe map of item keys (the source URIs) to CacheItems, with the directory that holds their files:
 * "audio" under java.io.tmpdir, which Android sets to the app's cache directory. Past maxSize items the least
 * recently used one is dropped and its file deleted, which deleteListener hears. setState tells statusListener.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean result);
    }

    /**
     * With maxSize 0, every put makes size 1, which exceeds 0, so the new item is dropped at once
     * and the map stays empty.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public volatile DeleteListener deleteListener;
    public volatile AdLoader.StatusListener statusListener;

    /**
     * Computed once per instance; the directory is not created here.
     */
    private final String directory = new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // accessOrder true makes get and put move a key to the most recent end; containsKey does
        // not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put; with maxSize 3, a fourth distinct key makes size 4 and
                // drops the least recently accessed entry, one entry per put.
                if (size() <= maxSize) {
                    return false;
                }
                File file = new File(directory, eldest.getValue().fileName);
                DeleteListener listener = AudioCacheMap.this.deleteListener;
                // An empty fileName or a missing file means no deletion and no listener call, but
                // the entry is still removed. The pinned flag is not checked here.
                if (eldest.getValue().fileName.length() > 0 && file.exists()) {
                    boolean result = file.delete();
                    if (listener != null) {
                        listener.onDeleted(eldest.getKey(), file.getPath(), result);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Adds the other map's items; on the same key the other map's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map's items are copied under its lock and added under this one, so the two
        // monitors are never held together.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll counts as access, so merged keys become most recent, and evictions run during
            // it, deleting files.
            items.putAll(copy);
        }
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Never null: a key that is not in the map gives CacheItem.empty().
     */
    public synchronized CacheItem getItem(String key) {
        // get in an access-ordered map marks the key as recently used, protecting it from
        // eviction.
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        // The listener runs after the lock is released, so a slow listener does not hold up other
        // threads using the map.
        AdLoader.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * true marks the item's file as downloaded and kept.
     */
    public synchronized void setFlag(String key, boolean downloaded) {
        item(key).pinned = downloaded;
    }

    /**
     * The flag only; the file itself may be gone.
     */
    public synchronized boolean isDownloaded(String key) {
        return getItem(key).pinned;
    }

    /**
     * The full path of a key's file, or of a bare file name (CacheItem.fileName) when keyOrName is not a key;
     * "" for an item without a file.
     */
    public synchronized String getFilePath(String keyOrName) {
        CacheItem item = items.get(keyOrName);
        // items.get counts as access. A key whose item has fileName "a.mp3" gives directory +
        // "/a.mp3", and a non-key "b.mp3" gives the same form.
        String name = (item != null) ? item.fileName : keyOrName;
        return (name.length() > 0) ? directory + "/" + name : "";
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The path a download of the key is written to: its hash with the URL's extension, e.g. "1f3a9c2.mp3".
     */
    public String getTempPath(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // Not synchronized, since it reads only the final directory. A negative hashCode gives
        // eight hex digits, e.g. -1 becomes "ffffffff".
        return directory + "/" + Integer.toHexString(key.hashCode()) + (extension.length() > 0 ? "." + extension : "");
    }

    /**
     * Makes the file at path (in the directory) the key's file.
     */
    public synchronized void setTargetPath(String key, String path) {
        // Only the name is kept; getFilePath later joins it to this map's directory, whatever
        // directory path held.
        item(key).fileName = new File(path).getName();
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized void setPosition(String key, int position) {
        item(key).position = position;
    }

    public void setPositionAndState(String key, int position, CacheItem.CacheState state) {
        setPosition(key, position);
        setState(key, state);
    }

    /**
     * Writes every item (key, file name, flag, state, position) and closes the stream.
     */
    public synchronized void writeTo(OutputStream stream) throws IOException {
        // Layout is an int count, then per item the key, file name, flag, state name and position,
        // in iteration order (least recently used first). A string over 65535 encoded bytes makes
        // writeUTF throw.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.pinned);
                out.writeUTF(item.state.name());
                out.writeInt(item.position);
            }
        } finally {
            // Closing flushes the buffer and also closes the caller's stream.
            out.close();
        }
    }

    /**
     * Adds the items written by writeTo and closes the stream; an item already in this map is kept.
     */
    public void readFrom(InputStream stream) throws IOException {
        // The lock is taken per item, not for the whole read, so other threads can use the map
        // while the file is read.
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        try {
            // A count of zero or less reads nothing. Items go in file order, so with more than
            // maxSize items the earliest read are evicted.
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.pinned = in.readBoolean();
                // valueOf needs the exact constant name that writeTo wrote.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.position = in.readInt();
                synchronized (this) {
                    // Unlike mergeFrom, an existing entry wins here, so live state set before the
                    // load is kept.
                    if (!items.containsKey(key)) {
                        items.put(key, item);
                    }
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * The key's item, added when missing. Called with the lock held.
     */
    private CacheItem item(String key) {
        // Must run with the monitor held. A new put can evict the eldest entry, calling
        // deleteListener while the lock is still held.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
