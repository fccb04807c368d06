/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, choosing the job
 * from the intent action and reporting each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can query progress
 * through the static readStatus helpers without holding the service. The static currentPlaylist is
 * shared state: a successful load or expand replaces it, and EXPAND and SAVE read it. Cancellation
 * arrives through onStartCommand on the main thread and reaches the running job through the
 * volatile loader, expander and cancelled fields.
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

public class Audio338464_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread assigns loader and expander while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance and is readable through getCurrentPlaylist from
	 * other classes.
	 */
	private static Playlist currentPlaylist;
	
	// intent action constants
	private static final String LOAD = "com.obvavik.samiyusuf.Audio338464.PlaylistManager.action.LOAD";
	private static final String SAVE = "com.obvavik.samiyusuf.Audio338464.PlaylistManager.action.SAVE";
	private static final String EXPAND = "com.obvavik.samiyusuf.Audio338464.PlaylistManager.action.EXPAND";
	private static final String CANCEL = "com.obvavik.samiyusuf.Audio338464.PlaylistManager.action.CANCEL";

	// extra data constants
	private static final String FILENAME = "com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME";
	private static final String STATUS = "com.obvavik.samiyusuf.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID = "com.obvavik.samiyusuf.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID = "com.obvavik.samiyusuf.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.obvavik.samiyusuf.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.obvavik.samiyusuf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.obvavik.samiyusuf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String MAX_AGE_MILLISECS = "com.obvavik.samiyusuf.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING = "com.obvavik.samiyusuf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// broadcast action constants
	private static final String PLAYLIST_LOADED = "com.obvavik.samiyusuf.Audio338464.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_SAVED = "com.obvavik.samiyusuf.Audio338464.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = "com.obvavik.samiyusuf.Audio338464.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED = "com.obvavik.samiyusuf.Audio338464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR = "com.obvavik.samiyusuf.Audio338464.PlaylistManager.broadcast.ERROR";

	// statics
	private static final String PREFS = "com.obvavik.samiyusuf.Audio338464.PlaylistManager";
	private static final String STATUS_FIELD = "STATUS";
	/**
	 * Default age limit for LOAD when the intent has no MAX_AGE_MILLISECS extra: 1000 * 60 * 60 *
	 * 24 = 86,400,000 ms.
	 */
	private static final long ONE_DAY = 1000L * 60L * 60L * 24L;

	public static String getActionPrefix() {
		return "com.obvavik.samiyusuf.Audio338464.PlaylistManager.";
	}
	
	/**
	 * Max age 0 makes loadPlaylist accept the saved file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Audio338464_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the persisted status, so the answer reflects the last status any instance wrote, even
	 * after that instance stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}



	/**
	 * Creates an IntentService.
     */

	public Audio338464_PlaylistManager() {
		super("Audio338464_PlaylistManager");
	}


	/**
	 * Returns UNKNOWN when the key was never written; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_FIELD)) {
				retVal = PlaylistStatus.valueOf(prefs.getString(STATUS_FIELD, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retVal;
	}
	
	/**
	 * The loader is kept in a field so CANCEL can mark it. The file is accepted when
	 * maxAgeMillisecs <= 0 or 0 <= now - timestamp <= maxAgeMillisecs. With a one-day limit, a
	 * timestamp two hours old gives t = 7,200,000 and is accepted, while a future timestamp gives
	 * a negative t and is marked STALE. A cancelled or failed loader returns null without changing
	 * the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist retVal = null;
		try {
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long t = (now - loader.timestamp);
					if (maxAgeMillisecs <= 0L || (t >= 0L && t <= maxAgeMillisecs)) {
						retVal = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the load here, before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(retVal);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so its catch must come first to
			// report NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return retVal;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Only a successful save returns early. A null playlist, an empty or null filename, or an
		// IOException all fall through to ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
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
		broadcastError(filename, null);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The field feeds the STATUS extra in broadcasts, and the preference feeds readStatus in other
	 * components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_FIELD, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value as soon
				// as setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is published before sending, so receivers calling getCurrentPlaylist
			// get the loaded playlist.
			currentPlaylist = playlist;
			intent.putExtra(FILENAME, filename);
			intent.putExtra(PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whichever status was set just before the call, which lets receivers tell load,
		// save, expand and cancel errors apart.
		intent.putExtra(STATUS, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this; it is set before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here because onHandleIntent handles intents one at a time, so a
			// cancel queued behind a running job would arrive only after that job ended. The
			// intent still goes to super and is queued, where its branch does nothing.
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader still busy during SAVING is left alone so the file write can finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, ONE_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns, so a cancel that lands
					// mid-load wins over any playlist it produced.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// Covers the remaining null results: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the loader failed. Receivers read the STATUS extra to tell
						// them apart.
						Intent resultIntent = new Intent();
						resultIntent.setAction(PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(STATUS, status.name());
						resultIntent.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlist_id = current.id;
					// All four resource ids must be supplied, because each one is passed to
					// getStringArray below.
					final int files_res_id = intent.getIntExtra(FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descs_res_id = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(FILENAME);
					// A null filename passes this check, since "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so CANCEL and onDestroy can stop the expansion; its
							// metadata is copied from the current playlist.
							expander = new Playlist.PlaylistExpander(current.id, current.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(files_res_id);
								final String[] titles = resources.getStringArray(titles_res_id);
								final String[] descs = resources.getStringArray(descs_res_id);
								final String[] track_types = resources.getStringArray(track_types_res_id);
								expander.name = current.name;
								expander.description = current.description;
								expander.type = current.type;
								expander.trackType = current.trackType;
								expander.key = current.folder;
								playlist = expander.expand(files, titles, descs, track_types).build();
							}
						}
					}
					// expander stays null only if getResources returned null, and then playlist is
					// also null, so this path ends in ERROR_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent resultIntent = new Intent();
								resultIntent.setAction(PLAYLIST_EXPANDED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the shared playlist before broadcasting, so receivers
								// and a later SAVE see the expanded version.
								currentPlaylist = playlist;
								resultIntent.putExtra(PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
							// The save runs after the EXPANDED broadcast and sends its own
							// PLAYLIST_SAVED or ERROR broadcast.
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlist_id);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
			} else if (SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; setting it here as well marks the save as
				// started even when the save fails.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
			} else if (CANCEL.equals(action)) {
				// nothing to do.
			}
		}
	}
}
