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

/**
* handles moderately long-running tasks involving playlists
* 
*/
public class Audio338477_PlaylistManager extends IntentService {
	
	/**
	 * Actions and broadcasts share this prefix. getActionPrefix exposes it so receivers can match
	 * the broadcast names built from it.
	 */
	private static final String ACTION_PREFIX = "com.obvavik.samiyusuf.Audio338477.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Extras use a different prefix from actions, so senders and receivers must use these
	 * constants rather than build keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.obvavik.samiyusuf.PlaylistManager.extra.";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/** name of the {@link SharedPreferences} file holding the status */
	private static final String PREFS_NAME = "com.obvavik.samiyusuf.Audio338477.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	/** the default maximum age of a loaded playlist: 24 hours */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/** the current playlist loaded by the playlist manager */
	private static Playlist currentPlaylist;

	/** the current status of the playlist manager */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** used to broadcast playlist events */
	private LocalBroadcastManager broadcaster;
	
	/** the playlist loader */
	private volatile Playlist.PlaylistLoader loader;

	/** the playlist expander */
	private volatile Playlist.PlaylistExpander expander;
	
	/** if set, any currently-executing playlist operation will be cancelled */
	private volatile boolean cancelled;
	

   /**
    * creates an Intent to load a playlist
    * 
    * @param ctx a Context
    * @param filename the name of the file to load
    * @return an Intent that can be used as an argument for {@link android.app.Activity#startService(Intent)}
    */
   static Intent createLoadIntent(Context ctx, String filename) {
      
      Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio338477_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 turns the age check off in loadPlaylist. Without this extra, onHandleIntent
      // falls back to the 24-hour default.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      
      return intent;
   }
   	
	/**
	 * attempts to load the named file.
	 * <p>
	 * if the file is successfully loaded, the built {@link Playlist} is returned.  otherwise <code>null</code> is returned.
	 * 
	 * @param filename the name of the file to be loaded from the data directory
	 * @param maxAgeMilliSecs the maximum allowed age of the playlist (in milli-seconds).  a value &lt;= 0 disables the check
	 * @return the playlist or <code>null</code> if the load attempt failed
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
       	
		Playlist     pl = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	
    	if (loader != null) {
    		try {
    			// now is read before loading, so the time spent loading is not counted in the
    			// playlist's age.
    			long now = System.currentTimeMillis();
    			
    			// If the loader reports cancellation or an error without throwing, no status is
    			// set here and null is returned. The status stays LOADING and the caller picks the
    			// broadcast.
    			loader.load(this, filename);

    			// unless cancelled, proceed to build the Playlist from the loaded data...

    			if (!loader.isCancelled() && !loader.isFailed()) {
    				// For example, a timestamp 90,000,000 ms before now exceeds the 86,400,000 ms
    				// default and gives STALE. A timestamp in the future gives a negative age,
    				// which is also STALE while the check is on.
    				long ageMilliSecs = now - loader.timestamp;
    			
    				// unless playlist is beyond its maximum allowed age, proceed...

    				if (maxAgeMilliSecs > 0L && (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs)) {
    					setStatus(PlaylistStatus.STALE);
    				} else {
    					// AudioService is notified only for a playlist that passed the age check.
    					pl = loader.build(Audio338477_PlaylistManager.this);
    					setStatus(PlaylistStatus.FRESH);
    					
    					// notify the audio service of the new Playlist
    					
    					AudioService.onPlaylistLoaded(pl);
    				}
    			}
    		}
    		catch (FileNotFoundException e) {
    			// FileNotFoundException is a subclass of IOException, so it must be caught first
    			// to be reported as NOT_FOUND.
    			setStatus(PlaylistStatus.NOT_FOUND);
			}
    		catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return pl;
    }

	/**
	 * reads the status of the playlist manager from the {@link SharedPreferences} file.
	 * 
	 * @param ctx a {@link ContextWrapper}
	 * @return the status (defaults to {@link PlaylistStatus#UNKNOWN})
	 */
   static PlaylistStatus readStatus(ContextWrapper ctx) {
      
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // Any component can read the status this service last wrote, even
      // while the service is not running.
      SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      
      // The stored string must be the name of a PlaylistStatus constant, because valueOf accepts
      // nothing else.
      if (settings != null && settings.contains(PREF_STATUS))
         status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      
      return status;
   }
	

