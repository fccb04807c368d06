/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reports each outcome as
 * a local broadcast, and writes every status change to private shared preferences so other
 * components can poll it through the static helpers. LOAD reads a file through a PlaylistLoader,
 * rejects it when it is older than the allowed age, and stores the result in the static
 * currentPlaylist. EXPAND needs that playlist (or one set through setCurrentPlaylist) and builds a
 * fuller one from four string-array resources, optionally saving it afterwards. SAVE writes
 * currentPlaylist to a named file. CANCEL is handled on the main thread in onStartCommand, which
 * reaches running work through the volatile loader and expander fields.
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

public class Audio338442_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.obvavik.samiyusuf.Audio338442.PlaylistManager.";
	/**
	 * Extra keys use this prefix rather than PREFIX, so callers must build intents with these
	 * constants and not by hand.
	 */
	private static final String EXTRA_PREFIX = "com.obvavik.samiyusuf.PlaylistManager.extra.";
	private static final String PREFS_NAME = "com.obvavik.samiyusuf.Audio338442.PlaylistManager";
	/**
	 * 86400000 ms is 24 hours, used only when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";	
	private static final String STATUS = "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Static, so a loaded playlist outlives this service instance and is shared with the static
	 * getter and setter.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing sets it back to false.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

	public Audio338442_PlaylistManager() {
		super(Audio338442_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Every status change is committed to preferences at once, so getStatus in another component
	 * sees it immediately.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, this.status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, so a write in progress can finish; an expander
		// is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		// Now do your heavy lifting
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The age check in loadPlaylist is skipped for values of 0 or less, which is what
			// createLoadIntent sends.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS); 
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING), or
			// leaves LOADING when the loader reports failure or cancellation.
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading because a CANCEL can arrive from the main thread while the
			// load runs; a cancelled expander left by an earlier EXPAND in this instance also
			// counts.
			if (cancelled 
					|| ((loader != null) && loader.isCancelled())
					|| ((this.expander != null) && this.expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			// The status extra lets receivers tell a stale file from a missing or unreadable one.
			if (playlist == null) {
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
				
				return;
			}
			if (playlist != null) {
				Intent playlistLoadedIntent = new Intent();
				playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced only on a successful load; a failed or stale load
				// keeps the previous one.
				currentPlaylist = playlist;
				playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(playlistLoadedIntent);
			}
			return;
		} else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// The static field is copied once so that a concurrent setCurrentPlaylist cannot
			// change the source playlist partway through.
			Playlist current = currentPlaylist;
			if (current == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			String playlistId = current.id;
			// All four ids are needed: getStringArray throws Resources.NotFoundException for id 0.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing (null) filename passes this test, but savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, current.id);
				return;
			} else if (current != null) {
				Resources res = getResources();
				if (res != null) {
					this.expander = new Playlist.PlaylistExpander(
							current.id, current.name);
					if (this.expander != null) {
						String [] files = res.getStringArray(filesResId);
						String [] titles = res.getStringArray(titlesResId);
						String [] descriptions = res.getStringArray(descriptionsResId);
						String [] trackTypes = res.getStringArray(trackTypesResId);
						this.expander.author = current.author;
						this.expander.genre = current.genre;
						this.expander.artwork = current.artwork;
						this.expander.language = current.language;
						this.expander.key = current.folder;
						playlist = this.expander
								.expand(files, titles, descriptions, trackTypes).build();
					}			
				}			
			}
			
			// expand can return after a cancel from the main thread, so cancellation is checked
			// before the result is published.
			if ((this.expander != null) && this.expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
				return;
			}			
			if (playlist != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the broadcast goes out, so receivers can rely on it
				// already holding the expanded playlist.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					// Broadcast expanded intent
					Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(playlistExpandedIntent);
				}
				// Saving runs on the same worker thread, moving the status from EXPANDED to
				// SAVING, then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
				return;
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			// If no playlist has been loaded or expanded, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do here
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	

	/**
	 * The status extra is read from the field, so callers set the status before calling this.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		// Sending error broadcast
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void savePlaylist(final Playlist p, final String fileName) {
		if (p==null || fileName==null || "".equals(fileName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Stored in the field so onStartCommand can still cancel the save; onDestroy leaves it
		// alone because the status is SAVING.
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) {
			return;
		}
		try {
		    loader.save(this, fileName);
		    this.setStatus(PlaylistStatus.SAVED);
		    sendSavedBroadcast(fileName);
		    
		} catch (IOException ie) {
		    ie.printStackTrace();
		    this.setStatus(PlaylistStatus.ERROR_SAVING);
		    // Sending error broadcast
					sendErrorBroadcast(fileName, null);
	
		}
	}

	private void sendSavedBroadcast(final String filename) {
		// Sending saved broadcast
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or too old; the status
	 * says which.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist p = null;
		// First load playlist from file, if it exists
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// The time is taken before loading, so time spent reading the file does not count
			// towards the playlist's age.
			final long now = System.currentTimeMillis();
		    loader.load(this, filename);
		    if (!loader.isCancelled() && !loader.isFailed()) {
			    // Example: timestamp 1000 and now 86401001 give an age of 86400001, one over the
			    // default limit, so the result is STALE; an age below zero (a timestamp in the
			    // future) is also STALE.
			    final long age = now - loader.timestamp;
				if ((maxAgeMillis>0)) {
					if ((age < 0) 
							|| (age > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
				}			
			    p = loader.build(this);
			    this.setStatus(PlaylistStatus.FRESH);
			    // AudioService gets the playlist before onHandleIntent broadcasts it.
			    AudioService.onPlaylistLoaded(p);
		    }
		    return p;
		} catch (FileNotFoundException fe) {
		    this.setStatus(PlaylistStatus.NOT_FOUND);
		    return p;
		    
		} catch (IOException ie) {
		    ie.printStackTrace();
		    this.setStatus(PlaylistStatus.ERROR_LOADING);
		    return p;
		}
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences  sp = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, and this runs on the worker thread, so the main
				// thread is not blocked.
				editor.commit();
			}
		}
	}

	static Intent createLoadIntent(Context context, String filename) {
	    Intent intent = new Intent(ACTION_LOAD, null, context, 
	    		Audio338442_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    // A max age of 0 turns off the staleness check, so a saved playlist of any age is
	    // accepted.
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}

	/**
	 * Gives UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences  sp = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(STATUS)) {
				status = PlaylistStatus.valueOf(
					sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * This reads the last status written, not whether the service is running; it stays LOADING if
	 * the loader failed without raising an exception.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING);	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);	}

	public static String getPrefix() {
		return PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return Audio338442_PlaylistManager.currentPlaylist;
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE work on, without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio338442_PlaylistManager.currentPlaylist = playlist;
	}
}
