/*
 * Runs playlist work as a queued background service: load intents read a stored playlist from a
 * file and check its age, expand intents rebuild the current playlist from string-array resources,
 * and save intents write the current playlist to a file. Each step records a status both in a
 * field and in private shared preferences, so the static readStatus helpers can report progress to
 * other components that hold no reference to the service. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. The loaded or expanded playlist is kept in a
 * static field that getCurrentPlaylist exposes. A cancel intent is caught in onStartCommand before
 * it is queued, and it flags the running loader and expander.
 */
package com.obvavik.samiyusuf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio338448_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.obvavik.samiyusuf.Audio338448.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.obvavik.samiyusuf.Audio338448.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.obvavik.samiyusuf.Audio338448.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.obvavik.samiyusuf.Audio338448.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.obvavik.samiyusuf.Audio338448.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.obvavik.samiyusuf.Audio338448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.obvavik.samiyusuf.Audio338448.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.obvavik.samiyusuf.Audio338448.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.obvavik.samiyusuf.Audio338448.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.samiyusuf.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.obvavik.samiyusuf.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.obvavik.samiyusuf.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.obvavik.samiyusuf.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obvavik.samiyusuf.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.obvavik.samiyusuf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.obvavik.samiyusuf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.obvavik.samiyusuf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.obvavik.samiyusuf.Audio338448.PlaylistManager";

    /**
     * Set in onCreate; every broadcast below goes through it, so broadcasts reach only receivers
     * registered in this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; setStatus keeps it equal to the value last written to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance, which an IntentService stops once its
     * queue is empty; later load, expand and save intents all read or replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a cancel intent and read on the worker thread after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, used for both loading and saving, so the main thread can mark
     * it cancelled while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Puts a max age of 0, which turns off the staleness check in loadPlaylist, so a load started
     * from this intent accepts a stored playlist of any age.
     */
    static Intent createLoadIntent(
            Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio338448_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status that was saved as a shared preference for the playlist
     * manager.
     * @return The status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // The key must match the one setStatus passes to saveStatus.
        final String key = "STATUS";
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp == null) return status;
        // If nothing has been saved yet, the result is UNKNOWN; a stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        String statusName = sp.contains(key) ?
                sp.getString(key, PlaylistStatus.UNKNOWN.name()) : status.name();
        return PlaylistStatus.valueOf(statusName);
    }

    /**
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines whether or not the playlist manager is currently expanding
     * the playlist.
     * @return True if the playlist manager is expanding the playlist, false
     * otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so the answer reflects the last setStatus call, even from an
        // earlier run of the service, until a new status is written.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether or not the playlist manager is busy loading or
     * expanding the playlist.
     * @return True if the playlist manager is busy loading or expanding the
     * playlist, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether or not the playlist manager is busy saving or
     * expanding the playlist.
     * @return True if the playlist manager is busy saving or expanding the
     * playlist, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Replaces the shared playlist; the next expand or save intent works from whatever is stored
     * here when that intent is handled.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio338448_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys or
     * PREFS_NAME, which lacks the trailing dot.
     */
    public static String getActionPrefix() {
        return "com.obvavik.samiyusuf.Audio338448.PlaylistManager.";
    }

    public Audio338448_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio338448_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader busy saving is left alone so the file write can finish; a pending or running
        // expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {  // saves are not cancelled
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is busy instead of waiting behind the running job. The intent is still passed to
        // super, so it is queued, and onHandleIntent then does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // this method is called on a worker thread
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Persisted before any work, so isLoadingOrExpanding returns true while the file is
            // read.
            setStatus(PlaylistStatus.LOADING);
            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);  // one day
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loading because the loader or expander may have been cancelled from
            // the main thread while the load ran.
            if (cancelled ||
                    (storage != null && storage.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (newPlaylist != null) {
                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast is sent, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // The status carried here was set by loadPlaylist: STALE, NOT_FOUND or
                // ERROR_LOADING. A loader that reports failure without throwing leaves it at
                // LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandingPlaylist = null;
            // Works from a snapshot of the shared playlist, so a setCurrentPlaylist call during
            // expansion does not change which playlist is expanded.
            Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = originalPlaylist.id;
            // A missing id arrives as 0, which getStringArray cannot resolve, so callers must
            // supply all four ids.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty-string test, so with the save flag set, expansion
            // still completes and is broadcast, and savePlaylist then reports ERROR_SAVING.
            boolean doSave = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                return;
            } else if (originalPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander copies the original's id, name and metadata; the original's
                    // folder becomes the expander's key.
                    expander = new Playlist.PlaylistExpander(
                            originalPlaylist.id, originalPlaylist.name);
                    if (expander != null) {
                        String[] filePaths = resources.getStringArray(filesResId);
                        String[] trackTitles =
                                resources.getStringArray(titlesResId);
                        String[] trackDescriptions =
                                resources.getStringArray(descriptionsResId);
                        String[] trackTypes =
                                resources.getStringArray(trackTypesResId);
                        expander.description = originalPlaylist.description;
                        expander.artwork = originalPlaylist.artwork;
                        expander.key = originalPlaylist.folder;
                        expander.author = originalPlaylist.author;
                        expander.copyright = originalPlaylist.copyright;
                        expandingPlaylist =
                                expander.expand(filePaths, trackTitles, trackDescriptions, trackTypes).build();
                    }
                }
            }

            // Covers a cancel that arrived from onStartCommand or onDestroy while expand was
            // running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandingPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told before the broadcast goes out, so it already has the
                // expanded playlist when receivers react.
                AudioService.onPlaylistExpanded(expandingPlaylist);

                if (expandingPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandingPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save runs after the EXPANDED broadcast, so receivers see that first and then
                // either SAVED or an error.
                if (doSave) {
                    savePlaylist(expandingPlaylist, filename);
                }
            } else {  // expandingPlaylist is null
                // broadcast an expansion error
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current when this intent is handled, not when it was
            // sent; a null playlist or filename ends in ERROR_SAVING.
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * The new loader is stored in the field so a cancel can reach it during load. The clock is
     * read before loading, so a file whose stored timestamp is later than the start of the load
     * gives a negative age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                storage.load(this, filename);
                // Returns null without changing the status; the caller then decides between
                // CANCELLED_LOADING and a NOT_LOADED broadcast.
                if (storage.isCancelled() || storage.isFailed()) {
                    return playlist;
                }
                long ageMillis = currentTimeMillis - storage.timestamp;
                // With maxAgeMillis 86400000 and a timestamp two days old, age is 172800000, which
                // exceeds the limit, so the status becomes STALE and null is returned without
                // building. A negative age is also stale. A max age of 0 or less accepts any age.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = storage.build(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Called only for a fresh playlist; stale or failed loads do not notify
                    // AudioService.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }
        return playlist;
    }

    /**
     * Replaces the loader field with one that wraps the playlist; while the status is SAVING,
     * onDestroy does not cancel it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        storage = new Playlist.PlaylistLoader(playlist);
        if (storage != null) {
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current status name, so each caller calls setStatus first; the filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Updates the field before persisting, so readers of the field and of preferences agree once
     * saveStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Saves the status in the playlist manager's shared preferences
     * @param key The key to use
     * @param status The status value
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp == null) return;
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so any readStatus call that starts
        // after setStatus returns sees the new value.
        editor.commit();
    }
}
