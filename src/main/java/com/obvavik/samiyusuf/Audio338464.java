/*
 * Shows one audio playlist as a scrolling list with play, pause, stop, seek, previous, next,
 * shuffle and repeat controls. Playback goes through a bound AudioService and downloads through a
 * bound AudioCacheService. The list is either built at once from resource arrays or loaded and
 * expanded by Audio338464_PlaylistManager, which answers with local broadcasts;
 * PlaylistManagerReceiver then swaps the playlist field, hands it to the service and rebinds the
 * adapter. The service reports state, position, title and errors by local broadcasts, and most
 * control paths first ask serviceHoldsPlaylist, so a service busy with another list leaves this
 * screen idle. Shuffle and repeat modes live in shared preferences and win over the values on
 * either list. Context-menu groups lead to ringtone setting behind two permission steps, sharing,
 * a track-info dialog fed by background tasks, and cache actions.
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for every control button wired in onCreate, and its own
 * item-click and context-menu listener for the rows that PlaylistAdapter builds, so row taps land
 * in onItemClick and long presses in onCreateTrackContextMenu.
 */
public class Audio338464 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Stays -1 until onCreate resolves it through AppInfo.getNameId; the share paths pass it to
	 * AppInfo.getAppName when there is no track text to share.
	 */
	int appNameId                 = -1;

	/**
	 * Codes 1 to 3 double as the permission request codes passed to
	 * ActivityCompat.requestPermissions and as the values kept in pendingRequestCode;
	 * setRingtoneWithPermission and onRequestPermissionsResult map each one back to a
	 * RingtoneManager type.
	 */
	private static final int REQUEST_SET_RINGTONE             = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND   = 2;
	private static final int REQUEST_SET_ALARM_SOUND          = 3;
	/**
	 * Used only for the system write-settings screen opened with startActivityForResult;
	 * onActivityResult matches on it to resume the ringtone request stored in the pending fields.
	 */
	private static final int REQUEST_WRITE_SETTINGS           = 50;

	/**
	 * Request code of a ringtone action that is waiting on a dialog, the permission prompt or the
	 * settings screen; -1 when none is waiting.
	 */
	private int pendingRequestCode  = -1;
	/**
	 * Holds the list position of the track chosen from the context menu, and -1 when nothing is
	 * pending. It always travels with pendingRequestCode, and every path that
	 * resolves or abandons a request resets both to -1.
	 */
	private int pendingPosition = -1;

	/**
	 * Replaced in onStart by the value from PodcastPreferences.getPlayerType each time the screen
	 * becomes visible.
	 */
	private PlayerType playerType    = PlayerType.STREAM;

	// General
	private Toast toast              = null;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; playTrack reads it to
	 * choose between binding and refreshing the controls.
	 */
	private boolean serviceBound     = false;
	/**
	 * Set when bindService is called, before any connection arrives, so onStart does not bind a
	 * second time and onStop still unbinds when the connection never came.
	 */
	private boolean bindRequested    = false;

	// Context menu
	private boolean ringtoneMenuEnabled     = true;
	/**
	 * These flags gate both the items added in onCreateTrackContextMenu and their handling in
	 * onContextItemSelected; all start true and nothing shown changes them.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled        = true;
	private boolean shareMenuEnabled        = true;

	// Action bar items
	private boolean shareInActionBar        = true;

	/**
	 * Created during construction, so it is tied to the main thread's looper; runnables posted
	 * from task callbacks therefore touch dialogs and views on that thread.
	 */
	private final Handler handler = new Handler();

	// Timer to make time display blink when paused
	private boolean blinkState = false;
	/**
	 * Each tick flips blinkState and shows or hides the current-time label, so the label
	 * alternates between visible and invisible while paused; stopTimeBlink ends it and forces the
	 * label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	// Updates the seek bar and the current time every second while playing
	private Runnable progressUpdater = new Runnable() {
		// Reads the position from the service on each pass and posts itself again after 1000 ms
		// only while isPlaying is true, so a pause or stop ends the loop on the next pass.
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// getPosition returns -1 when the service has no position, and the label then
					// reads 0:00 rather than a formatted negative time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The repost is made on the seek bar, so once onStop clears the seekBar field
					// a later pass stops at the null check instead of rescheduling.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Playlist cache service
	private boolean cacheConnected = false;

	// Display rotation
	private int displayRotation = -1;

	// Toolbar customization
	private int toolbarColor;

	// Track info
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info dialog's scroll view; onSaveInstanceState captures
	 * it and onPrepareDialog scrolls back to it after the dialog is laid out.
	 */
	int trackInfoScrollY;

	/**
	 * Text for the track-info dialog sections; showTrackInfo or the tag listener fills them, they
	 * survive recreation through the saved state, and an empty or null value hides its section.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	/**
	 * The item whose info is being fetched; non-null means the progress dialog owns a fetch. It is
	 * saved as a parcelable so a recreated screen knows a fetch was under way.
	 */
	AudioItem trackInfoItem;

	/**
	 * The running info fetch, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * When true, the next service connection or playlist refresh plays track 0 and clears the
	 * flag; onCreate starts it false.
	 */
	private boolean startPlaybackPending = false;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging = false;
	/**
	 * True when the resource arrays name tracks that Playlist.isExpandable accepts; such a list is
	 * loaded, expanded and saved through the playlist manager instead of being built in place, and
	 * onStop and onRestart act on it.
	 */
	private boolean playlistExpandable = false;

	/**
	 * Written by the metadata fetch listener and read by isNewUrl. volatile makes each write
	 * visible to every thread.
	 */
	volatile String lastBadStreamUrl = null;

	/**
	 * The list shown in the recycler. The manager broadcasts replace it, and it is compared with
	 * the service's list through isSamePlaylist to decide whether this screen owns playback.
	 */
	private Playlist playlist;
	/**
	 * Background pass started when the cache service connects; onStop cancels it and drops the
	 * reference.
	 */
	private PlaylistCacheTask cacheTask;

	/**
	 * A non-null receiver field means it is registered with localBroadcastManager; onStart creates
	 * and registers each once, and onStop unregisters and nulls them.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Local broadcasts stay inside the app process, and every receiver here is registered through
	 * this instance.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Toolbar customization
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	// Action bar items
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu starts the spinner once the item is found. Saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable on
	 * a first launch and is restored from the saved state afterwards.
	 */
	private boolean needRefreshAction;

	private AdLoader loadTask;

	// Music controls
	private SeekBar seekBar;
	/**
	 * View lookups are cached lazily by the setters; onStop clears titleView so it is found again
	 * after a restart.
	 */
	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;
	/**
	 * The last text passed to setTrackTitle, kept even when no view exists yet; several paths
	 * compare it with the no_track string before deciding whether to overwrite the title.
	 */
	private String statusText;
	/**
	 * ARGB with alpha 0xDF over white; applyThemeColors replaces it with the toolbar's contrast
	 * color or the color from the swatch callback.
	 */
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Color for inactive shuffle and repeat indicators; applyThemeColors derives it from
	 * activeColor through the toolbar theme.
	 */
	private int indicatorColor = 0xDFFFFFFF;

	// List view
	protected RecyclerView recyclerView;
	/**
	 * Used both by restoreListPosition and saveListPosition, so list scroll survives leaving the
	 * screen.
	 */
	protected LinearLayoutManager layoutManager;

	private static boolean enabled = true;
	/**
	 * Index taken from the launch intent's AutoPlayTrack extra, -1 for none; whichever of
	 * onServiceConnected or refreshPlaylistView can act first plays it and resets it to -1 so it
	 * runs once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True while the track-info dialog is open; it is saved so a recreated screen restores the
	 * dialog's content, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Reference taken from ServiceBinder when the playback connection arrives; it is kept after
	 * onServiceDisconnected and only nulled in onDestroy.
	 */
	private AudioService audioService;

	private AudioCacheService audioCacheService;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		// After taking the service reference it refreshes the controls, restarts the blink if the
		// service is paused on this list, then reconciles lists: an empty service list receives
		// this one, an equal list replaces the local field so both sides share one object, and a
		// different non-empty list is left in place. A pending auto-play then runs.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Called when the connection with the service is established
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();
			
			// A paused service leaves the time label static otherwise, so the blink marks the
			// pause as soon as the screen reconnects.
			if (audioService != null && serviceHoldsPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist svcPlaylist = audioService.getPlaylist();
				// An empty or absent service list means nothing is loaded; handing this list over
				// with start index 0 and auto-play off makes the service hold it without starting
				// playback.
				if (svcPlaylist == null || svcPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(svcPlaylist))
				{
					// Adopting the service's instance keeps the current index and playback state
					// that the service updates visible to this screen and to the adapter.
					playlist = svcPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// recyclerView is set up in onCreate before any binding, so only the adapter
					// can still be absent here.
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(svcPlaylist);
				}
				// An explicit launch index wins over startPlaybackPending, and both are cleared so
				// a later reconnect does not play again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending)
				{
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			// The modes come from the saved preference first, so these icons match what the
			// service and the menu show after reconnecting.
			updateShuffleIcon(currentShuffleMode());
			updateRepeatIcon(currentRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Makes audio_cache.dat the service's current file and merges the per-activity file into
		// it, then starts PlaylistCacheTask; the task reads this activity's fields, so its
		// activity field is set before execute.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Called when the connection with the service is established
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheConnected = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio338464_cache.dat");
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Audio338464.this;
			cacheTask.execute();
		}

		// Clears the connected flag so onStop does not unbind a connection the system already
		// dropped, unless a bind is still recorded as requested.
		public void onServiceDisconnected(ComponentName className) {
			cacheConnected = false;
			loadTask = null;
		}
	};

	/**
	 * "Audio" lowercased gives "audio", so the result is always "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action is ignored unless serviceHoldsPlaylist is true, so broadcasts about
			// another list's playback never change these controls.
			String action = intent.getAction();

			// If the service holds another playlist, return immediately
			if (!serviceHoldsPlaylist())
				return;

			if ("com.obvavik.samiyusuf.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.obvavik.samiyusuf.extra.STATE");
				intent.getIntExtra("com.obvavik.samiyusuf.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the STATE extra is null or not a PlaybackState name, so
				// the service must always send a valid name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
			    switch (state) {
			        // onStop clears seekBar, so it is looked up again here. A stopped service
			        // resets progress and time, shows the play button, ends the blink, and blanks
			        // the title unless it already reads no_track.
			        case Stopped:
			        	if (seekBar == null)
			        		seekBar = (SeekBar)findViewById(R.id.seekbar);
	            		if (seekBar != null)
	            			seekBar.setProgress(0);
	            		setCurrentTime("0:00");
	        			updatePlayPauseButtons(false);
	        			stopTimeBlink();

	        			if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	        				setTrackTitle("");

			        	break;
			        // Preparing shows the pause button at once and resets progress, so the
			        // controls look busy before the first position arrives.
			        case Preparing:
			        	if (audioService != null)
			        		setTrackTitle(audioService.getTrackTitle());

				    	updatePlayPauseButtons(true);
				    	stopTimeBlink();
	            		if (seekBar != null)
	            			seekBar.setProgress(0);
	            		setCurrentTime("0:00");
			            break;
			        // refreshPlaybackUi re-reads duration and position and restarts the one-second
			        // progress loop when the service reports it is playing.
			        case Playing:
				        refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
					break;
			        // Paused shows the play button and starts the blink; the Stopped, Preparing
			        // and Playing cases all end it again through stopTimeBlink.
			        case Paused:
			        	updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
			        	break;
			        default:
			        	break;
			    }

				// After any state change the rows are rebound so each reflects the service's new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.obvavik.samiyusuf.broadcast.POSITION_CHANGED".equals(action)) {
			    if (seekBar != null) {
				    // The position arrives in the same units the service's getPosition and
				    // getDuration use, so it can go straight into the seek bar.
				    int position = intent.getIntExtra("com.obvavik.samiyusuf.extra.SEEK_POSITION", 0);
				    seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
			    }
			} else if ("com.obvavik.samiyusuf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.obvavik.samiyusuf.extra.NOW_PLAYING_TEXT");
				// A non-empty text is blanked while the service is stopped and the title shows
				// something other than no_track; a null or empty text shows no_track. For example,
				// text "Song" with state Stopped and title "Song" shows "".
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() ==
							AudioService.PlaybackState.Stopped && statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				else
					nowPlayingText = getString(R.string.no_track);
				setTrackTitle(nowPlayingText);
			} else if ("com.obvavik.samiyusuf.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.obvavik.samiyusuf.broadcast.ERROR".equals(action)) {
				// An error message replaces the title line; a null message leaves the current
				// title.
				String message = intent.getStringExtra("com.obvavik.samiyusuf.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Rebuilds the control bar from the service's state. The seek bar is looked up on every call
	 * because onStop clears it. With no service, or a service holding another list, every control
	 * is reset to idle with the no_track title; otherwise range, time, title and buttons are read
	 * from the service and the seek listener is installed.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !serviceHoldsPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        	if (adapter != null)
	        		adapter.notifyDataSetChanged();
			}
			else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// Maximum and progress both come from the service, so a progress value equal
					// to the duration fills the bar.
					seekBar.setMax(audioService.getDuration());

		            // The title is only taken from the service when none is shown yet or it reads
		            // no_track, so a title set by a broadcast is kept.
		            if (titleView == null || statusText == null ||
		            	statusText.equals(getString(R.string.no_track)))
		            	setTrackTitle(audioService.getTrackTitle());

		            int position = audioService.getPosition();
		            String timeText;
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
		            setCurrentTime(timeText);
		            int duration = audioService.getDuration();
		            // A duration of -1 shows 0:00; for example 125000 is passed to
		            // TimeFormatter.format for display.
		            timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
		            setTotalTime(timeText);

					// The progress loop runs only while playing; a paused service shows a static
					// bar.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags act: they seek the service when it holds this list, and the time
				// label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar sb, int position, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (serviceHoldsPlaylist())
								audioService.seekTo(position);
							setCurrentTime(TimeFormatter.format(position));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar sb) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar sb) {
					}
				});

				// Even with no track loaded the buttons follow isPlaying, which
				// updatePlayPauseButtons also gates on serviceHoldsPlaylist.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * True only when both sides exist and the playlists match by isSamePlaylist; this is the gate
	 * for reacting to or driving the service.
	 */
	private boolean serviceHoldsPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Exactly one of play and pause is made visible. The pause button appears only when playing
	 * and the service holds this list, so passing true for another list's playback still shows
	 * play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing && serviceHoldsPlaylist()) {
			if (playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.GONE);
			if (pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.VISIBLE);
		} else {
			if (playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.VISIBLE);
			if (pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {

		if (view != null) {
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.obvavik.samiyusuf.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.obvavik.samiyusuf.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (serviceHoldsPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
			        	adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (serviceHoldsPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
			        	adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL, for example SHUFFLE, turns shuffle off; only
				// SEQUENTIAL turns it on.
				Playlist.ShuffleMode mode = currentShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = currentRepeatMode();
				// Each click steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Returns false only when the telephony service reports PHONE_TYPE_NONE; when getSystemService
	 * gives no TelephonyManager the device is treated as having a radio.
	 */
	private boolean hasPhoneRadio() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    if (tm != null)
	    {
	        final int phoneType = tm.getPhoneType();
	        if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
	            return false;
	    }

	    return true;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * for the ringtone type a phone radio; each failure shows its own toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the type, and answers by the
	 * broadcasts SetRingtoneReceiver listens for.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if(isExternalStorageMounted()) { // Check External Storage for ringtone
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ?
						playlist.getItem(position) : null;
				if (item != null) {
					// Live streams have no file that could become a sound, so all three types are
					// refused for them.
					if (item.source.isLive()) {
						Toast.makeText(Audio338464.this, getString(R.string.unable_to_set_live_stream,
										getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).
										show();
						return;
					}

					// Only the ringtone type needs a radio; notification and alarm sounds are
					// still allowed on devices without one.
					if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio338464.this, R.string.
								unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(Audio338464.this, SetRingtoneService.class);
					intent.putExtra("com.obvavik.samiyusuf.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.obvavik.samiyusuf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.obvavik.samiyusuf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(Audio338464.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
					show();
				}
			} else {
				Toast.makeText(Audio338464.this, R.string.error_no_playlist, Toast.LENGTH_LONG).
				show();
			}
		} else {
			Toast.makeText(Audio338464.this,
					getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).
			show();
		}
	}

	/**
	 * The view is looked up on first use and cached, so calls before the controls are inflated do
	 * nothing.
	 */
	private void setCurrentTime(final String timeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	/**
	 * Does nothing until the time label has been looked up; otherwise it stops the timer and
	 * forces the label visible, since a blink can stop on its hidden phase.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is updated even when the view is not found, because other paths compare against
	 * it.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Sets the local current index first, then resolves the item through the adapter; with no
	 * adapter, item or service nothing is sent but the index change remains. Otherwise the list is
	 * handed to the service with auto-play off and a play intent carries the index; the service is
	 * bound with that intent when not yet bound, else the controls refresh.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.obvavik.samiyusuf.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes the next setTrackTitle look the view up again.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// Binding with the play intent also sets bindRequested, so onStart will not bind
				// again and onStop will unbind it.
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obvavik.samiyusuf.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.obvavik.samiyusuf.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Returns true for a non-null url that differs from lastBadStreamUrl, false for null or the
	 * recorded url. For example, with "u" recorded, "u" gives false and "v" gives true.
	 */
	private boolean isNewUrl(String url) {
		if (url != null && (lastBadStreamUrl == null || !url.equals(lastBadStreamUrl)))
			return true;
		return false;
	}

	// If the new playlist is the same list that is playing, update the
	// current track index, then hand the playlist to the service.
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new list. A service holding a different list, by
		// isSamePlaylist, is left alone and the method returns early. Otherwise the new list gets
		// the service's current index where it can be matched, takes the service's playback state,
		// and is handed to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist playerPlaylist = audioService.getPlaylist();
			if (playerPlaylist != null) {
				Playlist.prepare();
				if (!playerPlaylist.matches(playlist)) {
					// Returning here leaves the other list playing in the service and the new list
					// unattached.
					if (!playerPlaylist.isSamePlaylist(newPlaylist))
						return;
					int currentIndex = playerPlaylist.getCurrentIndex();
					// The service list's index is reused only when it points at the item the
					// service is actually playing; otherwise the current item is searched in the
					// new list, first by item and then by url.
					if (currentIndex == -1 || !AudioItem.isSame(playerPlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						// Get the current audio item.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Look up the index for the item in the new playlist.
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOf(currentItem.url);
						}
						else
							currentIndex = -1;
					}
					// If we found the index, use it in the newly loaded playlist.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}

				// Update the playlist state to match the playback state
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) { 
			String action = intent.getAction();
			// PLAYLIST_LOADED replaces the list with the manager's current one, carries over the
			// current modes, reconciles with the service, rebinds the view and icons, saves, and
			// restarts the blink if the service is paused on it.
			if ("com.obvavik.samiyusuf.Audio338464.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it asks whether the service
				// had no list or held the list that was on screen until now.
				boolean isSame = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// Read before the swap because currentRepeatMode and currentShuffleMode fall back
				// to the playlist field.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist p = Audio338464_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());

					savePlaylist();

					// When the service held the old list, it is given the new instance again after
					// updateServicePlaylist, with the start index reset to 0.
					if (isSame) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && serviceHoldsPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.obvavik.samiyusuf.Audio338464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded is rebuilt by expanding it from the resource
				// arrays, which ends in PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("com.obvavik.samiyusuf.Audio338464.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as PLAYLIST_LOADED but without saving here, because expandPlaylist
				// already asks the manager to save after expanding.
				boolean isSame = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist p = Audio338464_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());

					if (isSame) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
	        	// The spinner stops whether or not the manager produced a playlist.
	        	stopRefreshSpinner();
			}
			else if ("com.obvavik.samiyusuf.Audio338464.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.obvavik.samiyusuf.Audio338464.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.obvavik.samiyusuf.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws when the STATUS extra is not a PlaylistStatus name; only
					// ERROR_EXPANDING stops the spinner, other statuses are ignored.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	} 

	/**
	 * Publishes a bare list with the folder key, modes and this class's name as id, then starts
	 * the manager's EXPAND action with the four resource-array ids, the JSON file name and
	 * save-after-expanding set, and starts the spinner. The result comes back as a
	 * PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.obvavik.samiyusuf.Audio338464.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio338464_PlaylistManager.class);
		// The same folder key is used when onCreate builds the list in place and as the asset-path
		// fallback in onPrepareDialog.
		String folder = "Audio338464" + "/playlist_3";
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = folder;
		expander.buildMode = Playlist.BuildMode.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.playlistId = getClass().getName();
		// The manager's current playlist is set before its service is started.
		Audio338464_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio338464_track_files);
		intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio338464_track_titles);
		intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio338464_track_descriptions);
		intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio338464_track_types);
		intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME", "Audio338464_playlist.json");
		intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * The adapter is created once and only given new data after that. A pending auto-play runs
	 * only if the service reports isStopped, or it is paused on another list. The request is
	 * cleared either way.
	 */
	private void refreshPlaylistView() {
		// onCreate sets recyclerView before any path that calls this, so the guard covers calls
		// before then.
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio338464));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Every refresh scrolls back to the saved first visible row, so replacing the list data
		// keeps the reader's place.
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				startPlaybackPending = false;
			}
			else if (startPlaybackPending) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
					playTrack(0);
				startPlaybackPending = false;
			}
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file, while list position uses getPreferences,
	 * which is private to this activity.
	 */
	private SharedPreferences getAppPrefs() {
		return getSharedPreferences("com.obvavik.samiyusuf.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The manager saves whatever its current playlist is, so this list is published to it before
	 * the SAVE action starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.obvavik.samiyusuf.Audio338464.PlaylistManager.action.SAVE",
				null, this, Audio338464_PlaylistManager.class);
		intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME",
				"Audio338464_playlist.json");
		Audio338464_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    /**
     * OFF draws the plain icon in indicatorColor; ONE_TRACK draws the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in activeColor through the SRC_IN filter after the
     * switch. The default branch applies indicatorColor itself and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
    	ImageView indicatorView;
        indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
        	int color;
        	switch (mode) {
    			case OFF:
    		        indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    				color = indicatorColor;
    				break;
    			case ONE_TRACK:
    		        indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
    		        color = activeColor;
    				break;
    			case ALL_TRACKS:
    		        indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    		        indicatorView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
    				color = activeColor;
    				break;
    			default:
    		        indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    		        indicatorView.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
    		        return;
    		}
            indicatorView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only recolors it in activeColor; SEQUENTIAL
     * resets the drawable and uses indicatorColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    	ImageButton indicatorView;
        indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
        	int color;
        	switch (mode) {
    			case SEQUENTIAL:
    		        indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    				color = indicatorColor;
    				break;
    			case SHUFFLE:
    				color = activeColor;
    				break;
    			default:
    		        indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    		        indicatorView.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
    		        return;
    		}
            indicatorView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Precedence is the saved preference, then the local playlist, then the service, then OFF.
     * Since savedRepeatMode falls back to OFF when the key is absent, the preference decides
     * whenever the preferences object exists.
     */
    private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode repeatMode = savedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else
			if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
    }   

    /**
     * Same precedence as currentRepeatMode: preference, local playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = savedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else
			if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
    }   

    private Playlist.RepeatMode savedRepeatMode() {
    	Playlist.RepeatMode repeatMode = null;
    	SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			// With no REPEAT_MODE key the default OFF is returned; a stored name that is not a
			// RepeatMode constant makes valueOf throw.
			String repeatModeName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		return repeatMode;
    }   

    private Playlist.ShuffleMode savedShuffleMode() {
    	Playlist.ShuffleMode shuffleMode = null;
    	SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			// The shuffle mode is stored under the key PLAYLIST_MODE, default SEQUENTIAL.
			String shuffleModeName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		return shuffleMode;
    }   

	/**
	 * Sets the mode on the service and the local list, updates the icon, then writes REPEAT_MODE
	 * with commit, which writes synchronously, so currentRepeatMode reads the new value at once.
	 * Menu callers pass null and get no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);

    	SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
	    		editor.putString("REPEAT_MODE", mode.name());
	    		editor.commit();
    		}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The local list is shuffled first. The service's list is shuffled only when isSameAs
	 * reports it does not match the local one, so a shared list is not shuffled a second time. The
	 * mode is then stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The mode is set on each list before any shuffle, and shuffling runs only for SHUFFLE;
		// switching back to SEQUENTIAL changes the mode without reordering either list here.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// With no local playlist the service's list is always shuffled.
				if (playlist != null ? !svcPlaylist.isSameAs(playlist) : true)
					svcPlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);

    	SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
	    		editor.putString("PLAYLIST_MODE", mode.name());
	    		editor.commit();
    		}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void restoreListPosition() {
		// Without a saved listIndex the list scrolls to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
	 * playlist's playback state name and current index, in the activity's own preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			listIndex = listIndex != -1 ? listIndex : 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
	        {
	        	SharedPreferences.Editor editor = prefs.edit();
	    		if (editor != null)
	    		{
	    			editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
	    		}
	        }
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels; any other value throws
	 * IllegalArgumentException, so callers must pass one of the three.
	 */
	private String getTypeLabel(int ringtoneType) {
		String typeLabel;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeLabel;
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this is
	 * always true there; from 6.0 it depends on Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this))
				return false;
		}
		return true;
	}

	/**
	 * Stores the request and position, then asks through a dialog. OK opens the system
	 * write-settings screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult
	 * resumes with the stored values; cancel or back clears them.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which)
						{
							// Any button other than the positive one abandons the request.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
							   return;
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI has to name this app's package so the settings
								// screen opens on its own toggle.
								Uri uri = Uri.parse("package:com.obvavik.samiyusuf");
								intent.setData(uri);
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								return;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If not granted it shows a rationale
	 * dialog first when the platform asks for one, else requests the permission directly; the
	 * answer arrives in onRequestPermissionsResult, which uses pendingPosition. If already granted
	 * the sound is set at once and both pending fields are cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
						PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingPosition = -1;
								   return;
								case DialogInterface.BUTTON_POSITIVE:
									// The request code read here is the one stored when the dialog
									// opened, so the result maps back to the same sound type.
									ActivityCompat.requestPermissions(Audio338464.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									return;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingPosition = -1;
						}
					});

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode)
			{
				// position is the list position that onContextItemSelected passed in as the menu
				// item id. The kind of sound comes from the request code.
				case REQUEST_SET_RINGTONE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_SOUND:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * One Toast instance is reused, so quick successive mode changes replace the shown text
	 * instead of queueing toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share one listener; its which argument, BUTTON_POSITIVE or BUTTON_NEGATIVE,
	 * tells them apart. Back or an outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * A controlColor of -1 derives activeColor from the contrast of the toolbar theme, or keeps
	 * the current value when the theme attribute is 0. indicatorColor starts as activeColor and is
	 * then tinted through the toolbar theme. Buttons, titles and times get activeColor; the
	 * shuffle and repeat indicators get indicatorColor.
	 */
	private void applyThemeColors(int controlColor) {
		if (controlColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeAttr(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				controlColor = ThemeUtils.contrastOf(ThemeUtils.themeWrapper(this, toolbarTheme));
				activeColor = controlColor;
			}
		}
		else
			activeColor = controlColor;
		indicatorColor = activeColor;

		int toolbarTheme = ThemeUtils.getThemeAttr(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			indicatorColor = ThemeUtils.tintFor(ThemeUtils.themeWrapper(this, toolbarTheme), activeColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		playIcon = (ImageView)findViewById(R.id.pause);
		if (playIcon != null)
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(activeColor);
		TextView currentText = (TextView)findViewById(R.id.time_current);
		if (currentText != null)
			currentText.setTextColor(activeColor);

		playIcon = (ImageView)findViewById(R.id.prev);
		if (playIcon != null)
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		playIcon = (ImageView)findViewById(R.id.next);
		if (playIcon != null)
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		playIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (playIcon != null)
			playIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		playIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (playIcon != null)
			playIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		currentText = (TextView)findViewById(R.id.time_total);
		if (currentText != null)
			currentText.setTextColor(activeColor);
	}

	/**
	 * Reconciles each playlist item's cache entry with what exists on disk and what the service is
	 * playing, off the main thread. doInBackground returns a Boolean that is true when any entry
	 * changed; onPostExecute rebinds the rows only then, and only if the task was not cancelled.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio338464 activity;
		
		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			// Nothing is checked until both the playlist and a bound cache service exist; the
			// result is then false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isDownloadAllowed();
				AudioItem playerItem;
				if (activity.audioService != null) {
					// When the service plays another list, AudioItem.empty() is compared in place
					// of its current item, so no row here counts as current.
					boolean usePlayerItem = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					playerItem = usePlayerItem ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// onStop cancels the task with interruption, and the loop stops at the
						// next item.
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
				    		String uri = item.url;
				    		boolean isCurrent = item.isSameAs(playerItem);
				    		if (activity.audioCacheService.containsItem(uri)) {
				    			CacheItem info =
				    					activity.audioCacheService.getItem(uri);
				    			// A pinned entry stays pinned only while cacheEnabled is on and its
				    			// file still exists.
				    			if (info.pinned) {
				    				boolean res = cacheEnabled && activity.fileExists(info.fileName);
				    				if (!res) {
				    					activity.audioCacheService.setItemFlag(uri, false);
				    					changed = true;
				    				}
				    			}
				    			else if (info.state == CacheItem.CacheState.DOWNLOADED) {
				    				boolean res = cacheEnabled && activity.fileExists(info.fileName);
				    				if (res)
								    	activity.audioCacheService.setItemFlag(uri, true);
				    				else
								    	activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
				    				changed = true;
				    			}

				    			CacheItem.CacheState state = info.state;
				    			// With auto-download allowed, a QUEUED entry is queued again
				    			// through downloadDefault, but only for cacheable items that are
				    			// not live streams.
				    			if (autoDownload && state == CacheItem.CacheState.QUEUED) {
				    				if (item.isCacheable() && !item.source.isLive())
				    					activity.audioCacheService.downloadDefault(item.url);
				    			}
				    			else if (state == CacheItem.CacheState.PLAYING ||
				    					state == CacheItem.CacheState.STREAMING) {
				    				if (!usePlayerItem || !isCurrent) {
				    					activity.audioCacheService.setItemState(uri,
				    							CacheItem.CacheState.STOPPED);
				    					changed = true;
				    				}
				    			}
				    		}
				    		// The current item takes STREAMING or PLAYING from the service while
				    		// it plays, PAUSED while paused; other service states leave the entry
				    		// unchanged.
				    		if (usePlayerItem && isCurrent) {
				    			if (activity.audioService.isPlaying()) {
					    			CacheItem.CacheState state = activity.audioService.isStreaming() ?
					    					CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
					    			activity.audioCacheService.setItemState(uri, state);
					    			changed = true;
				    			} else if (activity.audioService.isPaused()) {
					    			CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
					    			activity.audioCacheService.setItemState(uri, state);
					    			changed = true;
				    			}
				    		}
				    	}
					}
				} else {
					// Without a bound player only the pinned and DOWNLOADED checks run; playback
					// marks are left untouched.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
				    		String uri = item.url;
				    		if (activity.audioCacheService.containsItem(uri)) {
				    			CacheItem info =
				    					activity.audioCacheService.getItem(uri);
				    			if (info.pinned) {
				    				boolean res = cacheEnabled && activity.fileExists(info.fileName);
				    				if (!res) {
				    					activity.audioCacheService.setItemFlag(uri, false);
				    					changed = true;
				    				}
				    				else
				    					continue;
				    			}
				    			else if (info.state == CacheItem.CacheState.DOWNLOADED) {
				    				boolean res = cacheEnabled && activity.fileExists(info.fileName);
				    				if (res) {
								    	activity.audioCacheService.setItemFlag(uri, true);
								    	changed = true;
				    				}
				    				else {
								    	activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
								    	changed = true;
				    				}
				    			}
				    			else
				    				continue;

				    		}
				    	}
					}
				}
			}

			return changed;
		}
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// The result is always the Boolean built in doInBackground, so the cast holds.
			Boolean res = (Boolean)result;
			if (!isCancelled()) {
				boolean changed = res.booleanValue();
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or removed media returns false.
     */
    private boolean isExternalStorageMounted(){
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

	// Checks whether the cache service has a file with this name on disk.
	private boolean fileExists(String fileName) {
		// False for a null or empty name or an unbound cache service; otherwise the name is
		// resolved through the service's getFilePath before checking disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The spinner replaces the refresh item's view; without the item yet, progressPending makes
	 * onCreateOptionsMenu start it later.
	 */
	private void startRefreshSpinner() {
    	if (refreshItem != null) {
    		MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    		progressPending = false;
    	}
    	else
    		progressPending = true;
	}

	/**
	 * Clears the deferred request too, so a later menu creation does not restart a spinner that
	 * was already stopped.
	 */
	private void stopRefreshSpinner() {
    	if (refreshItem != null)
    		MenuItemCompat.setActionView(refreshItem, (View) null);
    	progressPending = false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio338464_activity_title);
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
    	return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only when the theme helper reports the material theme
        // enabled.
        return themeHelper.isThemeEnabled(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

    	setToolbarTitle(R.string.Audio338464_activity_title);

    	// The control bar comes from a ViewStub; setting the inflated id to NO_ID lets the
    	// inflated layout keep its own id, which onToolbarSwatchReady looks up.
    	ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
	    	stub.setInflatedId(View.NO_ID);
	    	View inflatedView = stub.inflate();
	    	if (inflatedView == null)
	    		stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button =  (ImageButton)findViewById(R.id.next);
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

		// Later code calls methods on recyclerView without a null check, so the layout must
		// contain this id.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the recycler skip relayout of itself when row content changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appNameId == -1)
			appNameId = AppInfo.getNameId(this);

		// Whether track info was being shown or fetched before the restart
		boolean restoringTrackInfo;

		// If a savedInstanceState is available, this is not the app's first run.
		if (savedInstanceState != null) {
			// Restore value of members from saved state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			// Restoring the recorded url keeps a stream whose metadata failed from being fetched
			// again after recreation.
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				restoringTrackInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The title text is restored at once so the control bar does not flash no_track before
			// the service connects.
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Otherwise, this is the first time the app is running
		else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// The launch track is played once; a recreated screen does not start it again.
		if (intent != null && savedInstanceState == null) {
			// Defaults to -1 when the extra is absent, meaning no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;
		// When the manager is idle, an expandable source is loaded from the saved JSON with the
		// age limit computed below, while a plain one is built here from the resource arrays and
		// shown at once.
		if (!Audio338464_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio338464_track_types,
					R.array.Audio338464_track_files);
			if (playlistExpandable) {
				// Set this to true so that the refresh action
				// appears when the playlist is expandable.
				needRefreshAction = true;
				// The age is one day, or 0 when track info was showing or is being restored.
				long maxAgeMillis = !showingTrackInfo &&
						!restoringTrackInfo ?
								DateUtils.DAY_IN_MILLIS : 0;
				// The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				loadPlaylist(maxAgeMillis);
			} else {
				String folder = "Audio338464" + "/playlist_3";
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = folder;
				expander = expander.withResources(this,
						R.array.Audio338464_track_files,
						R.array.Audio338464_track_titles,
						R.array.Audio338464_track_descriptions,
						R.array.Audio338464_track_types);
				expander.buildMode = Playlist.BuildMode.AUTOMATIC;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = currentRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else {
			// If this is the first time the activity is displayed, set
			// playlistExpandable appropriately.
			if (savedInstanceState == null) {
				// While the manager is busy its broadcast will deliver the list; a first launch
				// only needs to know whether the source is expandable, and a restored screen
				// already has the flag from the saved state.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio338464_track_types,
						R.array.Audio338464_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion under way when the screen opens shows the spinner, deferred through
			// progressPending until the menu exists.
			if (Audio338464_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this,
	    		(LinearLayout)findViewById(R.id.contentAdLayout));

		// getDefaultDisplay comes from the window service; the rotation is stored in
		// displayRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 derives the control colors from the toolbar theme until onToolbarSwatchReady
		// supplies a color.
		applyThemeColors(-1);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.show(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

    /**
     * Asks the manager to load the saved JSON with the given age passed as MAX_AGE_MILLISECS;
     * onCreate passes one day or 0, onRestart one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.obvavik.samiyusuf.Audio338464.PlaylistManager.action.LOAD",
				null, this, Audio338464_PlaylistManager.class);
		intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME", "Audio338464_playlist.json");
		intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
    }

	/**
	 * Called when a fetch ends, so the task and item are cleared first. The rest is posted to the
	 * handler so the dialogs change on the main thread. It closes the progress dialog, fills the
	 * fields, and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				public void run() {
					Audio338464.this.removeDialog(DIALOG_GETTING_TRACK_INFO); 

					String scInfo;
					// Info counts as present only when non-null and not the very object returned
					// by ShoutcastInfo.empty(), since the comparison is by reference.
					if (info != null && info != ShoutcastInfo.empty()) {
						String newline = System.getProperty("line.separator");
						// A non-empty stream name goes under the title after a blank line; for
						// example title "Song" and name "Radio" give "Song", an empty line, then
						// "Radio".
						trackTitle = info.getName().length() > 0 ?
								item.title + newline + newline + info.getName() : item.title;
						
						// A non-zero status reads as online, 0 as offline, followed by current,
						// unique, peak and maximum listeners and the bitrate, one per line.
						scInfo = 
							getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
							getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackTitle = item.title;
						scInfo = "";
					}

					// Fill in relevant information and show dialog.
					trackShoutcast = scInfo;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio338464.this.showDialog(DIALOG_TRACK_INFORMATION);

					Audio338464.this.isNewUrl(item.url);
				}
			});
		}
	}

    /**
     * Ids for the activity's managed dialogs, shown with showDialog and discarded with
     * removeDialog.
     */
    public static final int DIALOG_TRACK_INFORMATION = 2;
    public static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
        case DIALOG_TRACK_INFORMATION:
        	// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        	// onSaveInstanceState can read its scroll offset.
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
        		    null);
            dialog = new AlertDialog.Builder(this)
    			.setTitle(R.string.audio_context_menu_track_info)
    			.setView(trackInfoView)
    			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing the dialog clears showingTrackInfo, so the next saved state does
						// not mark the dialog as open.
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

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
        	progressDialog.setMessage(getString(R.string.getting_track_info));
        	progressDialog.setIndeterminate(true);
        	// Cancelling cancels the running fetch and clears trackInfoItem, so a recreated screen
        	// does not resume it; removing the dialog makes the next request build a fresh one.
        	progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
				            Audio338464.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
		        });
            break; 

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	if (id == DIALOG_TRACK_INFORMATION) {
    		if (showingTrackInfo && trackInfoView != null) {
    			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
    			if (titleText != null)
    				titleText.setText(trackTitle != null && trackTitle.length() > 0 ?
    						trackTitle : getString(R.string.track_has_no_title));

    	    	View headingView = trackInfoView.findViewById(R.id.artist_heading);
    	    	View lineView = trackInfoView.findViewById(R.id.artist_line);
    	    	TextView stextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
    	    	// Artist, album and year share one pattern: a non-empty value shows heading, line
    	    	// and text, an empty one hides all three.
    	    	if (trackArtist != null && trackArtist.length() > 0) {
    	    		if (headingView != null)
    	    			headingView.setVisibility(View.VISIBLE);
    	    		if (lineView != null)
    	    			lineView.setVisibility(View.VISIBLE);
    	    		if (stextView != null)
    	    		{
        				stextView.setText(trackArtist);
        				stextView.setVisibility(View.VISIBLE);
    	    		}
    	    	} else {
    	    		if (headingView != null)
    	    			headingView.setVisibility(View.GONE);
    	    		if (lineView != null)
    	    			lineView.setVisibility(View.GONE);
    	    		if (stextView != null)
    	    			stextView.setVisibility(View.GONE);
    	    	}

    	    	headingView = trackInfoView.findViewById(R.id.album_heading);
    	    	lineView = trackInfoView.findViewById(R.id.album_line);
    	    	stextView = (TextView)trackInfoView.findViewById(R.id.album_text);
    	    	if (trackAlbum != null && trackAlbum.length() > 0) {
    	    		if (headingView != null)
    	    			headingView.setVisibility(View.VISIBLE);
    	    		if (lineView != null)
    	    			lineView.setVisibility(View.VISIBLE);
    	    		if (stextView != null)
    	    		{
        				stextView.setText(trackAlbum);
        				stextView.setVisibility(View.VISIBLE);
    	    		}
    	    	} else {
    	    		if (headingView != null)
    	    			headingView.setVisibility(View.GONE);
    	    		if (lineView != null)
    	    			lineView.setVisibility(View.GONE);
    	    		if (stextView != null)
    	    			stextView.setVisibility(View.GONE);
    	    	}

    	    	headingView = trackInfoView.findViewById(R.id.year_heading);
    	    	lineView = trackInfoView.findViewById(R.id.year_line);
    	    	stextView = (TextView)trackInfoView.findViewById(R.id.year_text);
    	    	if (trackYear != null && trackYear.length() > 0) {
    	    		if (headingView != null)
    	    			headingView.setVisibility(View.VISIBLE);
    	    		if (lineView != null)
    	    			lineView.setVisibility(View.VISIBLE);
    	    		if (stextView != null)
    	    		{
        				stextView.setText(trackYear);
        				stextView.setVisibility(View.VISIBLE);
    	    		}
    	    	} else {
    	    		if (headingView != null)
    	    			headingView.setVisibility(View.GONE);
    	    		if (lineView != null)
    	    			lineView.setVisibility(View.GONE);
    	    		if (stextView != null)
    	    			stextView.setVisibility(View.GONE);
    	    	}

    			View scHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
    			View scLineView = trackInfoView.findViewById(R.id.shoutcast_line);
    			TextView scTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackShoutcast != null && trackShoutcast.length() > 0) {
    				if (scHeadingView != null)
    					scHeadingView.setVisibility(View.VISIBLE);
    				if (scLineView != null)
    					scLineView.setVisibility(View.VISIBLE);
    				if (scTextView != null)
    				{
    					scTextView.setText(trackShoutcast);
    					scTextView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (scHeadingView != null)
    					scHeadingView.setVisibility(View.GONE);
    				if (scLineView != null)
    					scLineView.setVisibility(View.GONE);
    				if (scTextView != null)
    					scTextView.setVisibility(View.GONE);
    			}
    	    	
    			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
    			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
    			TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
    			if (trackDescription != null && trackDescription.length() > 0) {
    				if (descriptionHeadingView != null)
    					descriptionHeadingView.setVisibility(View.VISIBLE);
    				if (descriptionLineView != null)
    					descriptionLineView.setVisibility(View.VISIBLE);
    				if (descriptionTextView != null) {
    					descriptionTextView.setText(trackDescription);
    					descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has been laid out,
						// restoring the saved offset from trackInfoScrollY.
						final ScrollView scrollView = (ScrollView)trackInfoView.
								findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable(){
					            @Override
					            public void run() {
					                scrollView.scrollTo(0, trackInfoScrollY);
					            }
					        });
						}

    				}
    			} else {
    				if (descriptionHeadingView != null)
    					descriptionHeadingView.setVisibility(View.GONE);
    				if (descriptionLineView != null)
    					descriptionLineView.setVisibility(View.GONE);
    				if (descriptionTextView != null)
    					descriptionTextView.setVisibility(View.GONE);
    			}
    		}
    	} else if (id == DIALOG_GETTING_TRACK_INFO) {
    		// No item to fetch means the request is dropped with a toast and the progress dialog
    		// is removed.
    		final AudioItem item = trackInfoItem;
    		if (item != null) {
    			if (item.source.isLive()) {
		    		// Only a url not recorded as bad is fetched; a recorded one shows the dialog
		    		// at once with empty stream info.
		    		if (isNewUrl(item.url))
		    		{
		    			trackInfoItem = item;
		    			MetadataFetchTask.DownloadListener listener =
		    					new MetadataFetchTask.DownloadListener() {
									@Override
									public void onMetadataFetched(ShoutcastInfo info) {
										// A null or empty result records the url, so reopening the
										// dialog for it skips the network fetch.
										if (info == null || info == ShoutcastInfo.empty())
											lastBadStreamUrl = item.url;
										showTrackInfo(item, info != null ? info : ShoutcastInfo.empty());
									}
									@Override
									public void onError(String html, int code) {
										// Codes -3 and -1: a page came back but held no info, so the url is recorded.
										if (code == -3 || code == -1)
											lastBadStreamUrl = item.url;
									}
								};
			    		MetadataFetchTask task =
			    				new MetadataFetchTask(listener);
			    		trackInfoTask = task;
		    			task.execute(new String[]{item.url});
		    		}
		    		else
		    			showTrackInfo(item, ShoutcastInfo.empty());
    			} else {
    				// Files use their tags; the listener closes the progress dialog and shows the
    				// tag fields, with artist, album and year blank when no details came back.
    				trackInfoItem = item;
    				TrackInfoListener listener =
    					new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackDetails d) {
								// The tags are shown as read; without them artist, album and year are blank.
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								trackTitle = item.title;
								trackArtist = d != null ? d.artist : "";
								trackAlbum = d != null ? d.album : "";
								trackYear = d != null ? d.year : "";
								trackShoutcast = "";
								trackDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFORMATION);
							}
						};
					// Bundled assets are read through an AssetFileDescriptor, other urls by
					// RemoteMetadataTask.
					if (item.isAsset()) {
						AssetTrackInfoTask task =
								new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try {
							// The asset path is relative to the playlist folder when one is set.
							// For example, folder "Audio338464/playlist_3" and url "a.mp3" give
							// "Audio338464/playlist_3/a.mp3".
							// A screen restored while its list still loads has no playlist yet.
							String folder = playlist != null ? playlist.folder : "Audio338464/playlist_3";
							String assetPath = folder != null && !"".equals(folder) ?
									folder + "/" + item.url : item.url;
				        	// openFd throws IOException for an asset that cannot be opened as a
				        	// descriptor; the catch then shows an error toast and the dialog with
				        	// the basic item info.
				        	task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
				    		trackInfoTask = null;
				    		trackInfoItem = null;
							if (handler != null)
							{
				    			handler.post(new Runnable() {
				    				public void run() {
				    		            Audio338464.this.removeDialog(Audio338464.DIALOG_GETTING_TRACK_INFO);
		
									    String errorText =
				    						getString(R.string.error_retrieving_track_information);
				    			        showToast(errorText);
				    			        showTrackInfo(item, ShoutcastInfo.empty());
				    				}
				    			});
							}
						}
					} else {
						RemoteMetadataTask task =
								new RemoteMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.url});
					}
    			}
    		}
    		else
    		{
    			if (handler != null)
    			{
	    			handler.post(new Runnable() {
	    				public void run() {
	    		            Audio338464.this.removeDialog(Audio338464.DIALOG_GETTING_TRACK_INFO); 
	    		            Toast.makeText(Audio338464.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    				}
	    			});
    			}
    		}
    	}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInActionBar)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				// Set item as SHOW_AS_ACTION_ALWAYS
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
		    if (progressPending) startRefreshSpinner();  // if the invalidate is done before the refresh item has inflated
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// Set choice for current shuffle mode.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
        	SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				int shuffleId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = submenu.findItem(shuffleId);
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
			}
		}
    	
    	// Set choice for current repeat mode.
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
        	SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				// Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatItem = submenu.findItem(repeatId);
				if (repeatItem != null)
					repeatItem.setChecked(true);
			}
		}

	    return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu items.
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to proceed, true to consume it
     *         here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
    	boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
            {
    			// The share text comes from the service's title and current url when the service
    			// has a track, whether or not it plays this list; otherwise from the playlist's
    			// current item; otherwise it names the app.
    			String nowPlayingText = "";
    			if (audioService != null && audioService.hasTrack()) {
    				String playerNowPlaying = audioService.getTrackTitle();
    				if (playerNowPlaying != null && playerNowPlaying.length() > 0 &&
    					!playerNowPlaying.equals(getString(R.string.no_track)))
    					nowPlayingText = getString(R.string.listening_to, playerNowPlaying);

    				AudioItem currentItem = audioService.getCurrentItem();
    				if (currentItem != null && currentItem.hasUri())
    				{
    					// A space separates the title part from the url; with no title the url
    					// stands alone.
    					if (nowPlayingText.length() > 0)
    						nowPlayingText += " ";
    					nowPlayingText += currentItem.url;
    				}
				}
    			else
    			if (playlist != null && playlist.getCurrentIndex() != -1) {
    				AudioItem currentItem = playlist.getCurrentItem();
    				nowPlayingText = buildNowPlayingText(currentItem);
    			}

				if (nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.listening_to,
						AppInfo.getAppName(Audio338464.this, appNameId));

	        	// Launch share activity
		        Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
	   			startActivity(intent);
    	
    			handled = true;
            	break;
            }
          case R.id.shuffle_mode_on:
        		// The shuffle entries leave handled false, so the base class also sees them
        		// through super.
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
          		break;
          case R.id.shuffle_mode_off:
        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        		break;
          case R.id.repeat_mode_off:
        		// The repeat entries act only when a playlist exists; otherwise they fall through
        		// to the base class.
        		if (playlist != null) {
        			Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
        			setRepeatMode(mode, null);
        			handled = true;
        		}
        		break;
          case R.id.repeat_mode_single:
        		if (playlist != null) {
        			Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
        			setRepeatMode(mode, null);
        			handled = true;
        		}
        		break;
          case R.id.repeat_mode_all:
        		if (playlist != null) {
        			Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
        			setRepeatMode(mode, null);
        			handled = true;
        		}
        		break;
          case R.id.refresh: 
        	// Refresh playlist
        		saveListPosition();
        		expandPlaylist();

				getAnalyticsEvent();
		    	getActivityTitleForAnalytics();

        		handled = true;
				break;        		

          case R.id.stop: 
        	// Stop the playing track.
        		if (audioService != null)
        		{
				    Intent intent = new Intent(audioService.getStopAction(), null,
				    		this, audioService.getClass());
					startService(intent);
        		}
				handled = true;
				break;

          case R.id.goto_current_track: 
        		// This entry only shows a toast.
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		handled = true;
				break;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }

	/**
	 * Groups 1 to 4 and 6 are the ones added in onCreateTrackContextMenu. The item id carries the
	 * list index there, and i is used as an index in every group.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // An item id of -1 carries no list index and goes straight to the base class.
	    if (item.getItemId() != -1)
	    {
			int groupId = item.getGroupId();
	            	
		    int i = item.getItemId();
	        switch (groupId) {
	        case 1: // ringtone menu
	        	// The else belongs to the inner if: with the menu enabled, lacking write-settings
	        	// access asks for it first, otherwise the storage permission step runs. With the
	        	// menu disabled nothing happens.
	        	if (ringtoneMenuEnabled)
		            if (!canWriteSettings())
		            {
		            	requestWriteSettingsPermission(REQUEST_SET_RINGTONE, i);
	            	}
	            else
	            {
	            	setRingtoneWithPermission(REQUEST_SET_RINGTONE, i);
	            }
	        	break;
			case 2: // notification sound menu
	        	if (notificationMenuEnabled)
		            if (!canWriteSettings())
		            {
		            	requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, i);
	            	}
	            else
	            {
	            	setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, i);
	            }
	        	break;
	        case 3: // alarm sound menu
	        	if (alarmMenuEnabled)
		            if (!canWriteSettings())
		            {
		            	requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, i);
	            	}
	            else
	            {
	            	setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, i);
	            }
	        	break;
	        case 4: // share track menu
	        	if (shareMenuEnabled)
	        	{
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0)
								nowPlayingText = getString(R.string.listening_to,
									AppInfo.getAppName(Audio338464.this, appNameId));

			        		// Launch share activity
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
							startActivity(intent);
						}
						else
							Toast.makeText(Audio338464.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(Audio338464.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
	        	}
	        	break;
	        case 6: // track information menu
	    		// The item is stored and the progress dialog shown; onPrepareDialog then starts
	    		// the fetch for it.
	    		if (playlist != null)
        		{
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem != null)
					{
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);    		
					}
				}
				break;
            default:
				switch (groupId) {
					// Each PendingIntent gets its own RequestCodes.next(), so an earlier one
					// for another track is not reused. The play intent carries the playlist id,
					// the manager prefix and a load intent, so the service can start the track
					// once the download completes.
					case 11: // Download the item, then play it
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(i);
							if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
								int playRequestCode = RequestCodes.next();
								Playlist playlist = this.playlist;
								String title = audioItem.title;
								
								Intent playIntent = new Intent("com.obvavik.samiyusuf.audio.action.PLAY", null,
										this, AudioService.class);
								playIntent.putExtra("com.obvavik.samiyusuf.extra.TRACK_INDEX", i);
								playIntent.putExtra("com.obvavik.samiyusuf.extra.PLAYER_TYPE", 0);
								if (playlist != null)
								{
									playIntent.putExtra("com.obvavik.samiyusuf.extra.PLAYLIST_ID",
											playlist.id);
								}
								playIntent.putExtra("com.obvavik.samiyusuf.extra.PLAYLIST_MANAGER_PREFIX",
										Audio338464_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
									playIntent.putExtra("com.obvavik.samiyusuf.extra.TITLE",
											title);
								Intent loadIntent =
										Audio338464_PlaylistManager.createLoadIntent(this,
										"Audio338464_playlist.json");
								// The load intent is wrapped as its own PendingIntent and travels
								// inside the play intent.
								PendingIntent loadPending = PendingIntent.getService(
									this, RequestCodes.next(), loadIntent, 0);
								playIntent.putExtra("com.obvavik.samiyusuf.extra.PLAYLIST_LOAD_INTENT",
									loadPending);

								PendingIntent playPending = PendingIntent.getService(
									this, playRequestCode, playIntent, 0);
								if (playPending != null) {
									// With the cache service bound, download is called directly
									// with the play PendingIntent; otherwise a DOWNLOAD intent
									// starts the service with AUTOPLAY true and the same
									// PendingIntent.
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.url, false, true, playPending);
									}
									else {
										Intent intent = new Intent("com.obvavik.samiyusuf.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra("com.obvavik.samiyusuf.extra.FROM_URI",
												audioItem.url);
										intent.putExtra("com.obvavik.samiyusuf.extra.AUTOPLAY", true);
										intent.putExtra("com.obvavik.samiyusuf.extra.AUTOPLAY_INTENT",
												playPending);
										startService(intent);
									}

									getAnalyticsEvent();
									getActivityTitleForAnalytics();
								} else
									Toast.makeText(Audio338464.this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
						break;
					case 12: // Download menu item
	    				// Downloads without playing: directly when the cache service is bound,
	    				// else through a DOWNLOAD intent with AUTOPLAY false.
	    				if (this.playlist != null)
				    	{
	    					AudioItem audioItem = playlist.getItem(i);
							if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
								Intent intent;
								if (audioCacheService == null) {
									intent = new Intent("com.obvavik.samiyusuf.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.obvavik.samiyusuf.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.obvavik.samiyusuf.extra.AUTOPLAY", false);
									startService(intent);
								} else
									audioCacheService.downloadDefault(audioItem.url);
							}
	    				}
						break;
					case 13: // Cancel menu item
	    				// Cancelling needs a bound cache service; without one this entry does
	    				// nothing.
	    				if (this.playlist != null && audioCacheService != null)
				    	{
	    					AudioItem audioItem = playlist.getItem(i);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.url);
							}
	    				}
						break;
					case 14: // Play audio menu item
					// Play and play-loaded share one path through playTrack.
					case 15: // Play loaded audio menu item
	    				playTrack(i);

						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						
						break;
					case 16: // Pause audio menu item
						if (audioService != null && playlist != null)
						{
							boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
							// Pause, stop and reset act only when the service holds this list and
							// isCurrentIndex(i) accepts the index.
							if (isSame && playlist.isCurrentIndex(i)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								String pauseAction = audioService.getPauseAction();
								Intent intent = new Intent(pauseAction, null,
								    		this, audioService.getClass());
								startService(intent);
							}
						}
						break;
					case 17: // Stop menu item
						if (audioService != null && playlist != null)
						{
							boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
							if (isSame && playlist.isCurrentIndex(i)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								String stopAction = audioService.getStopAction();
								Intent intent = new Intent(stopAction, null,
								    		this, audioService.getClass());
								startService(intent);
							}
						}
						break;
					case 18: // Stop and reset selected menu item
						if (audioService != null && playlist != null)
						{
							boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
							boolean changed = false;
							if (isSame && playlist.isCurrentIndex(i)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								// Resetting seeks to 0 and zeroes the item's saved position, which
								// is still zeroed when another list is playing, as long as the
								// cache service is bound.
								audioService.seekTo(0);

								if (audioCacheService != null)
		    						audioCacheService.setPlaybackPosition(playlist.getUrl(i), 0);
								changed = true;
							} else if (audioCacheService != null) {
	    						audioCacheService.setPlaybackPosition(playlist.getUrl(i), 0);
								changed = true;
							}
		    				
		        			if (changed) {
		        				RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        				if (adapter != null)
		        					adapter.notifyDataSetChanged();
		        			}
				        }
						break;
					case 19: // Delete menu item
	    				// Deleting goes through a DELETE intent when the cache service is not
	    				// bound, else straight to deleteCached.
	    				if (this.playlist != null)
				    	{
	    					AudioItem audioItem = playlist.getItem(i);
							if (audioItem != null) {
								if (audioCacheService == null) {
									Intent intent = new Intent("com.obvavik.samiyusuf.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.obvavik.samiyusuf.extra.FROM_URI", audioItem.url);
									startService(intent);
								} else
									audioCacheService.deleteCached(audioItem.url);
							}
	    				}
						break;
					default:
				        // Groups not listed above go to the base class; listed groups return true
				        // even when their preconditions fail.
				        return super.onContextItemSelected(item);
				}
	            break;
	        }
		    return true;
	    }

	    return super.onContextItemSelected(item);
	}

    @Override
    public void onItemClick(final int index)
    {
    	if (index < 0)
    		return;
		playTrack(index);

		getAnalyticsEvent();
    	getActivityTitleForAnalytics();
    }

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, adds the url when the item
	 * has one, and wraps the result in the listening_to string. For example title "A", album "B",
	 * year "2000" and url "u" give "A (B, 2000) u". An item without a title uses its url alone.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title,album,artist,year;
			// If there's a title, use it along with album, artist and year.
			title = item != null ? item.title : "";
			if (title != null && title.length() > 0) {
				album = item.album;
				artist = item.artist;
				year = item.year;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					nowPlayingText = title + " (";
					if (haveAlbum) {
						nowPlayingText += album;
						if (haveArtist)
							nowPlayingText += ", " + artist;
						if (haveYear)
							nowPlayingText += ", " + year;
					}
					else if (haveArtist) {
						nowPlayingText += artist;
						if (haveYear)
							nowPlayingText += ", " + year;
					}
					else if (haveYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				else
					nowPlayingText = title;

				if (item.hasUri()) {
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item.url;
				}
			}
			else {
				// If there's no title, use the URL instead.
				if (item.url != null && item.url.length() > 0)
					nowPlayingText = item.url;
				else 
					nowPlayingText = "";
			}
		} else
			nowPlayingText = "";
		String text = getString(R.string.listening_to, nowPlayingText);
		return text;
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			}
			// Ringtones won't work without a phone, so context menu items won't be
			// available if there's no phone.
	        if (ringtoneMenuEnabled && hasPhoneRadio())
	        	menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
	        if (notificationMenuEnabled)
	        	menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
	        if (alarmMenuEnabled)
	        	menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
	        if (shareMenuEnabled)
	        	menu.add(4, index, 0, R.string.audio_context_menu_share);
	        // The cache and playback groups are offered under the conditions their handlers test.
	        if (item != null && item.isCacheable() && !item.source.isLive()) {
	        	menu.add(11, index, 0, R.string.audio_context_menu_download_play);
	        	menu.add(12, index, 0, R.string.audio_context_menu_download);
	        }
	        if (item != null && audioCacheService != null)
	        	menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
	        menu.add(14, index, 0, R.string.audio_context_menu_play);
	        // Pause and stop are offered only for the row the service is playing from this list.
	        boolean current = serviceHoldsPlaylist() && playlist.isCurrentIndex(index);
	        if (current) {
	        	menu.add(16, index, 0, R.string.audio_context_menu_pause);
	        	menu.add(17, index, 0, R.string.audio_context_menu_stop);
	        }
	        // Rewind matches handler 18: it needs a service, and either the current row or a bound
	        // cache service whose saved position can be zeroed.
	        if (audioService != null && (current || audioCacheService != null))
	        	menu.add(18, index, 0, R.string.audio_context_menu_rewind);
	        if (item != null)
	        	menu.add(19, index, 0, R.string.audio_context_menu_delete_cached);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
		// A toolbarColor of -1 leaves the controls' background unchanged. A controlColor of -1
		// makes applyThemeColors fall back to the theme.
		if (toolbarColor != -1)
		{
			// The color is stored in the toolbarColor field before being painted onto the control
			// bar.
			this.toolbarColor = toolbarColor;
			LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicLayout != null)
		    	musicLayout.setBackgroundColor(this.toolbarColor);
		}
		applyThemeColors(controlColor);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.obvavik.samiyusuf.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.obvavik.samiyusuf.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			// Both binds share one guard, and onStop releases them together under the same flags.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.obvavik.samiyusuf.broadcast.STATE_CHANGED");
			filter.addAction("com.obvavik.samiyusuf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obvavik.samiyusuf.broadcast.POSITION_CHANGED");
			filter.addAction("com.obvavik.samiyusuf.broadcast.TRACK_CHANGED");
			filter.addAction("com.obvavik.samiyusuf.broadcast.ERROR");
			// An intent without categories still matches this filter; one carrying any other
			// category would not.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.obvavik.samiyusuf.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obvavik.samiyusuf.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.obvavik.samiyusuf.Audio338464.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obvavik.samiyusuf.Audio338464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obvavik.samiyusuf.Audio338464.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obvavik.samiyusuf.Audio338464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obvavik.samiyusuf.Audio338464.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio338464_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
        // A bind still waiting for its connection, or whose service was lost, is unbound as well.
        if (serviceBound || bindRequested)
        {
    		unbindService(playbackConnection);
    		// bindRequested stays true after onStart's bind, so the cache connection is unbound
    		// even if its callback never arrived.
    		if (cacheConnected || bindRequested) {
    			unbindService(cacheConnection);
    			cacheConnected = false;
    		}
    		serviceBound = false;
    		bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
	        localBroadcastManager.unregisterReceiver(
	        		audioServiceReceiver);
	        audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
			localBroadcastManager.unregisterReceiver(
	        		setRingtoneReceiver);
	        setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
			localBroadcastManager.unregisterReceiver(
	        		playlistManagerReceiver);
	        playlistManagerReceiver = null;
        }

        // Views are looked up again after the next start, since the setters re-find them when
        // these fields are null.
        titleView = null;
        seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio338464_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		                                   String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case REQUEST_SET_RINGTONE:
	        	if (grantResults.length > 0
	                	&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
	       			setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
		        break;
	        case REQUEST_SET_NOTIFICATION_SOUND:
	        	if (grantResults.length > 0
	                	&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
	       			setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
		        break;
	        case REQUEST_SET_ALARM_SOUND:
	        	if (grantResults.length > 0
	                	&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
	       			setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
		        break;
	            
            default:
		        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	    }

	    pendingRequestCode = -1;
	    pendingPosition = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
        	if (canWriteSettings())
        	{
        		if (pendingRequestCode != -1 && pendingPosition != -1)
        			setRingtoneWithPermission(pendingRequestCode, pendingPosition);
        	}
        	else
        	{
    		    pendingRequestCode = -1;
    		    pendingPosition = -1;
        	}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		// Clean up the download task.
		if (trackInfoTask != null) {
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
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    // Always call the superclass so it can restore the view hierarchy
	    super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		// The key must match the one onCreate reads, as written.
		savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

}
