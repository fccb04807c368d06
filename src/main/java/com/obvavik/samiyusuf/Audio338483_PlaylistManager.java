package com.obvavik.samiyusuf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each queued intent one at a time on a worker thread, while onStartCommand runs on the main
 * thread. This is what lets a CANCEL act on work that is already in progress. Every status change
 * is also persisted, so clients can query it without a broadcast.
 */
public class Audio338483_PlaylistManager extends IntentService {

	public Audio338483_PlaylistManager() {
		super("Audio338483_PlaylistManager");
	}
	
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so it stays set for the rest of this service instance's life.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    // The current playlist singleton.
    private static Playlist currentPlaylist;
    
    
    /**
     * Creates an intent for starting this service to load a playlist file.
     * 
     * @param fileName The name of the file to try loading.
     * @return The intent to start this service.
     */
    static Intent createLoadIntent(Context context, String fileName) 
    {
        Intent intent = new Intent("com.obvavik.samiyusuf.Audio338483.PlaylistManager.action.LOAD", null, context, Audio338483_PlaylistManager.class);
        intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 makes loadPlaylist skip the timestamp check entirely.
        intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        
        return intent;
    }
    
    
    /**
     * Tries to load a playlist from a file, and to parse it into a playlist instance.
     * 
     * @param fileName The name of the playlist to parse.
     * @param maxPlaylistAge If more than 0, a timestamp check will be performed.
     * @return The loaded playlist, or null if loading failed.
     */
	private Playlist loadPlaylist(String fileName, long maxPlaylistAge) 
	{
		Playlist data = null;
		loader = new Playlist.PlaylistLoader();
		
		if(loader == null) { return null; }
			
		try {
			long start = System.currentTimeMillis(); 
			loader.load(this, fileName);
			// The age is negative when the file timestamp lies in the future, and such a file
			// counts as stale. For example, with a max age of 86400000 and a timestamp 90000000 ms
			// before start, the result is STALE.
			long playlistAge = (start - loader.timestamp);
			
			// Only go on if reading was neither cancelled nor failed.
			if(!(loader.isCancelled() || loader.isFailed())) 
			{
				// Do an additional file time stamp check if such is requested.
				if((maxPlaylistAge <= 0) || ((playlistAge >= 0) && (playlistAge <= maxPlaylistAge))) {
					data = loader.build(this);
					
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(data);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		// Returns null when the file is stale, missing or unreadable, or when the header read was
		// cancelled or failed. In that last case the status stays as it was.
		return data;
	}
    
	
	/**
	 * Maintenance method for setting the current status both internally and in permanent storage.
	 * This way other components can get the current status directly from the preferences
	 * without going through broadcasts and listeners, should they need to find out what is
	 * the current state of the playlist manager.
	 * 
	 * @param status The PlaylistManager status.
	 */
    private void setStatus(PlaylistStatus status) 
    {
    	this.status = status;
    	// The persisted copy is what readStatus, isExpanding and the related methods report, not
    	// this field.
    	saveStatus("STATUS", this.status);
    }

	
    /**
     * Broadcasts the playlist saved intent.
     * 
     * @param fileName The file name to which the playlist has been saved to.
     */
	private void broadcastPlaylistSaved(String fileName) 
	{
    	Intent broadcast = new Intent();
    	broadcast.setAction("com.obvavik.samiyusuf.Audio338483.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME", fileName);
    	
    	broadcastManager.sendBroadcast(broadcast);
	}
    

    /**
     * Broadcast the playlist status in case of an error.
     * 
     * @param fileName If the error occurred while loading a playlist, the filename.
     * @param playlistId If the error occurred while expanding a playlist, its ID.  
     */
    private void broadcastError(String fileName, String playlistId)
    {
    	Intent broadcast = new Intent();
    	broadcast.setAction("com.obvavik.samiyusuf.Audio338483.PlaylistManager.broadcast.ERROR");
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	// Sends whatever setStatus stored last, so callers must set the status before
    	// broadcasting.
    	broadcast.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.STATUS", status.name());
    	if(fileName != null) { broadcast.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME", fileName); }
    	if(playlistId != null) { broadcast.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
    	
    	broadcastManager.sendBroadcast(broadcast);
    }
    
    
    /**
     * Saves the name of the given status in the given key into shared preferences.
     * 
     * @param key The preference key.
     * @param status The status to save there.
     */
	private void saveStatus(String key, PlaylistStatus status) 
	{
		SharedPreferences settings = getSharedPreferences(
				"com.obvavik.samiyusuf.Audio338483.PlaylistManager", Context.MODE_PRIVATE);
		if(settings == null) { return; }
		
		SharedPreferences.Editor prefsEditor = settings.edit();
		if(prefsEditor == null) { return; }

		prefsEditor.putString(key, status.name());
		// commit writes synchronously, so the value is visible to other readers as soon as this
		// returns.
		prefsEditor.commit();
	}

	
	/**
	 * Saves the playlist to disk.
	 * 
	 * @param playlist The playlist to save.
	 * @param fileName The file to save it in.
	 */
	private void savePlaylist(Playlist playlist, String fileName) 
	{
		// Rejects a null or empty file name before any loader is created.
		if((playlist == null) || (fileName == null) || "".equals(fileName)) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		 
		setStatus(PlaylistStatus.SAVING);
		// Replaces the shared loader, so a cancel or onDestroy now acts on this write.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) { return; }
		
		try 
		{ 
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
		catch(IOException e) 
		{
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	
	/**
	 * Returns the PlaylistManager status from shared preferences.
	 * 
	 * @param wrapper An application or activity context in which to access the shared preferences.
	 * @return The playlist status, if it is in preferences or UNKNOWN otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(
				"com.obvavik.samiyusuf.Audio338483.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null && settings.contains("STATUS")) 
		{
			// valueOf throws IllegalArgumentException if the stored string is not a current
			// constant name.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	
	 /**
     * Returns the current playlist instance.
     * 
     * @return The current playlist instance.
     */
    static Playlist getCurrentPlaylist() 
    {
    	return currentPlaylist;
    }
    
    
    /**
     * Sets the current playlist instance.
     * 
     * @param playlist The currently loaded playlist instance.
     */
    static void setCurrentPlaylist(Playlist playlist) 
    {
    	currentPlaylist = playlist;
    }
    
    
    /**
     * Checks if the playlist manager is currently expanding a playlist.
     * 
     * @param wrapper Any activity, for example this service's client activity instance.
     * @return true if the PM is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper wrapper) 
    {
    	// Reads the persisted status, so it answers even when no instance of this service is
    	// running.
    	return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Checks if the playlist manager is currently loading or expanding a playlist.
     * 
     * @param wrapper Any activity, for example this service's client activity instance.
     * @return true if the PM is loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) 
    {
    	PlaylistStatus status = readStatus(wrapper);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    
    
    /**
     * Checks if the playlist manager is currently saving or expanding a playlist.
     * 
     * @param wrapper Any activity, for example this service's client activity instance.
     * @return true if the PM is saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) 
    {
    	PlaylistStatus status = readStatus(wrapper);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Provides the action prefix for broadcast intents.
     * 
     * @return The prefix of this manager's actions and broadcasts.
     */
    public static String getActionPrefix() 
    {
        // Matches the start of every action and broadcast string used in this class.
        return "com.obvavik.samiyusuf.Audio338483.PlaylistManager.";
    }
    
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Local broadcasts reach receivers in this process only.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if(intent != null) 
		{
			String action = intent.getAction();
			
			// CANCEL is handled here because onHandleIntent would only reach it after the current
			// load or expansion had finished.
			if("com.obvavik.samiyusuf.Audio338483.PlaylistManager.action.CANCEL".equals(action)) 
			{
				cancelled = true;
				
				if(loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
				if(expander != null) { expander.cancel(); }
				
				// Stopping leads to onDestroy, which cancels any loader or expander that is still
				// pending or running.
				stopSelf();
			}
		}
		
	    // This also queues the intent for onHandleIntent, and that includes CANCEL, which is
	    // ignored there.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent == null) { return; }
		
		String action = intent.getAction();
		
		if("com.obvavik.samiyusuf.Audio338483.PlaylistManager.action.LOAD".equals(action)) 
		{
			// Persisted before validation, so isLoadingOrExpanding is already true while the
			// request is checked.
			setStatus(PlaylistStatus.LOADING);
			
			String fileName = intent.getStringExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME");
			// Defaults to one day (24*60*60*1000 = 86400000 ms) when the extra is absent.
			// createLoadIntent passes 0 instead.
			long maxAge = intent.getLongExtra("com.obvavik.samiyusuf.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			if((fileName == null) || ("".equals(fileName))) 
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(fileName, maxAge);
			
			// Tell everyone the loading was cancelled.
			if(cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) 
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			// Upon failure, let the UI know we could not load it
			if(playlist == null) 
			{
				Intent broadcast = new Intent();
				broadcast.setAction("com.obvavik.samiyusuf.Audio338483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason the load failed: NOT_FOUND, STALE, ERROR_LOADING, or LOADING
				// if the header read was cancelled or failed.
				broadcast.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(broadcast);
				
				return;
			}
		
			if(playlist != null)
			{
				// Notify the UI that we've successfully loaded a playlist
				Intent broadcast = new Intent();
				broadcast.setAction("com.obvavik.samiyusuf.Audio338483.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before sending so receivers can read the playlist through
				// getCurrentPlaylist.
				Audio338483_PlaylistManager.currentPlaylist = playlist;
				broadcast.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME", fileName);
				broadcast.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if("com.obvavik.samiyusuf.Audio338483.PlaylistManager.action.EXPAND".equals(action)) 
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			// Expansion starts from the playlist that is already current, so a LOAD must have
			// succeeded first.
			Playlist firstPlaylist = Audio338483_PlaylistManager.currentPlaylist;
			if(firstPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = firstPlaylist.id;
			
			// A missing resource ID extra stays 0, and getStringArray(0) throws
			// Resources.NotFoundException.
			int trackFilesId = intent.getIntExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILES_RES_ID", 0);
			int trackTitlesId = intent.getIntExtra("com.obvavik.samiyusuf.PlaylistManager.extra.TITLES_RES_ID", 0);
			int trackDescriptionsId = intent.getIntExtra("com.obvavik.samiyusuf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesId = intent.getIntExtra("com.obvavik.samiyusuf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fileName = intent.getStringExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME");
			
			boolean saveAfterExpanding = false;
			// A null file name passes this test too. savePlaylist then rejects it with
			// ERROR_SAVING.
			if(!"".equals(fileName)) 
			{
				saveAfterExpanding = intent.getBooleanExtra("com.obvavik.samiyusuf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			
			if(cancelled) 
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if(firstPlaylist != null) 
			{
				Resources res = getResources();
				if(res != null) 
				{
					expander = new Playlist.PlaylistExpander(firstPlaylist.id, firstPlaylist.name);
						if(expander != null) 
						{
							String[] trackFiles = res.getStringArray(trackFilesId);
							String[] trackTitles = res.getStringArray(trackTitlesId);
							String[] trackDescriptions = res.getStringArray(trackDescriptionsId);
							String[] trackTypes = res.getStringArray(trackTypesId);
							
							expander.description = firstPlaylist.description;
							expander.author = firstPlaylist.author;
							expander.genre = firstPlaylist.genre;
							expander.artwork = firstPlaylist.artwork;
							expander.key = firstPlaylist.folder;
							
							playlist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
						}
					}
			}
			
	
			// Tell everyone the expansion was cancelled.
			if((expander != null) && (expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
				
			if(playlist != null) 
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded result.
				AudioService.onPlaylistExpanded(playlist);
				
				// Notify the UI that we've successfully expanded a playlist
				if(playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.obvavik.samiyusuf.Audio338483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the current playlist with the expanded one before receivers are
					// notified.
					Audio338483_PlaylistManager.currentPlaylist = playlist;
					broadcast.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				
				// Save the expanded playlist if requested.
				if(saveAfterExpanding) { savePlaylist(playlist, fileName); }
			} 
			else 
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
		} 
		else if("com.obvavik.samiyusuf.Audio338483.PlaylistManager.action.SAVE".equals(action)) 
		{
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(Audio338483_PlaylistManager.currentPlaylist, intent.getStringExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME"));
		} 
		else if("com.obvavik.samiyusuf.Audio338483.PlaylistManager.action.CANCEL".equals(action)) 
		{
			// Cancelling is handled in onStartCommand.
		}
	}
	
	@Override
	public void onDestroy() 
	{
		// Cancel everything still going on when service is stopped.
		// The loader is left alone while saving.
		if(status != PlaylistStatus.SAVING) 
		{
			if((loader != null) && (loader.isPending() || loader.isRunning())) 
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if((expander != null) && (expander.isPending() || expander.isRunning())) 
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
}
