/*
 * Runs an audio playlist screen: a RecyclerView of tracks, transport buttons, a seek bar and time
 * labels, backed by a bound AudioService for playback and an AudioCacheService for cached copies.
 * The playlist is either built directly from resource arrays or requested from
 * Audio338483_PlaylistManager, whose local broadcasts bring the loaded or expanded list back; each
 * new list then goes to the player service through attachToNewPlaylist. Player broadcasts and the
 * service connection drive updatePlaybackUi, and most UI changes apply only while
 * serviceHoldsPlaylist confirms the service holds this same playlist. Services are bound and
 * receivers registered in onStart and released in onStop, while shuffle and repeat modes persist
 * in shared preferences. A per-track context menu adds ringtone setting behind a write-settings
 * and storage permission flow, cache downloads and a track info dialog filled by background tasks.
 */
package com.obvavik.samiyusuf;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Main class for Audio activity
 *
 */
public class Audio338483 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabledByDefault = true;

    /**
     * Static and shared by every instance; isParentReachable asks it whether the "material" theme
     * is enabled for this activity.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // Dialog IDs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog; showing the
     * wait dialog is what starts a track info fetch for trackInfoItem.
     */
    static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

	// Request codes for ringtones
	static final int SET_RINGTONE_REQUEST = 1;
	/**
	 * These codes also serve as the runtime permission request codes, so
	 * onRequestPermissionsResult matches on the same values to know which sound type to set.
	 */
	static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
	static final int SET_ALARM_SOUND_REQUEST = 3;

	// Request codes for permissions regarding ringtones,
	// in addition to those defined above
	static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Set from onToolbarSwatchReady and painted as the background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Stays -1 until onCreate resolves it through AppInfo.getNameId; it feeds the app name used as
     * fallback share text.
     */
    int appNameId = -1;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * under "StatusText" and compared with the no_track string to decide whether a title may be
     * cleared or replaced.
     */
    private String statusText;

    // Holds the value of the after-permission operation when
    // user has been asked to grant a permission
    private int pendingRequestCode = -1;
    /**
     * With pendingRequestCode, holds the ringtone operation waiting on a permission; -1 in both
     * means nothing is pending, and every decline, cancel or completed operation resets both to
     * -1.
     */
    private int pendingTrackIndex = -1;

    // The type of player or service currently in use
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The activity's own playlist; null until built from resources or delivered by the playlist
     * manager, and replaced by the service's instance in onServiceConnected when both are the same
     * playlist.
     */
    private Playlist playlist;
    protected RecyclerView recycler;

    /**
     * Created lazily by showMessage and reused for every message, so each call changes the text of
     * the one toast.
     */
    private Toast toast = null;

    // Semi-transparent white
    private int activeColor = 0xDFFFFFFF;
    /**
     * Recomputed by applyToolbarTheme from the toolbar theme; shuffle and repeat indicators use it
     * when their mode is off.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every playback
     * path checks it for null first.
     */
    private AudioService audioService;

	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
	 * a null field means it is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Local broadcasts only, so these receivers see intents sent within this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * serviceBound turns true when the connection arrives; serviceBindRequested turns true as soon
	 * as bindService is called. Together they keep onStart from binding twice and tell onStop what
	 * to unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Set when cacheConnection connects; menu building and context actions fall back to sending
	 * intents to AudioCacheService when it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	// Options menu enable/disable flags
	private boolean ringtoneMenuEnabled = true;
	/**
	 * These flags gate both the context menu entries and their handlers; no method in this class
	 * changes them after initialisation.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Visibility the next blink tick applies to the elapsed-time label; each tick flips it.
	 */
	private boolean blinkVisible = false;

	private AdLoader pendingLoader;

	/**
	 * Time labels are looked up lazily by setTotalTimeText and setCurrentTimeText and cached here.
	 */
	private TextView totalTimeView;
	private TextView currentTimeView;

	/**
	 * Created while the activity is constructed, so it posts onto the main thread; task callbacks
	 * use it to touch dialogs and views.
	 */
	private final Handler mainHandler = new Handler();

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Re-fetched on every updatePlaybackUi call and cleared in onStop, so receivers can find it
	 * null between stop and the next start.
	 */
	private SeekBar seekBar;

	/**
	 * Cleared in playTrackAt and onStop so setTrackTitle looks the view up again; a null value
	 * also lets updatePlaybackUi replace the title with the service's track title.
	 */
	private TextView titleView;

	/**
	 * Background cache reconciliation started on each cache service connection and cancelled in
	 * onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Rotation of the default display recorded during onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * True when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager; it decides between loading through the manager and building directly, and is saved
	 * across recreation.
	 */
	private boolean playlistExpandable;
	protected LinearLayoutManager layoutManager;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean configChanging;

	/**
	 * Refresh menu item whose action view shows progress while the playlist expands; null before
	 * the menu is built or when the item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a request to show refresh progress made before the menu existed;
	 * onCreateOptionsMenu applies it once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;

    /**
     * Stream status text composed by showTrackInfo from Shoutcast metadata; empty for non-live
     * tracks.
     */
    String trackInfoShoutcast;

    /**
     * True while the track info dialog is up; the dialog's OK and cancel handlers clear it, and it
     * is saved so the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
	/**
	 * autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra (-1 means none);
	 * refreshPlaylistView or onServiceConnected consumes it once and resets it. pendingAutoPlay
	 * requests track 0 instead.
	 */
	private boolean pendingAutoPlay;
	private int autoPlayTrack = -1;
    /**
     * Item whose details are being fetched; a non-null value restored from saved state counts as a
     * restored fetch and makes onCreate force a playlist reload.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoYear;
	String trackInfoAlbum;
    String trackInfoArtist;
    /**
     * Inflated in onCreateDialog and filled by onPrepareDialog; onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info description, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The running fetch for track details; cancelled when the wait dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * This is compared against item URLs by isNewUrl. It is kept across recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadStreamUrl;


	// *** METHODS ***

    /**
     * Convenience method for getting an event log name.
     * Used for analytics.
     *
     * @return the event name
     */
    private static String getEventName()
    {
        // Lower-cases the literal and appends the suffix, so the result is always "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

	/**
	 * Builds a string from the given <code>item</code> in the
	 * fashion "listening to ..."....
	 *
	 * @param item (may be <code>null</code>)
	 * @return the string
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Falls back to an empty title, so a null item or one with neither title nor URL yields
		// the listening_to text formatted with "".
		String title = "";
		String s;

		if (item != null)
		{
			s = item.title;

			if (s != null && s.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				s = item.title;

				// Builds a parenthesised suffix from whichever of artist, album and year are
				// non-empty, in that order and comma separated; for example title "Song", artist
				// "Ann", album "Live" and no year give "Song (Ann, Live)".
				if (haveArtist || haveAlbum || haveYear)
				{
					s += " (";

					if (haveArtist)
					{
						s += artist;

						if (haveAlbum)
							s += ", " + album;

						if (haveYear)
							s += ", " + year;
					}
					else if (haveAlbum)
					{
						s += album;

						if (haveYear)
							s += ", " + year;
					}
					else if (haveYear)
						s += year;

					s += ")";
				}

				// Items with a URI also get their URL appended after a single space.
				if (item.hasUri())
				{
					if (s.length() > 0)
						s += " ";

					s += item.url;
				}
				title = s;
			}
			else
			{
				// Without a title the URL alone becomes the title, provided it is non-empty.
				s = item.url;

				if (s != null && s.length() > 0)
					title = item.url;
			}
		}

		return getString(R.string.listening_to, title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from a resource array rather than being fixed in code.
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio338483_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent screen counts as reachable only when the "material" theme is enabled.
		return(parentChecker.isThemeEnabled(this, "material"));
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Synchronizes the cache state of the playlist items in the background.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Must be assigned before execute; cacheConnection sets it right after creating the task.
		 */
		Audio338483 activity;

		@Override
		protected Boolean doInBackground(Void... voids)
		{
			// Becomes true whenever a cache entry's flag or state is written, which makes
			// onPostExecute redraw the playlist rows.
			Boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean downloadingAllowed = CacheSettings.isDownloadAllowed();

				if (activity.audioService != null)
				{
					String url;
					boolean playingCurrent;
					AudioItem currentItem = AudioItem.empty();
					CacheItem cachedItem;
					int i;
					int n = activity.playlist.size();
					boolean matched;

					// Only when the service is playing this same playlist is its current item
					// fetched; otherwise currentItem stays the empty item and no row is treated as
					// the playing one.
					playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					if (playingCurrent)
						currentItem = activity.audioService.getCurrentItem();

					// The loop checks isCancelled on each step, so the cancel issued in onStop
					// ends it early.
					for (i = 0; i < n && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							url = item.url;
							matched = (item.isSameAs(currentItem));

							// Determine if cache status needs to be
							// updated.

							if (activity.cacheService.containsItem(url))
							{
								cachedItem = activity.cacheService.getItem(url);

								// A pinned entry is unpinned when caching is disabled or its file
								// no longer exists on disk.
								if (cachedItem.pinned)
								{
									if (!cacheEnabled || !cachedFileExists(activity, cachedItem.fileName))
									{
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else
								{
									// Only downloaded items need to be checked
									// for evicted files.

									if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (cacheEnabled && cachedFileExists(activity, cachedItem.fileName))
											activity.cacheService.setItemFlag(url, true);
										else
											activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);

										changed = true;
									}
								}

								// Check for download/stopping needs

								CacheItem.CacheState state = cachedItem.state;

								// Queued entries start downloading only when downloading is
								// allowed and the item is cacheable and not a live source.
								if (downloadingAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.source.isLive())
										activity.cacheService.downloadDefault(item.url);
								}
								else if (state == CacheItem.CacheState.PLAYING ||
										 state == CacheItem.CacheState.STREAMING)
								{
									// An entry marked PLAYING or STREAMING that is not the item
									// the service is playing from this list is marked STOPPED.
									if (!playingCurrent || !matched)
									{
										activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The row the service is currently playing takes its state from the
							// service: STREAMING or PLAYING while playing, PAUSED while paused,
							// and no write when stopped.
							if (playingCurrent && matched)
							{
								CacheItem.CacheState state = null;

								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										state = CacheItem.CacheState.STREAMING;
									else
										state = CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused())
									state = CacheItem.CacheState.PAUSED;

								if (state != null)
								{
									activity.cacheService.setItemState(url, state);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// With no player service yet, only the pinned and downloaded entries are
					// reconciled; no playback states are touched.
					int i;
					int n = activity.playlist.size();
					String url;
					CacheItem item;

					for (i = 0; i < n && !isCancelled(); ++i)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);

						if (playlistItem != null)
						{
							url = playlistItem.url;

							if (activity.cacheService.containsItem(url))
							{
								item = activity.cacheService.getItem(url);

								if (item.pinned)
								{
									if (!cacheEnabled || !cachedFileExists(activity, item.fileName))
									{
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && cachedFileExists(activity, item.fileName))
										activity.cacheService.setItemFlag(url, true);
									else
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);

									changed = true;
								}
							}
						}
					}
				}
			}

			return(changed);
		}

		/**
		 * Returns false for a null or empty file name or when the cache service is gone; otherwise
		 * it checks for the file at the path the cache service resolves.
		 */
		private boolean cachedFileExists(Audio338483 activity, String filename)
		{
			boolean result = false;

			if (activity.cacheService != null && filename != null && filename.length() > 0)
			{
				String path = activity.cacheService.getFilePath(filename);
				File file = new File(path);
				result = file.exists();
			}

			return(result);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// Runs on the main thread, so the adapter can be notified directly; nothing is redrawn
			// after a cancel or when no entry changed.
			if (!isCancelled() && changed && activity.recycler != null)
			{
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.obvavik.samiyusuf.SetRingtoneService.RINGTONE_SET".equals(action))
				;
			else
			if ("com.obvavik.samiyusuf.SetRingtoneService.ERROR".equals(action))
				;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for the state, position, now-playing text, track-changed and error
	 * broadcasts of the player service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int seek;
			String action = intent.getAction();
			String message;

			// Every broadcast is ignored unless the service's playlist is the same as this
			// activity's, so playback of a different playlist leaves these controls alone.
			if (!serviceHoldsPlaylist())
				return;

			if ("com.obvavik.samiyusuf.broadcast.STATE_CHANGED".equals(action))
			{
				String state;

				// The state extra must hold a PlaybackState constant name, since valueOf throws on
				// null or on an unknown name.
				state = intent.getStringExtra("com.obvavik.samiyusuf.extra.STATE");
				intent.getIntExtra("com.obvavik.samiyusuf.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Playing shows the pause button, resyncs the seek bar and times, and stops
					// the blinking of the elapsed time.
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						showTimeAndStopBlink();
						break;

					// Paused shows the play button and starts blinking the elapsed-time label.
					case Paused:
						updatePlayButtons(false);

						if (blinkTimer != null)
							blinkTimer.start();
						break;

					// Preparing shows the new track title and resets the progress to 0:00 while
					// keeping the pause button visible.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());

						updatePlayButtons(true);

						showTimeAndStopBlink();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;

					// The seek bar may have been cleared by onStop, so it is looked up again
					// before being reset.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						showTimeAndStopBlink();

						// Clear out inappropriate items from title
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					default:
						break;
				}

				{
					// After any state change the rows are redrawn so their per-track indicators
					// follow the service; recycler is assumed set since onCreate.
					RecyclerView.Adapter adapter = recycler.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("com.obvavik.samiyusuf.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek position uses the same unit as the duration set as the seek bar's
				// maximum and as TimeFormatter input.
				if (seekBar != null)
				{
					seek = intent.getIntExtra(
							"com.obvavik.samiyusuf.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seek);
					setCurrentTimeText(TimeFormatter.format(seek));
				}
			}
			else if ("com.obvavik.samiyusuf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.obvavik.samiyusuf.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track; a non-empty text is blanked when the service is
				// stopped and the title currently shows something other than no_track.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else
				{
					if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						// Clear out inappropriate items from title
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if (!"com.obvavik.samiyusuf.broadcast.TRACK_CHANGED".equals(action) &&
					"com.obvavik.samiyusuf.broadcast.ERROR".equals(action))
			{
				message = intent.getStringExtra("com.obvavik.samiyusuf.extra.ERROR_MESSAGE");

				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Registered in onStart for the loaded, not-loaded, saved, expanded and error broadcasts of
	 * the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.obvavik.samiyusuf.Audio338483.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the field is replaced: the new list goes to the service only if
				// the service has no playlist or is playing the old one.
				boolean matched = audioService != null &&
						(audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the swap so the new list inherits the saved or current
				// shuffle and repeat settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio338483_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// attachToNewPlaylist carries the service's current track and playback state
					// over to the new list before it is shown.
					attachToNewPlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is written back through the manager at once.
					savePlaylist();

					if (matched)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					// If playback of this list is paused, the elapsed-time blink resumes.
					if (audioService != null && serviceHoldsPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.obvavik.samiyusuf.Audio338483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved list, the playlist is expanded from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.obvavik.samiyusuf.Audio338483.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like a load, except that nothing is saved here and the refresh progress
				// is hidden whether or not a list arrived.
				boolean matched = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio338483_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachToNewPlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (matched)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else
			if ("com.obvavik.samiyusuf.Audio338483.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else
			if ("com.obvavik.samiyusuf.Audio338483.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an ERROR_EXPANDING status has an effect, hiding the refresh progress; the
				// status must be a PlaylistStatus name for valueOf.
				String status = intent.getStringExtra("com.obvavik.samiyusuf.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					PlaylistStatus result = PlaylistStatus.valueOf(status);

					switch (result)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Binds to player service
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Synchronises the screen with the service, then reconciles the two playlists and runs any
		// pending auto-play.
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service)
		{
			// The service must return a ServiceBinder; the actual service object is read through
			// its serviceReference.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Synchronize UI with service
			updatePlaybackUi();

			// Reconnecting to a service paused on this list restarts the elapsed-time blink.
			if (audioService != null && serviceHoldsPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service already holds a non-empty list that is the same playlist, the
				// activity adopts the service's instance so both share the current index and
				// state; a different playlist is left untouched. An empty or missing service list
				// is replaced with the activity's.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Update activity.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// Send it to the service.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A track from the launch intent wins over pendingAutoPlay, which plays track 0;
				// both are cleared so auto-play runs at most once.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; onStop still unbinds while serviceBindRequested is set.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			// The cache service is pointed at the shared cache file and then merges this
			// activity's own cache file into it before syncing.
			final String filename = "audio_cache.dat";

			cacheService.setCurrentFile(filename);
			cacheService.loadAndMerge("Audio338483_cache.dat");
			// A new task is needed for every connection, since an AsyncTask can be executed only
			// once.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio338483.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time label between visible and invisible. The timer is started
	 * while paused, and showTimeAndStopBlink stops it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {

			if (currentTimeView != null)
			{
				int visibility;

				// The flag is applied and then flipped, so successive ticks alternate between
				// visible and invisible.
				if (blinkVisible)
					visibility = View.VISIBLE;
				else
					visibility = View.INVISIBLE;

				currentTimeView.setVisibility(visibility);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms while the service is playing and stops rescheduling once
	 * playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run() {

			if (audioService != null)
			{
				String s;

				if (seekBar != null)
				{
					int position = audioService.getPosition();

					// A position of -1 means none is available, and the label shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						s = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(position);
						s = "0:00";
					}

					setCurrentTimeText(s);

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Reloads playlist and updates the playlist adapted if one is in use.
	 *
	 * @param maxAge the maximum age of the file in milliseconds (zero
	 *               if the file has to be reloaded at all times)
	 */
	private void loadPlaylist(long maxAge)
	{
		// The manager compares the saved file's age with maxAge; PlaylistManagerReceiver listens
		// for its PLAYLIST_LOADED and PLAYLIST_NOT_LOADED actions.
		final String filename = "Audio338483_playlist.json";

		Intent intent = new Intent("com.obvavik.samiyusuf.Audio338483.PlaylistManager.action.LOAD", null,
				this, Audio338483_PlaylistManager.class);

		intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Hands the given playlist to the service, carrying over the current
	 * track and playback state if the service is playing the same playlist.
	 */
	private void attachToNewPlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or list. When the service holds a different playlist it
		// returns early, so the service keeps its own list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// The index transfer runs only when the service's list does not match the
				// activity's list but is the same playlist as the new one.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();

					// The service's index is kept only if it still points at the service's current
					// item; otherwise the item is looked up in the new list, first by item and
					// then by URL. For example an item at index 3 in the old list found at 5 in
					// the new one moves the current index to 5.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
								index = newPlaylist.indexOf(currentItem.url);
						}
						else
							index = -1;
					}

					// An index of -1 or past the end leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The playback state is copied so the new list's rows show the same playing or
				// paused state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Cleared first because the fetch is over once its result arrives here.
		trackInfoTask = null;
		trackInfoItem = null;

		if (mainHandler != null)
		{
			// Posted through mainHandler so the dialog work runs on the main thread whichever
			// thread delivers the result.
			mainHandler.post(
					new Runnable() {

						@Override
						public void run() {
							String s;

							removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);

							// Compared by identity with the ShoutcastInfo.empty() instance; in
							// that case only the item's title is shown and the stream section
							// stays empty.
							if (info != null && info != ShoutcastInfo.empty())
							{
								String newline = System.getProperty("line.separator");

								// The stream name, when present, goes below the title after a
								// blank line.
								if (info.getName().length() > 0)
									s = item.title + newline + newline +
											info.getName();
								else
									s = item.title;

								trackInfoTitle = s;

								// A non-zero status shows online, zero shows offline, followed by
								// lines for current and unique listeners, peak, maximum and
								// bitrate.
								s = getString(
										(info.status != 0) ? R.string.metadata_status_online :
												R.string.metadata_status_offline);

								s += newline +
										getString(R.string.metadata_current_listeners,
												info.currentListeners,
												info.uniqueListeners);

								s += newline +
										getString(R.string.metadata_peak_listeners,
												info.peakListeners);

								s += newline +
										getString(R.string.metadata_max_listeners,
												info.maxListeners);

								s += newline +
										getString(R.string.metadata_bitrate,
												info.bitrate);
							}
							else {
								trackInfoTitle = item.title;
								s = "";
							}

							trackInfoShoutcast = s;

							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);

							isNewUrl(item.url);
						}
					}
			);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		// SHUFFLE keeps the current drawable and tints it with the active colour; SEQUENTIAL
		// restores the plain shuffle icon tinted with the inactive colour.
		ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (iv != null)
		{
			int color;

			switch (mode)
			{
				case SHUFFLE:
					color = activeColor;
					break;

				case SEQUENTIAL:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// The activity's list is shuffled on switching to SHUFFLE.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// This local shadows the field, so this.playlist below refers to the activity's list.
		Playlist playlist = null;

		if (audioService != null)
			playlist = audioService.getPlaylist();

		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			// The service's list is shuffled separately only when it is not the same list as the
			// activity's, so one list is not shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				(this.playlist == null || !playlist.isSameAs(this.playlist)))
				playlist.shuffle();
		}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getPrefs();

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				// Saved under PLAYLIST_MODE as the enum name, which readSavedShuffleMode parses
				// back with valueOf; commit writes synchronously.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showMessage(message);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);

		if (iv != null)
		{
			int color;

			// ONE_TRACK switches to the repeat-one icon; OFF uses the inactive colour and the two
			// repeating modes use the active colour.
			switch (mode)
			{
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The mode goes to the service, the activity's list, the indicator and preferences, in
		// that order.
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences settings = getPrefs();

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				// Saved under REPEAT_MODE as the enum name, read back by readSavedRepeatMode.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showMessage(message);
	}

	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the button id it receives.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayButtons(boolean enableForPlaying)
	{
		// The pause button shows only when playing was requested and the service holds this
		// playlist; otherwise the play button shows, so exactly one of the two is visible.
		boolean forPlaying = enableForPlaying && serviceHoldsPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (forPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (forPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isNewUrl(String url)
	{
		// A null URL is never new; while lastBadStreamUrl is null every non-null URL counts as
		// new.
		boolean result = false;

		// A non-null string that differs from lastBadStreamUrl counts as changed.
		if (url != null)
		{
			if (!url.equals(lastBadStreamUrl))
				result = true;
		}

		return(result);
	}

	private void requestWriteSettingsPermission(
			final int requestCode,
			final int trackIndex)
	{
		// The pending operation is stored first because the dialog listeners and onActivityResult
		// finish or clear it later.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						switch (whichButton)
						{
							// OK opens the system screen for modifying settings for this package;
							// its result returns to onActivityResult under
							// WRITE_SETTINGS_PERMISSION_REQUEST.
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.obvavik.samiyusuf"));
								startActivityForResult(intent,
										WRITE_SETTINGS_PERMISSION_REQUEST);
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void showMessage(String message)
	{
		// Empty or null messages are ignored.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 *
	 * @param controlColor the color from the theme to use
	 */
	private void applyToolbarTheme(int controlColor)
	{
		int theme;

		// -1 means no colour, so the active colour comes from the toolbar theme. If the theme has
		// none, the previous value stays.
		if (controlColor == -1)
		{
			theme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);

			if (theme != 0)
			{
				controlColor = ThemeUtils.contrastOf(ThemeUtils.themeWrapper(this, theme));
				this.activeColor = controlColor;
			}
		}
		else
			this.activeColor = controlColor;

		// The inactive colour defaults to the active one and is tinted from the toolbar theme when
		// the theme attribute is present.
		inactiveColor = this.activeColor;

		theme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
			inactiveColor = ThemeUtils.tintFor(ThemeUtils.themeWrapper(this, theme), this.activeColor);

		ImageView iv;

		// Transport buttons, title and time labels get the active colour; the shuffle and repeat
		// indicators get the inactive colour until their update methods repaint them by mode.
		iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView)findViewById(R.id.track_title);

		if (tv != null)
			tv.setTextColor(activeColor);

		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(activeColor);

		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		iv = (ImageView)findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(activeColor);
	}

	/**
	 * Checks the storage permission and then sets the track as
	 * ringtone, notification sound or alarm sound.
	 */
	private void setRingtoneAfterPermission(int requestCode, int trackIndex)
	{
		boolean gotPermission = true;

		// Stored before the permission check since the rationale dialog and
		// onRequestPermissionsResult read the pending values.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			gotPermission = false;
		}

		// Check if permission is granted or not
		if (!gotPermission)
		{
			// When a rationale should be shown, the request waits for the user to confirm the
			// dialog; either way the method returns and the operation finishes in
			// onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Request permission.
										ActivityCompat.requestPermissions(Audio338483.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;

									default:
										// Reset.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Reset.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});

				return;
			}
			else
			{
				// The request code doubles as the permission request code.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);

				return;
			}
		}

		// With storage permission held, the request code selects the ringtone type; any other code
		// sets nothing, and the pending values are reset either way.
		switch (requestCode)
		{
			case SET_RINGTONE_REQUEST:
				setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case SET_NOTIFICATION_SOUND_REQUEST:
				setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case SET_ALARM_SOUND_REQUEST:
				setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		// Reset.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;

	}

	/**
	 * Communicates with service to set the given
	 * audio track as a ringtone.
	 */
	private void setAudioAsRingtone(int trackIndex, int ringtoneType)
	{
		// Checks run in order: external storage mounted, playlist present, valid index and item,
		// not a live stream, and for ringtones a phone device; each failure shows a long toast and
		// stops.
		AudioItem item = null;

		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);

				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG)
								.show();
						return;
					}
					if (!isPhoneDevice() &&
							(ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
						return;
					}
					// SetRingtoneService gets the item, the playlist's folder and the ringtone
					// type, and reports back through the receiver registered in onStart.
					Intent intent = new Intent(this,
							SetRingtoneService.class);

					intent.putExtra("com.obvavik.samiyusuf.SetRingtoneService.AUDIO_ITEM",
							item);

					intent.putExtra("com.obvavik.samiyusuf.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);

					intent.putExtra("com.obvavik.samiyusuf.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);

					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();

					return;
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
				return;
			}
		}
		else
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG)
					.show();
	}

	private void setTotalTimeText(String formattedTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(formattedTime);
	}

	/**
	 * Hands the playlist to the service and plays the given track.
	 * @param trackIndex the track index to play
	 */
	private void playTrackAt(int trackIndex)
	{
		// The item is read from the adapter, not the playlist, so with no adapter or a null item
		// only the current index changes.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = (adapter != null)? (AudioItem)adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null)
		{
			// The service takes this list before the play action is sent, so TRACK_INDEX refers to
			// this list.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());

			intent.putExtra("com.obvavik.samiyusuf.extra.TRACK_INDEX", trackIndex);

			startService(intent);

			// Forces setTrackTitle to look the title view up again.
			titleView = null;
			// If the service is not bound yet, the play intent also binds it and
			// onServiceConnected resyncs the UI; otherwise the UI is resynced now.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(String formattedTime)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(formattedTime);
	}

	private String getRingtoneTypeLabel(int ringtoneType)
	{
		int resId;
		String message;

		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		message = getString(resId);

		return(message);
	}

	private void setTrackTitle(String title)
	{
		this.statusText = title;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(title);
	}

	private void expandPlaylist()
	{
		final String folder = "Audio338483/playlist_1";

		Intent intent = new Intent("com.obvavik.samiyusuf.Audio338483.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio338483_PlaylistManager.class);

		// The manager is given an empty list built with this screen's folder key, modes and id;
		// the intent carries the resource array ids it expands from.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.key = folder;
		builder.buildMode = Playlist.BuildMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();

		Audio338483_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio338483_track_files);
		intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio338483_track_titles);
		intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio338483_track_descriptions);
		intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio338483_track_types);
		intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME",
				"Audio338483_playlist.json");
		// The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
		// saves nothing itself.
		intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshAction();
	}

	private void refreshPlaylistView()
	{
		if (recycler == null)
			return;

		// Update the playlist for the RecyclerView
		if (recycler.getAdapter() == null)
		{
			// The adapter is created once with this activity as context, click listener and
			// context-menu listener; later calls only swap its playlist.
			recycler.setAdapter(new PlaylistAdapter(
					this,
					this,
					this, playlist,
					R.layout.audio_list_row_audio338483));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scroll position is restored after each refresh from the saved listIndex.
		restoreListPosition();

		boolean autoPlayAllowed;
		boolean playlistMatched;

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				playlistMatched = playlist.isSamePlaylist(audioService.getPlaylist());
				// A requested auto-play starts only if the service is stopped, or is paused on a
				// different playlist. A paused session of this same list is left alone.
				autoPlayAllowed = audioService.isStopped() ||
						(audioService.isPaused() && !playlistMatched);

				if (autoPlayAllowed)
					playTrackAt(autoPlayTrack);

				// autoPlayTrack is consumed whether or not playback was allowed.
				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay)
			{
				playlistMatched = playlist.isSamePlaylist(audioService.getPlaylist());
				autoPlayAllowed = audioService.isStopped() ||
						(audioService.isPaused() && !playlistMatched);

				if (autoPlayAllowed)
					playTrackAt(0);
			}
			else
				return;

			// Nothing happens here without both a playlist and a service, so a pending auto-play
			// waits for onServiceConnected.
			pendingAutoPlay = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file holding the shuffle and repeat modes, separate from the
		// activity-private preferences that hold the list position.
		return(getSharedPreferences(
				"com.obvavik.samiyusuf.AudioActivity",
					Context.MODE_PRIVATE));
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The saved value defaults to OFF when the key is missing, so the playlist and service
		// fallbacks apply only when getPrefs returns null.
		Playlist.RepeatMode mode = readSavedRepeatMode();

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return(mode);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// As with repeat, the saved value defaults to SEQUENTIAL, so the fallbacks apply only
		// without a preferences object.
		Playlist.ShuffleMode mode = readSavedShuffleMode();

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return(mode);
	}

	private Playlist.RepeatMode readSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode result;

		if (prefs != null)
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		else
			result = null;

		return(result);
	}

	private Playlist.ShuffleMode readSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode result;

		if (prefs != null)
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		else
			result = null;

		return(result);
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		int index;

		if (prefs != null)
		{
			// Defaults to 0, the top of the list, when no position was saved.
			index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible; that
			// is saved as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						// The playback state and current index are saved alongside the scroll
						// position when a playlist exists.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean serviceHoldsPlaylist()
	{
		// False when either side is null; this is the gate most UI updates pass before reflecting
		// the service's state.
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Checks whether the app may modify the system settings.
	 *
	 * @return true if yes, otherwise false
	 */
	private boolean canWriteSettings()
	{
		boolean result;

		// Before Android M no special permission is needed to write system settings, so the result
		// is always true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		else
			result = true;

		return(result);
	}

	/**
	 * Determines whether the device reports a phone type.
	 *
	 * @return true if there is no telephony manager or the device has a phone type, otherwise false
	 */
	private boolean isPhoneDevice()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}

	/**
	 * Checks if external storage is available for reading and writing.
	 *
	 * @return false if the external storage is missing or not mounted properly
	 */
	private static boolean isExternalStorageMounted()
	{
		boolean result;
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; a read-only mount gives false.
		result = Environment.MEDIA_MOUNTED.equals(state);
		return result;
	}

	private void showRefreshAction()
	{
		startProgressWhenReady = true;

		// Without a menu item yet, the flag stays set so onCreateOptionsMenu can show the progress
		// later.
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, null);

		startProgressWhenReady = false;
	}

	private void updatePlaybackUi()
	{
		// Always looked up again, since onStop clears the cached seek bar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && serviceHoldsPlaylist())
			{
				int seek;

				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

		            // The service's title replaces the current one only when the view is not
		            // cached, no status is set, or the status still shows no_track, so messages
		            // such as errors are kept.
		            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
		            {
						setTrackTitle(audioService.getTrackTitle());
		            }
					seek = audioService.getPosition();

					String s;

					// -1 means the service has no position and is shown as 0:00; the same rule
					// applies to the duration below.
					if (seek != -1)
					{
						seekBar.setProgress(seek);
						s= TimeFormatter.format(seek);
					}
					else
					{
						seekBar.setProgress(0);
						s = "0:00";
					}

					setCurrentTimeText(s);

					seek = audioService.getDuration();
					s = (seek != -1)? TimeFormatter.format(seek) : "0:00";
					setTotalTimeText(s);

					// Starts the once-a-second progress loop while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress,
												  boolean fromUser)
					{
						// Only user drags seek, and only while the service holds this playlist;
						// the time label follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (serviceHoldsPlaylist())
								audioService.seekTo(progress);

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				// Without the service holding this playlist, the controls are reset to an idle
				// state with no_track as the title.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));

				showTimeAndStopBlink();

				RecyclerView.Adapter adapter = recycler.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Saves current state of playlist
	 */
	private void savePlaylist() {

		// The manager gets the list through its static setter; the intent carries only the file
		// name.
		final String fileName = "Audio338483_playlist.json";

		Intent intent = new Intent(
				"com.obvavik.samiyusuf.Audio338483.PlaylistManager.action.SAVE", null,
				this, Audio338483_PlaylistManager.class);

		intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME",
				fileName);

		Audio338483_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void showTimeAndStopBlink()
	{
		// The label is made visible whenever the timer is stopped here, so a blink never leaves it
		// hidden.
		if (blinkTimer != null)
		{
			// Always show current elapsed time.
			if (currentTimeView != null)
			{
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Called automatically when a track is clicked
	 *
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0)
			return;

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Creates the context menu for the selected track.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Each entry's group id names the action and its item id carries the row position, which
		// onContextItemSelected decodes; for row 4 every entry gets item id 4.
		AudioItem item;

		if (playlist != null && playlist.isValidIndex(position))
		{
			item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled)
			{
				// The ringtone entry appears only on devices that report a phone type.
				if (isPhoneDevice())
					menu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);

			if (alarmMenuEnabled)
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);

			// The cache and playback groups are offered under the conditions their handlers test.
			if (item != null && item.isCacheable() && !item.source.isLive())
			{
				menu.add(11, position, 0, R.string.audio_context_menu_download_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}

			if (item != null && cacheService != null)
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

			menu.add(14, position, 0, R.string.audio_context_menu_play);

			// Pause and stop are offered only for the row that is current in a list the service
			// holds.
			boolean current = serviceHoldsPlaylist() && playlist.isCurrentIndex(position);

			if (current)
			{
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}

			if (audioService != null && (current || cacheService != null))
				menu.add(18, position, 0, R.string.audio_context_menu_rewind);

			if (item != null)
				menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
		}
	}

	/**
	 * Returning from the write-settings screen reruns the stored ringtone operation if writing is
	 * now allowed; otherwise the pending operation is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Check which request we're responding to
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
		{
			// Make sure the request was successful
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setRingtoneAfterPermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				// Reset.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Override for View.OnClickListener
	 *
	 * Handles clicks on the playback controls.
	 */
	@Override
	public void onClick(View view)
	{
		// Click handling is keyed on view ids; a null view is ignored.
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play always hands the activity's list to the service and starts its current
					// index, or 0 without a list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());

					intent.putExtra("com.obvavik.samiyusuf.extra.TRACK_INDEX",
							(playlist != null)? playlist.getCurrentIndex() : 0);

					intent.putExtra("com.obvavik.samiyusuf.extra.PLAYER_TYPE", 0);

					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service holds this list, previous and next go through it; otherwise
				// only the activity's current index moves and the rows are redrawn.
				if (serviceHoldsPlaylist())
				{
					Intent intent = new Intent(
							audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recycler.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					return;
				}
			}
			else if (id == R.id.next)
			{
				if (serviceHoldsPlaylist())
				{
					Intent intent = new Intent(
							audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recycler.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Handles audio track context menu
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateTrackContextMenu; -1 marks an entry from
		// elsewhere, handed to the superclass.
		int position = item.getItemId();

		if (position == -1)
			return(super.onContextItemSelected(item));

		int groupId = item.getGroupId();

		switch (groupId)
		{
			case 1: // Set ringtone
				if (ringtoneMenuEnabled)
				{
					// Writing system settings is checked first; without it the write-settings
					// screen is requested and the storage step follows in onActivityResult.
					if (canWriteSettings())
					{
						setRingtoneAfterPermission(SET_RINGTONE_REQUEST, position);
					}
					else
						requestWriteSettingsPermission(SET_RINGTONE_REQUEST, position);
				}
				break;

			case 2: // Set notification sound
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneAfterPermission(SET_NOTIFICATION_SOUND_REQUEST, position);
					}
					else
						requestWriteSettingsPermission(
								SET_NOTIFICATION_SOUND_REQUEST, position);
				}
				break;

			case 3: // Set alarm sound
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneAfterPermission(SET_ALARM_SOUND_REQUEST, position);
					}
					else
						requestWriteSettingsPermission(
								SET_ALARM_SOUND_REQUEST, position);
				}
				break;

			case 4: // Share
				if (shareMenuEnabled)
				{
					Intent sendIntent;
					String s;

					if (playlist != null)
					{
						AudioItem playItem = playlist.getItem(position);
						if (playItem != null)
						{
							s = buildNowPlayingText(playItem);
							// When the built text is empty, the share falls back to the
							// listening_to text with the app name.
							if (s.length() == 0)
								s = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, s);
						}
						else
						{
							sendIntent = null;
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						sendIntent = null;
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;

			case 6: // Track info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						// The wait dialog's onPrepareDialog starts the fetch for this item.
						trackInfoItem = audioItem;
						showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					}
				}
				break;

			case 12: // Download to cache
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
					{
						// Without a bound cache service the download is requested by intent with
						// auto-play off.
						if (cacheService == null)
						{
							final Intent intent = new Intent(
									"com.obvavik.samiyusuf.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra(
									"com.obvavik.samiyusuf.extra.FROM_URI", audioItem.url);
							intent.putExtra(
									"com.obvavik.samiyusuf.extra.AUTOPLAY", false);

							startService(intent);
						}
						else
							cacheService.downloadDefault(audioItem.url);
					}
				}
				break;

			case 11: // Download to cache and play
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
					{
						// Separate request codes from RequestCodes.next keep this play intent and
						// the nested playlist-load intent from matching the same PendingIntent.
						final int autoPlayRequestCode = RequestCodes.next();
						final Playlist autoPlayList = playlist;
						final String autoPlayTitle = audioItem.title;

						// The play intent, fired after the download completes, carries the track
						// index, playlist id, manager action prefix, title and a nested intent
						// that reloads the saved playlist.
						Intent playIntent = new Intent("com.obvavik.samiyusuf.audio.action.PLAY",
								null, this, AudioService.class);

						playIntent.putExtra("com.obvavik.samiyusuf.extra.TRACK_INDEX", position);

						playIntent.putExtra("com.obvavik.samiyusuf.extra.PLAYER_TYPE", 0);

						if (autoPlayList != null)
							playIntent.putExtra("com.obvavik.samiyusuf.extra.PLAYLIST_ID",
									autoPlayList.id);

						playIntent.putExtra("com.obvavik.samiyusuf.extra.PLAYLIST_MANAGER_PREFIX",
								Audio338483_PlaylistManager.getActionPrefix());

						if (autoPlayTitle != null && !autoPlayTitle.isEmpty())
							playIntent.putExtra("com.obvavik.samiyusuf.extra.TITLE", autoPlayTitle);

						Intent serviceIntent = Audio338483_PlaylistManager
								.createLoadIntent(this, "Audio338483_playlist.json");

						playIntent.putExtra("com.obvavik.samiyusuf.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this,
										RequestCodes.next(),
										serviceIntent,
										0));

						final PendingIntent playPendingIntent = PendingIntent.getService(this,
								autoPlayRequestCode, playIntent, 0);

						if (playPendingIntent != null)
						{
							// The cache service, or the download intent when unbound, receives
							// playPendingIntent with auto-play on.
							if (cacheService != null)
								cacheService.download(audioItem.url, false, true, playPendingIntent);
							else
							{
								Intent cacheIntent = new Intent(
										"com.obvavik.samiyusuf.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.obvavik.samiyusuf.extra.FROM_URI",
										audioItem.url);
								cacheIntent.putExtra("com.obvavik.samiyusuf.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.obvavik.samiyusuf.extra.AUTOPLAY_INTENT",
										playPendingIntent);

								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
					}
				}

				break;

			case 13: // Stop download
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.url);
				}
				break;

			case 19: // Clear cached file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						if (cacheService == null)
						{
							final Intent intent = new Intent(
									"com.obvavik.samiyusuf.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra(
									"com.obvavik.samiyusuf.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
						else
							cacheService.deleteCached(audioItem.url);
					}
				}
				break;

			case 14: // Play
			case 15: // Start
				playTrackAt(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: // Pause
				// Pause and stop act only on the current row of a list the service holds.
				if (audioService != null && playlist != null)
				{
					boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());

					if (matches && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(
								audioService.getPauseAction(), null,
								this, audioService.getClass());

						startService(intent);
					}
				}
				break;

			case 17: // Stop
				if (audioService != null && playlist != null)
				{
					boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());

					if (matches && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(
								audioService.getStopAction(), null,
								this, audioService.getClass());

						startService(intent);
					}
				}
				break;

			case 18: // Reset position
				if (audioService != null && playlist != null)
				{
					boolean reload = false;

					// Resetting seeks to 0 only for the playing list. The saved position is cleared
					// for any list, and the rows are redrawn.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null)
							cacheService.setPlaybackPosition(playlist.getUrl(position), 0);

						reload = true;
					}
					else if (cacheService != null)
					{
						cacheService.setPlaybackPosition(playlist.getUrl(position), 0);
						reload = true;
					}

					if (reload)
					{
						RecyclerView.Adapter adapter = recycler.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}

				break;

			default:
				return(super.onContextItemSelected(item));
		}

		return(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up controls, the list view and saved state, then obtains the playlist either from
		// the manager or directly from resources.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio338483_activity_title);

		{
			final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

			if (controlsStub != null)
			{
				// The controls layout is inflated into the stub; setInflatedId(View.NO_ID) keeps
				// the inflated view's own id.
				controlsStub.setLayoutResource(R.layout.music_controls);
				controlsStub.setInflatedId(View.NO_ID);

				if (controlsStub.inflate() == null)
					controlsStub.setVisibility(View.GONE);
			}

			if (playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);

			if (playButton != null)
				playButton.setOnClickListener(this);

			if (pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);

			if (pauseButton != null)
				pauseButton.setOnClickListener(this);

			ImageButton button;

			button = (ImageButton)findViewById(R.id.prev);
			if (button != null)
				button.setOnClickListener(this);

			button = (ImageButton)findViewById(R.id.next);
			if (button != null)
				button.setOnClickListener(this);

			button = (ImageButton)findViewById(R.id.indicator_shuffle);
			if (button != null)
				button.setOnClickListener(this);

			button = (ImageButton)findViewById(R.id.indicator_repeat);
			if (button != null)
				button.setOnClickListener(this);

			button = (ImageButton)findViewById(R.id.stop);
			if (button != null)
				button.setOnClickListener(this);
		}

		// Set up playlist view
		recycler = (RecyclerView)findViewById(R.id.recycler);

		// The recycler must exist in audio_main, since several methods use it without a null
		// check.
		recycler.setHasFixedSize(true);

		// Set up a layout manager for the RecyclerView
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppInfo.getNameId(this);

		boolean restored = false;

		if (savedInstanceState != null)
		{
			// Restores track info, the last bad stream URL, the status text and the refresh and
			// expandable flags.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restored = (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		// The launch track is played once; a recreated screen does not start it again.
		if (startIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

			startIntent.getBooleanExtra("fromNotification", false);
		}

		// Only autoPlayTrack from the launch intent is honoured; track-0 auto-play starts
		// disabled.
		pendingAutoPlay = false;

		// If the manager is not already loading or expanding, the playlist is requested or built
		// now; otherwise the running operation will broadcast its result.
		if (!Audio338483_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio338483_track_types,
					R.array.Audio338483_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Normally a saved list younger than 86400000 ms (24 hours) may be reused; when
				// the info dialog was showing or a fetch was restored, a max age of 0 forces a
				// reload.
				loadPlaylist(!showingTrackInfo && !restored? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.key = "Audio338483/playlist_1";

				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
						R.array.Audio338483_track_files,
						R.array.Audio338483_track_titles,
						R.array.Audio338483_track_descriptions,
						R.array.Audio338483_track_types);

				resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.playlistId = getClass().getName();

				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		}
		else // is loading or expanding
		{
			// After recreation the saved flags already apply, so they are recomputed only on a
			// fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio338483_track_types,
						R.array.Audio338483_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio338483_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyToolbarTheme derive colours from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The info view is inflated for each new dialog and filled later by
				// onPrepareDialog.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

				break;

			case DIALOG_WAIT_FOR_TRACK_INFO:
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				// Cancelling the wait dialog cancels the running fetch and forgets its item.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the action bar with its icon, or removed when share is not
		// visible.
		if (shareMenuVisible)
		{
			MenuItem item;

			item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is kept only when needRefreshAction is set, and any progress requested
		// earlier is applied now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				showRefreshAction();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// The fetch is cancelled so its callback does not show dialogs on a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		// The blink loop holds this screen, so it ends with it.
		if (blinkTimer != null)
			blinkTimer.stop();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

			case R.id.repeat_mode_all:
				// Repeat choices need a playlist; without one they count as unhandled.
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;

			case R.id.refresh:
				// Refresh saves the scroll position and re-expands the playlist from resources.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.share:
				 {
				   	Intent sendIntent;
				   	String s = "";

					// Share text comes from the service's current track when it has one, otherwise
					// from the playlist's current item, and falls back to the app name.
					if (audioService != null && audioService.hasTrack())
					{
						String title;
						AudioItem audioItem;

						title = audioService.getTrackTitle();

						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
							s = getString(R.string.listening_to, title);

						audioItem = audioService.getCurrentItem();

						if (audioItem != null && audioItem.hasUri())
						{
							if (s.length() > 0)
								s += " ";

							s += audioItem.url;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						s = buildNowPlayingText(audioItem);
					}

					if (s.length() == 0)
						s = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
					sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, s);

					startActivity(sendIntent);
				}
				break;

			case R.id.shuffle_mode_off:
				// Shuffle choices are applied, and since handled stays false they are still passed
				// to the superclass.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());

					startService(intent);
				}
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saves the scroll position, playback state and current index each time the screen leaves
		// the foreground.
		saveListPosition();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		final AudioItem item;

		super.onPrepareDialog(id, dialog);

		// Each of the five sections shows its heading, divider and text only when its value is
		// non-empty, otherwise all three are hidden.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				String s;
				TextView tv;
				View heading, line;

				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					// A missing title falls back to the track_has_no_title string.
					s = (trackInfoTitle != null && trackInfoTitle.length() > 0)? trackInfoTitle :
							getString(R.string.track_has_no_title);

					tv.setText(s);
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll is applied after the text is laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_WAIT_FOR_TRACK_INFO)
		{
			// Each time the wait dialog is shown, a fetch starts for trackInfoItem; its callbacks
			// close the dialog and open the info dialog.
			item = trackInfoItem;

			if (item != null)
			{
				if (item.source.isLive())
				{
					// For a live item whose URL equals lastBadStreamUrl, the metadata fetch is skipped
					// and the dialog shows the title with empty stream info.
					if (isNewUrl(item.url))
					{
						trackInfoItem = item;
						// Live items get Shoutcast metadata from their stream URL; the callback
						// stores bad URLs in lastBadStreamUrl and shows the result.
						MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
							@Override
							public void onMetadataFetched(ShoutcastInfo info)
							{
								// A stream that gave no info is remembered, so it is not fetched again.
								if (info == null || info == ShoutcastInfo.empty())
									lastBadStreamUrl = item.url;
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String html, int code)
							{
								// Codes -3 and -1: a page came back but held no info.
								if (code == -3 || code == -1)
									lastBadStreamUrl = item.url;
							}
						});
						trackInfoTask = task;
						task.execute(item.url);
					}
					else
						showTrackInfo(item, ShoutcastInfo.empty());
				}
				else
				{
					trackInfoItem = item;

					// Non-live items use this listener, which fills the dialog from the details
					// returned by an asset or remote task.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackDetails details)
						{
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);

							// Without details, artist, album and year are blank.
							trackInfoTitle = (details != null && details.title != null && details.title.length() > 0)? details.title : item.title;
							trackInfoArtist = details != null ? details.artist : "";
							trackInfoAlbum = details != null ? details.album : "";
							trackInfoYear = details != null ? details.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					// Asset tracks are read from the app's assets under the playlist folder; a
					// missing file shows the dialog with only the item's own data.
					if (item.isAsset())
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);

						trackInfoTask = task;

						try
						{
							String trackName = item.url;
							// A screen restored while its list still loads has no playlist yet.
							String folder = playlist != null ? playlist.folder : "Audio338483/playlist_1";
							String pathName = trackName;

							// Prefix with the playlist's folder in the assets hierarchy
							if (folder != null && !"".equals(folder))
								pathName = folder + "/" + trackName;

							AssetFileDescriptor afd = getAssets().openFd(pathName);
							task.execute(afd);
						}
						catch (IOException ioe)
						{
							ioe.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (mainHandler != null)
							{
								mainHandler.post(new Runnable() {
									@Override
									public void run()
									{
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						// Tracks that are not assets have their metadata read remotely from the
						// item's URL.
						RemoteMetadataTask task = new RemoteMetadataTask(listener);

						trackInfoTask = task;
						task.execute(item.url);
					}
				}
			}
			else {
				// A missing item closes the wait dialog and shows unable_to_get_track_info.
				if (mainHandler != null)
				{
					mainHandler.post(new Runnable() {
						@Override
						public void run()
						{
							removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
							Toast.makeText(Audio338483.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		SubMenu subMenu;

		// Checks the submenu entry matching the current shuffle and repeat modes so the menu
		// reflects the saved settings.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId;

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					itemId = R.id.shuffle_mode_off;
				else
					itemId = R.id.shuffle_mode_on;

				item = subMenu.findItem(itemId);

				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int itemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					default:
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				item = subMenu.findItem(itemId);

				if (item != null)
					item.setChecked(true);
			}
		}

		return(super.onPrepareOptionsMenu(menu));
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		// The request code names the sound type; the track comes from pendingTrackIndex because
		// the result carries no index.
		switch (requestCode)
		{
			case SET_RINGTONE_REQUEST:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case SET_NOTIFICATION_SOUND_REQUEST:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case SET_ALARM_SOUND_REQUEST:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Reset.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists the manager's last status decides: EXPANDED expands again,
		// SAVED reloads with a one-day maximum age.
		if (playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus result = Audio338483_PlaylistManager.readStatus(this);

			if (result == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (result == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress until the next onPause.
		configChanging = true;

		return(super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item is saved only while a fetch is running, which is what onCreate treats as a
		// restored fetch.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putString("LastBad7Html", lastBadStreamUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The description scroll is read from the live view only while the info dialog is showing.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type comes from PodcastPreferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to our service
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			Intent intent = new Intent(
					"com.obvavik.samiyusuf.audio.action.START", null, this, AudioService.class);

			intent.putExtra(
					"com.obvavik.samiyusuf.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up receiver for player
		if (audioServiceReceiver == null)
		{
			// Registers for the five player actions the AudioServiceReceiver handles.
			IntentFilter intentFilter = new IntentFilter(
					"com.obvavik.samiyusuf.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.obvavik.samiyusuf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.obvavik.samiyusuf.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.obvavik.samiyusuf.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.obvavik.samiyusuf.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.obvavik.samiyusuf.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.obvavik.samiyusuf.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.obvavik.samiyusuf.Audio338483.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.obvavik.samiyusuf.Audio338483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obvavik.samiyusuf.Audio338483.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obvavik.samiyusuf.Audio338483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obvavik.samiyusuf.Audio338483.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Update player state in UI
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable)
		{
			if (!Audio338483_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		// Stopping the cache sync keeps it from touching the adapter while the activity is
		// stopped.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still waiting for its connection, or whose service was lost, is unbound as well.
		// Clearing the request flag lets onStart bind again.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playerConnection);

			serviceBound = false;
		}

		if (cacheBound || serviceBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		serviceBindRequested = false;

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * @param swatchColor the color from the theme to use
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch of -1 leaves the controls background unchanged; the text colour still goes to
		// applyToolbarTheme, where -1 means theme-derived colours.
		if (swatchColor != -1)
		{
			this.toolbarColor = swatchColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(this.toolbarColor);
		}

		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

}