   /**
    * @return the action prefix
    */
   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }
   
   /**
    * sets the current playlist
    * 
    * @param pl the current playlist
    */
   static void setCurrentPlaylist(Playlist pl) {
	   // The field is static, so the playlist outlives each service instance. ACTION_EXPAND and
	   // ACTION_SAVE read it.
	   currentPlaylist = pl;
   }
	/**
	 * saves the specified playlist to the named file
	 * 
	 * @param pl the playlist to be saved
	 * @param filename the name of the file to be written
	 */
	private void savePlaylist(Playlist pl, String filename) {
		
   	// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
   	// an error broadcast.
   	if (pl != null && filename != null && !"".equals(filename)) {
   		
   		setStatus(PlaylistStatus.SAVING);
   		
   		// write the playlist to the file...
   		
	   	loader = new Playlist.PlaylistLoader(pl);
	   	
	   	if (loader == null) return;
	   	
	   	try {
				// On success the method returns early, so the error status below is reached only
				// on failure or bad arguments.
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

	/**
	 * puts the associated playlist manager object into the specified status
	 * 
	 * @param status a status
	 */
	private void setStatus(PlaylistStatus status) {
		// The in-memory field feeds the broadcasts. The preference copy serves the static
		// isLoadingOrExpanding, isSavingOrExpanding and isExpanding checks.
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * used to broadcast a {@link #BROADCAST_PLAYLIST_SAVED} event
	 * 
	 * @param filename the name of the file to which the playlist was saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * saves the passed status in the {@link SharedPreferences} file
	 * 
	 * @param key the key
	 * @param status a status
	 */
   private void saveStatus(String key, PlaylistStatus status) {
      
      SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         
         if (editor != null) {
             editor.putString(key, status.name());
             // commit() writes synchronously, so the status is stored before the broadcast that
             // usually follows.
             editor.commit();
         }
      }
   }

   /**
    * used to broadcast an {@link #BROADCAST_ERROR} event
    * 
    * @param filename the name of the file involved, or <code>null</code> if it is unknown
    * @param playlistId the id of the playlist involved, or <code>null</code> if it is unknown
    */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// This reports the status field as it is now, so setStatus must be called before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(intent);
	}

   /**
    * @return the current playlist
    */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   
   /**
    * determines if the playlist is being expanded
    * 
    * @param ctx a {@link ContextWrapper}
    * @return <code>true</code> if the playlist is being expanded
    */
   static boolean isExpanding(ContextWrapper ctx) {
      return readStatus(ctx) == PlaylistStatus.EXPANDING;
   }
   
   /**
    * determines if a {@link Playlist} is being loaded or expanded
    * 
    * @param ctx a {@link ContextWrapper}
    * @return <code>true</code> if a {@link Playlist} is being loaded or expanded
    */
   static boolean isLoadingOrExpanding(ContextWrapper ctx) {
      PlaylistStatus status = readStatus(ctx);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * determines if a {@link Playlist} is being saved or expanded
    * 
    * @param ctx a {@link ContextWrapper}
    * @return <code>true</code> if a {@link Playlist} is being saved or expanded
    */
   static boolean isSavingOrExpanding(ContextWrapper ctx) {
      PlaylistStatus status = readStatus(ctx);
      // EXPANDING also counts as saving, since an expansion may end in a save.
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }
   

   public Audio338477_PlaylistManager() {
      // IntentService uses this name for its worker thread.
      super(Audio338477_PlaylistManager.class.getSimpleName());
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // All result broadcasts stay inside the app process.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   /**
    * While status is SAVING, the loader is left running so a write in progress is not cut off.
    * Loads and expansions are cancelled.
    */
   @Override
   public void onDestroy() {
      // cancel the loader, unless we are writing data

      if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

      // cancel any expansion in progress

      if (expander != null && (expander.isPending() || expander.isRunning()))
         expander.cancel();
      
      super.onDestroy();
   }

   /**
    * executes a playlist manager operation
    *
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action)) {
        	 
        	 // set the status...
        	 
        	 setStatus(PlaylistStatus.LOADING);
        	 
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

               if (filename == null || "".equals(filename)) {
            	   
            	   // we were not given a file to open

                  setStatus(PlaylistStatus.ERROR_LOADING);
                  broadcastError(filename, null);
                  
               } else {
            	   Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            	   
            	   // Cancellation is checked before the result, so a cancelled request reports
            	   // CANCELLED_LOADING even if a playlist was built. A cancelled expander also
            	   // counts.
            	   if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			
			// the operation was cancelled
			
            	   {
                   setStatus(PlaylistStatus.CANCELLED_LOADING);
                   broadcastError(filename, null);
                   
            	   } else if (playlist != null)
		
		// a playlist was successfully loaded

            	   {
            	   	if (playlist != null) {
               		// broadcast the fact that we have a playlist...
               		
               		Intent resultIntent = new Intent();
               		resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
               		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
               		
               		// save the current playlist...
               		
               		currentPlaylist = playlist;
               		
               		resultIntent.putExtra(EXTRA_FILENAME, filename);
               		// Receivers get the playlist by its id. The playlist itself is in
               		// currentPlaylist.
               		resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               		
               		broadcaster.sendBroadcast(resultIntent);
            	   	}
               	
            	   } else {
            	   
            	   // a playlist was not loaded

                  Intent resultIntent = new Intent();
                  resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                  // The status here is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING if
                  // the loader stopped without throwing.
                  resultIntent.putExtra(EXTRA_STATUS, status.name());
                  resultIntent.putExtra(EXTRA_FILENAME, filename);

                  broadcaster.sendBroadcast(resultIntent);                 
            	   }
               }
         }
         else if (ACTION_EXPAND.equals(action)) {
             // update the status...
        	 
        	 setStatus(PlaylistStatus.EXPANDING);

        	 Playlist playlist = null;
             // The static field is read once, so the rest of the expansion works on a single
             // playlist reference.
             Playlist current = currentPlaylist;
             
             if (current == null) {
        		 setStatus(PlaylistStatus.ERROR_EXPANDING);
        		 broadcastError(null, null);
             } else {
            	 
                 // The current playlist's id is the identifier sent in every error broadcast
                 // below.
                 final String playlistId = current.id;

                 // All four resource ids must be supplied. 0 is not a valid resource id, and
                 // getStringArray throws Resources.NotFoundException for it.
                 final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                 final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                 final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                 final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                 final String filename = intent.getStringExtra(EXTRA_FILENAME);
                 // A null filename still passes this test. savePlaylist then reports ERROR_SAVING.
                 final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
           	 
        		 if (cancelled) {
        			 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			 broadcastError(null, current.id);
        			 return;
        		 } else if (current != null) {
        			 Resources r = getResources();
        			 
        			 if (r != null) {
        				 expander = new Playlist.PlaylistExpander(current.id, current.name);
        				 
        				 if (expander == null) {
    						 // no playlist was expanded...
        				 } else {
        					 String[] files = r.getStringArray(filesResId);
        					 String[] titles = r.getStringArray(titlesResId);
        					 String[] descs = r.getStringArray(descsResId);
        					 String[] types = r.getStringArray(typesResId);

        					 expander.author = current.author;
        					 expander.artwork = current.artwork;
        					 expander.description = current.description;
        					 expander.link = current.link;
        					 expander.key = current.folder;

        					 playlist = expander.expand(files, titles, descs, types).build(); 
        				 }
        			 }
        		 }
        		 
        		 // Cancellation takes precedence over a missing result when choosing the status.
        		 if (expander != null && expander.isCancelled())
        			 // playlist expansion was cancelled...
        		 {
            		 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			 broadcastError(null, playlistId);
        		 } else if (playlist == null) {
        			 // error expanding the playlist...
            		 setStatus(PlaylistStatus.ERROR_EXPANDING);
        			 broadcastError(null, playlistId);
        		 } else {
        			 // the playlist was successfully expanded...
        			 
            		 setStatus(PlaylistStatus.EXPANDED);
            		 
                     // notify the audio service about the expanded Playlist
                     
                     AudioService.onPlaylistExpanded(playlist);

                     // broadcast the fact that we have a playlist...

                     if (playlist != null) {
                    	 // currentPlaylist is replaced before the broadcast, so receivers calling
                    	 // getCurrentPlaylist see the expanded playlist.
                    	 Intent resultIntent = new Intent();
                    	 resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    	 resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	 
                    	 // save the current playlist...
                    	 
                    	 currentPlaylist = playlist;
                    	 
                    	 resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    	 
                    	 // Any requested save runs after this broadcast, so the status then moves
                    	 // from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                    	 broadcaster.sendBroadcast(resultIntent);
                     }
                     
                     // if the caller requested that the new playlist be saved, save it!
                     
                     if (saveAfterExpanding) savePlaylist(playlist, filename);
        		 }
        	 }
         } else if (ACTION_SAVE.equals(action)) {
      		 // With no current playlist, savePlaylist ends in ERROR_SAVING.
      		 setStatus(PlaylistStatus.SAVING);

        	 Playlist playlist = currentPlaylist;
             final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	 
        	 savePlaylist(playlist, filename);
         }
         else if (ACTION_CANCEL.equals(action)) {
        	 // cancellation is handled in onStartCommand()
         }
      }
   }

   /**
    * cancels playlist processing (either loading or expanding)
    * 
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      
      // This runs on the main thread while onHandleIntent runs on the worker thread. That is why
      // the cancel flags can take effect during a running operation.
      String action = intent == null ? null : intent.getAction();
      
      if (intent != null&& ACTION_CANCEL.equals(action)) {
	// signal the loader and/or expander (if any) to cancel their operation
	      
    	  cancelled = true;
         // Setting the state directly signals a load or save in progress to stop.
         if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         if (expander != null) expander.cancel();
         
         // stopSelf() with no start id stops the service even with intents still queued. onDestroy
         // then cancels the remaining work.
         stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
    }
}
