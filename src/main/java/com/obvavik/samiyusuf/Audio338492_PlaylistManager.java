package com.obvavik.samiyusuf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.obvavik.samiyusuf.Playlist.PlaylistExpander;
import com.obvavik.samiyusuf.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio338492_PlaylistManager extends IntentService {
    /**
     * all the action and broadcast strings start with this prefix
     */
    private static final String ACTION_PREFIX = "com.obvavik.samiyusuf.Audio338492" +
            ".PlaylistManager.";

    /**
     * name of the {@link SharedPreferences} holding the current status
     */
    private static final String PREFERENCES_NAME = "com.obvavik.samiyusuf.Audio338492.PlaylistManager";

    /**
     * all the extra keys start with this prefix
     */
    private static final String EXTRA_PREFIX = "com.obvavik.samiyusuf.PlaylistManager.extra.";

    /**
     * set this action in the intent to load a Playlist from the file given in {@link #EXTRA_FILENAME}
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * the filename to load from or save to
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * set this action in the intent to save the current {@link Playlist} to the filename
     * passed in {@link #EXTRA_FILENAME}
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * set this action in the intent to expand the current {@link Playlist} <br/>
     * extras should be the resource ids for the arrays of the track files, titles,
     * descriptions and types
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * set this action to cancel the currently running load or expansion
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Every broadcast action starts with this prefix.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * broadcast when a {@link Playlist} has been loaded; it is then available via
     * {@link #getCurrentPlaylist()}
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * broadcast when the load operation did not produce a {@link Playlist}
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * broadcast when the current {@link Playlist} has been expanded
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * broadcast when a {@link Playlist} has been saved
     */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * broadcast on errors and cancellations
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * This key holds the PlaylistStatus name in error and not-loaded broadcasts.
     */
    private static final String BROADCAST_EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * This key holds the playlistId in loaded, expanded and error broadcasts, when one is known.
     */
    private static final String BROADCAST_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * key for the resource ID of the String[] with the track file names
     */
    private static final String EXTRA_FILES_RES = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * key for the resource ID of the String[] with the track titles
     */
    private static final String EXTRA_TITLES_RES = EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * key for the resource ID of the String[] with the track descriptions
     */
    private static final String EXTRA_DESCRIPTIONS_RES = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * key for the resource ID of the String[] with the track types
     */
    private static final String EXTRA_TRACK_TYPES_RES = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * the currently loaded {@link Playlist}
     */
    private static Playlist currentPlaylist;

    /**
     * The loader, expander, status and cancelled fields are volatile because onStartCommand and
     * onDestroy write them on the main thread while onHandleIntent reads them on the worker
     * thread.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio338492_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the age check in loadPlaylist, so a load started through
        // this method accepts a file of any age.
        intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Both cases return null without changing the status, so the caller still sees
                // LOADING. Unless a cancel flag is set, it then broadcasts PLAYLIST_NOT_LOADED.
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                } else {
                    // now holds the clock reading taken before loading, so this is the
                    // file's age. Example: now = 1,000,000 and file = 900,000 gives 100,000 ms,
                    // which passes a one-day limit. A negative age means the file is dated in the
                    // future.
                    long ageMillis = now - loader.timestamp;
                    // a positive maximum age rejects files that are too old or dated in the future
                    if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        Playlist playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }

        return null;
    }

    /**
     * reads the last status stored in the {@link android.content.SharedPreferences}
     *
     * @param context the Context from which to get the Preferences
     * @return the status, or {@link PlaylistStatus#UNKNOWN} if no value is present
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The status is kept in SharedPreferences so other components can query it through a
        // Context without holding a service instance. valueOf throws IllegalArgumentException if
        // the stored text is not a PlaylistStatus name.
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio338492_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING with
        // an error broadcast. An IOException also falls through to that path.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast carries the filename only when it is not null.
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every status change is persisted. broadcastError reads this.status, so the status must
        // be set before an error broadcast is sent.
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the stored status is in place before the
                // broadcast that follows, and receivers calling readStatus see it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(BROADCAST_EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, not the instance field, so they work from any
        // ContextWrapper.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Audio338492_PlaylistManager() {
        super("Audio338492_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through LocalBroadcastManager, so only receivers in this process get
        // them. The field is set here, so nothing can broadcast before onCreate has run.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled when the service is destroyed, so the file being written
        // is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the background worker thread with a request to
     * process. Only one Intent is processed at a time, but the processing
     * happens on a worker thread that runs independently from other application
     * logic. So, if this code takes a long time, it will hold up other requests
     * to the same IntentService, which will wait until the current task
     * finishes its work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the maximum age defaults to one day: 24 × 60 × 60 ×
                // 1000 = 86,400,000 ms. The literal key must match the one written in
                // createLoadIntent.
                long maxAgeMillis = intent.getLongExtra("com.obvavik.samiyusuf.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        // 86_400_000
                        24L * 60L * 60L * 1000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result. A load cancelled late reports
                // CANCELLED_LOADING even if a playlist was built.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist() see the new one.
                        setCurrentPlaylist(playlist);
                        // EXTRA_FILENAME and BROADCAST_EXTRA_FILENAME are the same string, so
                        // receivers can read either key.
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(BROADCAST_EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentlyLoadedPlaylist = getCurrentPlaylist();
                // Expansion needs a playlist loaded earlier. Otherwise it stops with
                // ERROR_EXPANDING.
                if (currentlyLoadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                String playlistId = currentlyLoadedPlaylist.id;
                // A missing resource extra defaults to 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                int filesRes = intent.getIntExtra(EXTRA_FILES_RES, 0);

                int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES, 0);

                int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES, 0);

                int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename still passes this test. In that case savePlaylist rejects it and
                // reports ERROR_SAVING.
                boolean save = !("".equals(filename)) && intent.getBooleanExtra("com.obvavik.samiyusuf.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);

                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    Resources rsrc = getResources();
                    if (rsrc != null) {
                        expander = new PlaylistExpander(currentlyLoadedPlaylist.id, currentlyLoadedPlaylist.name);
                        if (expander != null) {
                            String[] fileNames = rsrc.getStringArray(filesRes);
                            String[] titles = rsrc.getStringArray(titlesRes);
                            String[] descriptions = rsrc.getStringArray(descriptionsRes);
                            String[] trackTypes = rsrc.getStringArray(trackTypesRes);
                            // The metadata of the loaded playlist is copied so the expanded
                            // playlist keeps its title, author, description and artwork.
                            expander.name = currentlyLoadedPlaylist.name;
                            expander.author = currentlyLoadedPlaylist.author;
                            expander.description = currentlyLoadedPlaylist.description;
                            expander.artwork = currentlyLoadedPlaylist.artwork;
                            expander.key = currentlyLoadedPlaylist.folder;


                            playlist = expander.expand(fileNames, titles,
                                    descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // This catches a cancel that arrived from onStartCommand while expand() was
                // running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    Intent broadcast = null;
                    if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, and
                        // before the optional save that writes it.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, on the main thread, because onHandleIntent runs requests one
            // at a time. A cancel queued behind a running load or expansion would only be seen
            // after that task finished. The intent is still passed to super and queued, and
            // onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() leads to onDestroy, which also cancels a loader or expander that is
                // still working.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
