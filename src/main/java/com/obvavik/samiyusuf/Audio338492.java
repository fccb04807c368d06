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

public class Audio338492 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Receives Shoutcast metadata for a live stream.
	private static class StreamInfoListener implements MetadataFetchTask.DownloadListener {
		/**
		 * The activity whose track-info fields and dialogs these callbacks update.
		 */
		final Audio338492 act;
		final AudioItem item;
		public StreamInfoListener(Audio338492 act, AudioItem item) {
			this.act = act;
			this.item = item;
		}
		/**
		 * A null result marks the stream as bad so the next request for it skips the fetch, and
		 * the empty info makes showTrackInfo show only the item's own title and description.
		 */
		public void onMetadataFetched(ShoutcastInfo metadata) {
			ShoutcastInfo info;
			if (metadata != null) {
				info = metadata;
			}
			else {
				// Remember the stream so it is not queried again
				act.lastBadStreamUrl = item.url;
				info = ShoutcastInfo.empty();
			}
			act.showTrackInfo(item, info);
		}
		/**
		 * A failed fetch removes the progress dialog. Codes -3 and -1 (a page without info) mark
		 * the stream as bad.
		 */
		public void onError(String html, int code) {
			if (code == -3 || code == -1) act.lastBadStreamUrl = item.url;
			// Clearing both fields keeps onSaveInstanceState from storing a fetch that is over, so
			// a recreated screen does not start it again.
			act.pendingInfoTask = null;
			act.trackInfoItem = null;
			act.removeDialog(DIALOG_GETTING_TRACK_INFO);
		}
	}

	// Receives the tags read from an asset or a remote file.
	private static class FileInfoListener implements TrackInfoListener {
		final Audio338492 act;
		final AudioItem item;
		public FileInfoListener(Audio338492 act, AudioItem item) {
			this.act = act;
			this.item = item;
		}
		/**
		 * Runs the same cleanup as a failed stream fetch, then fills the dialog fields from the
		 * tags and opens the info dialog directly.
		 */
		public void onTrackInfo(TrackDetails info) {
			act.pendingInfoTask = null;
			act.trackInfoItem = null;
			act.removeDialog(DIALOG_GETTING_TRACK_INFO);
			// A null result or an empty tag title falls back to the item's title; a null result
			// turns album, artist and year into empty strings so their rows are hidden.
			act.trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
			act.trackInfoAlbum = info != null ? info.album : "";
			act.trackInfoArtist = info != null ? info.artist : "";
			act.trackInfoYear = info != null ? info.year : "";
			// Files have no stream status, so that section of the dialog stays hidden.
			act.trackInfoShoutcast = "";
			act.trackInfoDescription = item.description;
			// A new dialog starts at the top; only a restored one reuses a saved scroll offset.
			act.trackInfoScrollY = 0;
			// Set before showDialog because onPrepareDialog skips filling the views while this
			// flag is false.
			act.showingTrackInfo = true;
			act.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Posted when opening an asset fails, so the info dialog still opens with the item's own title
	 * and description.
	 */
	private static class AssetLoadFailure implements Runnable {
		final Audio338492 act;
		private final AudioItem item;
		public AssetLoadFailure(Audio338492 act, AudioItem item) {
			this.act = act;
			this.item = item;
		}
		public void run() {
			act.showTrackInfo(item, ShoutcastInfo.empty());
		}
	}

	/**
	 * Posted when the progress dialog is prepared without a track to look up. It dismisses the
	 * dialog and says that no track info could be had.
	 */
	private static class NoItemRunnable implements Runnable {
		final Audio338492 act;
		public NoItemRunnable(Audio338492 act) {
			this.act = act;
		}
		public void run() {
			act.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(act, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the material theme is enabled.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Ids of the two managed dialogs, built in onCreateDialog and filled in onPrepareDialog each
	 * time they are shown.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Swatch color from onToolbarSwatchReady, applied as the background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle; saved across recreation and compared with the no_track
	 * string to tell whether a real title is showing.
	 */
	private String statusText;

	// Service interaction
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between onServiceConnected of the cache connection and its disconnect or onStop.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated body of the track-info dialog; onPrepareDialog and onSaveInstanceState look up its
	 * child views.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll of the track-info dialog, saved on recreation and reapplied after the dialog
	 * is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Text of the track-info dialog, held in fields so onSaveInstanceState can store it and
	 * onPrepareDialog can refill a dialog rebuilt after recreation; a null or empty field hides
	 * its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null only while the progress dialog's fetch is
	 * pending, and saved so a recreated screen restarts the fetch.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch, kept so cancelling the progress dialog or destroying the screen can
	 * cancel it.
	 */
	TrackInfoTask pendingInfoTask;
	/**
	 * Last live stream whose metadata fetch failed; a later info request for the same URL goes
	 * straight to showTrackInfo without fetching.
	 */
	volatile String lastBadStreamUrl;

	/**
	 * True when the track arrays need expansion by the playlist manager; such a list is loaded,
	 * saved and refreshed through that service instead of being built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next adapter update or service connection starts track 0 if the service is
	 * idle; onCreate clears it.
	 */
	private boolean needsPlaylistReload;
	private boolean retainedForConfig;

	protected RecyclerView playlistView;
	protected LinearLayoutManager playlistLayoutManager;

	/**
	 * Refresh menu item, or null before the menu exists or when the list is not expandable;
	 * progressPending remembers a spinner requested before the item existed.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be open; saved so a recreated screen reopens
	 * it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AdLoader adLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 until onCreate looks it up; used for the app name in share text.
	 */
	int appNameId = -1;
	/**
	 * Sound request waiting for a permission answer: the code (1 ringtone, 2 notification, 3
	 * alarm) and the track position, -1 meaning none. They outlive the settings screen and the
	 * permission dialog and are reset once either is declined or answered.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused so a quick run of messages replaces the text of one toast instead of queueing
	 * several.
	 */
	private Toast toast = null;
	/**
	 * Tints for the music controls, replaced by applyColors once the theme or the toolbar accent
	 * is known.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	/**
	 * serviceBound turns true in onServiceConnected; bindRequested keeps onStart and playTrackAt
	 * from binding again while a connection is pending. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Visibility the blink timer sets next on the current-time view.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent, or -1; played once by whichever of updateAdapter or
	 * the service connection first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connection the screen and the service settle on one playlist object: a matching non-empty
	 * queue in the service replaces the local list, and an empty service takes the local list, in
	 * both cases without starting playback.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			ServiceBinder binder = (ServiceBinder) obj;
			// The binder hands over the service through serviceReference; code below tests
			// audioService for null before using it.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A service paused on this playlist restarts the blinking time display.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkerRunner != null) {
					blinkerRunner.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist queue = audioService.getPlaylist();
				if (queue != null && queue.size() != 0) {
					// Adopting the service's instance keeps the shown current index and state in
					// step with the player, and the adapter gets the same object.
					if (playlist.isSamePlaylist(queue)) {
						playlist = queue;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) adapter.setPlaylist(queue);
					}
				}
				else {
					// An empty service takes this list with autoplay off, so nothing plays yet.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// The launch index takes priority over a pending reload; both are cleared once
				// used.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					needsPlaylistReload = false;
				}
				else if (needsPlaylistReload) {
					playTrackAt(0);
					needsPlaylistReload = false;
				}
			}
			// Indicators are redrawn now that the service's modes can be consulted as a fallback.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// The cache file names are set before the sync task starts, as the task reads cache
			// entries for every track.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio338492_cache.dat");
			// The task reaches playlist and services through owner, and onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio338492.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			adLoader = null;
		}
	};

	// Toggles the current time display on and off
	private BlinkTimer blinkerRunner = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips visibility; stopBlinking forces the view visible again so it never
			// stays hidden after blinking ends.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays; the chain ends when isPlaying turns false,
	 * and it also ends after onStop because seekBar is then null.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) return;
			int pos = audioService.getPosition();
			// A position of -1 means the service has none, and the time then reads 0:00.
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			}
			else {
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
	};

	/**
	 * Builds share text: the title with whichever of album, artist and year exist in parentheses,
	 * then the URL when the item has a URI; without a title only a non-empty URL is used. For
	 * example title T, no album, artist A and year Y give T (A, Y), which is then put into the
	 * listening_to string.
	 */
	private String describeTrack(AudioItem track) {
		String description = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					description = title + " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					}
					else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					}
					else if (hasYear) {
						description += year;
					}
					description += ")";
				}
				else {
					description = title;
				}
				// The URL follows the title part, separated by one space.
				if (track.hasUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += track.url;
				}
			}
			else {
				// No title: only a non-empty URL is used, otherwise the description stays empty.
				String url = track.url;
				if (url != null && url.length() > 0) {
					description = track.url;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Second step of the sound chain, reached once system settings may be written: it makes sure
	 * external storage may be written and then calls setAsRingtone. Codes 1, 2 and 3 select
	 * ringtone, notification and alarm, the same codes as the context-menu groups and
	 * onRequestPermissionsResult.
	 */
	private void requestRingtonePermission(int requestCode, int position) {
		// Stored first so the rationale dialog and onRequestPermissionsResult know which item and
		// type the answer is for.
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When the user has declined before, a rationale dialog comes first and only OK asks
			// the system again; cancel or back clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showChoiceDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int result) {
							switch (result) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio338492.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									return;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingPosition = -1;
									return;
								default:
									pendingRequestCode = -1;
									pendingPosition = -1;
									return;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingPosition = -1;
						}
					});
				return;
			}
			// The answer arrives in onRequestPermissionsResult under the same request code.
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				requestCode);
			return;
		}
		// Permission already held: the sound is set now and the pending request is cleared.
		switch (requestCode) {
			case 1:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Asks the playlist manager service to load the playlist file; callers pass 0 or 86400000 (one
	 * day in milliseconds) as the age limit. The answer is handled by PlaylistManagerReceiver as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent svc = new Intent("com.obvavik.samiyusuf.Audio338492.PlaylistManager.action.LOAD", null, this,
				Audio338492_PlaylistManager.class);
		svc.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME", "Audio338492_playlist.json");
		svc.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(svc);
	}

	/**
	 * Ends a track-info request: the dialog changes are posted to the handler, created on the main
	 * thread, so a fetch listener can call this too. The progress dialog is removed and the fields
	 * are filled from the item and the stream status.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Compared by reference with empty(): only real status fills the title suffix
					// and the status section.
					if (info != null && info != ShoutcastInfo.empty()) {
						String br = System.getProperty("line.separator");
						// With a stream name the title reads item title, a blank line, then the
						// stream name; otherwise just the item title.
						trackInfoTitle = info.getName().length() > 0 ? item.title + br + br + info.getName() : item.title;
						// A non-zero status reads as online; listener counts, peak, maximum and
						// bitrate follow, one per line.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + br
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + br
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Streams have no tags here, so the artist, album and year rows are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNotLastBadStream(item.url);
				}
			});
		}
	}

	/**
	 * SHUFFLE gets the active tint; SEQUENTIAL and any other mode get the plain shuffle icon with
	 * the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			int rgb;
			switch (shuffle) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					rgb = inactiveTint;
					break;
				case SHUFFLE:
					rgb = activeTint;
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleView.setColorFilter(rgb, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, reshuffling for SHUFFLE, then
	 * stores it under PLAYLIST_MODE, where getShuffleMode looks first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service list is shuffled on its own only when isSameAs reports it differs from
			// the local list, so the same list is not shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameAs(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain icon with the inactive tint; ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both with the active tint; any other mode is drawn like OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			int rgb;
			switch (repeat) {
				case OFF:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					rgb = inactiveTint;
					break;
				case ONE_TRACK:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					rgb = activeTint;
					break;
				case ALL_TRACKS:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					rgb = activeTint;
					break;
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorView.setColorFilter(rgb, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and the local list, redraws the icon and stores it under
	 * REPEAT_MODE; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE; back or a touch outside goes to cancelListener instead.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Shows pause while the service plays this screen's playlist and play otherwise, so state true
	 * for another playlist still shows play. The buttons are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean state) {
		boolean playing = state && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without the cache service or a file name; otherwise checks for the file at the path
	 * the cache service gives for that name.
	 */
	private boolean cachedFileExists(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getFilePath(filename)).exists();
	}

	/**
	 * False for a null URL and for the URL whose last metadata fetch failed.
	 */
	private boolean isNotLastBadStream(String url) {
		return url != null && !url.equals(lastBadStreamUrl);
	}

	/**
	 * First step of the sound chain when settings cannot be written: OK opens the system
	 * write-settings screen under request code 50, and onActivityResult continues with
	 * requestRingtonePermission once the access is granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		showChoiceDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int result) {
					switch (result) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the settings page for this app only.
							intent.setData(Uri.parse("package:com.obvavik.samiyusuf"));
							startActivityForResult(intent, 50);
							return;
						default:
							pendingRequestCode = -1;
							pendingPosition = -1;
							return;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
			});
	}

	// Hands the loaded playlist to the service, keeping the service's current track.
	private void syncServicePlaylist(Playlist target) {
		if (audioService != null && target != null) {
			Playlist source = audioService.getPlaylist();
			if (source != null) {
				Playlist.prepare();
				// A service list that does not match the local one but is the same playlist passes
				// its current track to the new list.
				if (!source.matches(playlist)) {
					if (!source.isSamePlaylist(target)) {
						// A service holding a different playlist is left untouched.
						return;
					}
					// The service's own index is kept if it still points at its current item;
					// otherwise the item is searched in the new list, first as an item and then by
					// URL. For example a current item with URL u at index 4 in the old list and
					// index 2 in the new one makes index 2 current.
					int currentIndex = source.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSame(source.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = target.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = target.indexOf(currentItem.url);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (target.isValidIndex(currentIndex)) {
						target.setCurrentIndex(currentIndex);
					}
				}
				// Whenever the service had a list, the new list takes over its playback state.
				target.playbackState = audioService.getPlaybackState();
			}
			// Reached unless the service holds a different playlist; the start index is reset with
			// it.
			audioService.setPlaylist(target);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * An accent of -1 means none: the active tint then becomes the contrast color of the toolbar
	 * theme when one is set, and otherwise the given accent is used. The inactive tint is derived
	 * from the active one through the same theme, and both are applied to the buttons, indicators
	 * and time labels of the music bar.
	 */
	private void applyColors(int accent) {
		if (accent == -1) {
			int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeTint = ThemeUtils.contrastOf(ThemeUtils.themeWrapper(this, toolbarTheme));
			}
		}
		else {
			activeTint = accent;
		}
		// Starting equal means a theme without toolbar_theme leaves both tints the same.
		inactiveTint = activeTint;

		int controlsTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
		if (controlsTheme != 0) {
			inactiveTint = ThemeUtils.tintFor(ThemeUtils.themeWrapper(this, controlsTheme), activeTint);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeTint);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeTint);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeTint);
		}
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the position is valid, the item
	 * is not live and, for ringtones only, the device has telephony; each failure shows a toast
	 * naming the cause. The work is done by SetRingtoneService, which is given the item, its
	 * folder and the type.
	 */
	private void setAsRingtone(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this
						, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type))
						, Toast.LENGTH_LONG
			).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this
						, R.string.error_no_playlist
						, Toast.LENGTH_LONG
			).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (item == null) {
			Toast.makeText(this
						, R.string.error_could_not_get_selected_item
						, Toast.LENGTH_LONG
			).show();
			return;
		}
		if (item.source.isLive()) {
			Toast.makeText(this
						, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type))
						, Toast.LENGTH_LONG
			).show();
			return;
		}
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this
						, R.string.unable_to_set_ringtone_on_wifi
						, Toast.LENGTH_LONG
			).show();
			return;
		}
		Intent svc = new Intent(this, SetRingtoneService.class);
		svc.putExtra("com.obvavik.samiyusuf.SetRingtoneService.AUDIO_ITEM", item);
		svc.putExtra("com.obvavik.samiyusuf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		svc.putExtra("com.obvavik.samiyusuf.SetRingtoneService.RINGTONE_TYPE", type);
		startService(svc);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Marks position as current, hands the list to the service and sends its play action with the
	 * index. If the service is not bound yet it is bound now and the connection refreshes the
	 * controls; otherwise they refresh at once. Without an adapter item or a service nothing is
	 * sent.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem track = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			svc.putExtra("com.obvavik.samiyusuf.extra.TRACK_INDEX", position);
			startService(svc);
			// Clearing the cached view makes refreshPlaybackUi rewrite the title from the service.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(svc, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Always returns audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types used here are accepted; any other throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * The text is recorded in statusText even when the view is missing, so it is still saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void expandPlaylist() {
		// This will expand and then save the playlist
		Intent svc = new Intent("com.obvavik.samiyusuf.Audio338492.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio338492_PlaylistManager.class);

		// A fresh playlist with the current modes becomes the manager's current playlist before
		// the service starts; the extras name the resource arrays to expand and ask for a save
		// afterwards.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio338492/playlist_0";
		expander.buildMode = Playlist.BuildMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio338492_PlaylistManager.setCurrentPlaylist(expander.build());

		svc.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio338492_track_files);
		svc.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio338492_track_titles);
		svc.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio338492_track_descriptions);
		svc.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio338492_track_types);
		svc.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME", "Audio338492_playlist.json");
		svc.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(svc);
		// The spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
		showRefreshProgress();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. The launch index or a
	 * pending reload then starts playback, but only when the service is idle or is paused on a
	 * different playlist.
	 */
	private void updateAdapter() {
		// Nothing to show before onCreate has set up the list view.
		if (playlistView == null) return;

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio338492));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		// Scrolls back to the first fully visible row saved by saveListPosition.
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
					playTrackAt(autoPlayTrack);
				}
				// Cleared even when nothing was started, so the launch index never fires on a
				// later update.
				autoPlayTrack = -1;
			}
			else {
				if (!needsPlaylistReload) return;
				boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
					playTrackAt(0);
				}
			}
			needsPlaylistReload = false;
		}
	}

	/**
	 * Shared by name across screens that use it, unlike getPreferences in the list-position
	 * methods, which is private to this activity class.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.obvavik.samiyusuf.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored preference wins; playlist, service and OFF are fallbacks used only when it is
	 * null, which happens only without a preferences object.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * A missing key reads as OFF; a stored string that is not a RepeatMode name makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * A missing key reads as SEQUENTIAL; an unknown stored name makes valueOf throw as well.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getAppPreferences();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Index 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (playlistLayoutManager != null) {
				playlistLayoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * -1 means no row is fully visible and is stored as 0. With a playlist its playback state and
	 * current index are stored too.
	 */
	private void saveListPosition() {
		if (playlistLayoutManager != null) {
			int pos = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) pos = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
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
	 * True only with a bound service whose list is the same playlist as this screen's; several
	 * controls send commands to the service only in that case.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M writing system settings needs no runtime grant, so this is true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Without the menu item, only the flag is set and onCreateOptionsMenu shows the spinner once
	 * the item exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * The flag is cleared in both cases so a later menu creation shows no spinner.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}

	/**
	 * The seek bar is looked up again each time because onStop drops it. With the service on this
	 * playlist it shows position and duration and enables seeking. Otherwise the controls reset to
	 * 0:00, no_track and a steady time.
	 */
	private void refreshPlaybackUi() {
		if ((seekBar = (SeekBar) findViewById(R.id.seekbar)) == null) {
			return;
		}
		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service only when nothing real is shown: no cached
				// view, no text, or the no_track text.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getTrackTitle());
				}

				int pos = audioService.getPosition();
				String posText;
				if (pos != -1) {
					seekBar.setProgress(pos);
					posText = TimeFormatter.format(pos);
				} else {
					seekBar.setProgress(0);
					posText = "0:00";
				}
				setCurrentTimeText(posText);
				int total = audioService.getDuration();
				setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

				// Starts the once-a-second position updates.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Only user drags seek, and only while the service plays this playlist; the time label
			// follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}
		// No service or another playlist: the controls are reset and the rows redrawn.
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopBlinking();
		RecyclerView.Adapter adapter = playlistView.getAdapter();
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	/**
	 * Makes the current list the manager's current playlist, then asks the manager service to
	 * write it to the playlist file.
	 */
	private void savePlaylist() {
		Intent svc = new Intent("com.obvavik.samiyusuf.Audio338492.PlaylistManager.action.SAVE", null, this,
				Audio338492_PlaylistManager.class);
		svc.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME", "Audio338492_playlist.json");
		Audio338492_PlaylistManager.setCurrentPlaylist(playlist);
		startService(svc);
	}

	/**
	 * Does nothing before the time view has been looked up, which also leaves the timer running.
	 */
	private void stopBlinking() {
		if (blinkerRunner != null && currentTimeView != null) {
			blinkerRunner.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored; any other is played through playTrackAt.
		if (position < 0) return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The item id carries the track position and the group id the action that
	 * onContextItemSelected switches on: 6 info, 1 to 3 the sound types, 4 share, 11 and 12
	 * download with or without playing, 13 cancel download, 14 play, 16 and 17 pause and stop, 18
	 * rewind, 19 delete cached file.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only with telephony, matching the check in setAsRingtone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// The cache and playback groups are offered under the conditions their handlers test.
			if (item != null && item.isCacheable() && !item.source.isLive()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
			if (item != null && cacheService != null) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			}
			menu.add(14, position, 0, R.string.audio_context_menu_play);
			// Pause and stop appear only for the track the service is on in this playlist.
			boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
			if (current) {
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			// Rewind needs the service and either the current track, which it seeks, or the cache
			// service, which resets a stored position.
			if (audioService != null && (current || cacheService != null)) {
				menu.add(18, position, 0, R.string.audio_context_menu_rewind);
			}
			if (item != null) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio338492_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isThemeEnabled(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 returns from the settings screen: with access granted the remembered request goes on
	 * to the storage step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50: returning from the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					requestRingtonePermission(pendingRequestCode, pendingPosition);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the service the local list and its current index, or 0 without a list. Prev and
	 * next go to the service when it plays this playlist; otherwise they only move the local
	 * current index and redraw rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
	 * and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					svc.putExtra("com.obvavik.samiyusuf.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					svc.putExtra("com.obvavik.samiyusuf.extra.PLAYER_TYPE", 0);
					startService(svc);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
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
	 * Reverses onCreateTrackContextMenu: the item id is the track position and the group id the
	 * action; an id of -1 goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		// 6: track info
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					trackInfoItem = track;
					// onPrepareDialog of the progress dialog reads trackInfoItem and starts the
					// matching fetch.
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1: // ringtone
				if (!ringtoneEnabled) {
					break;
				}
				// Settings access is checked before storage: without it the chain begins at the
				// settings screen and resumes in onActivityResult.
				if (canWriteSettings()) {
					requestRingtonePermission(1, position);
				}
				else {
					requestWriteSettingsPermission(1, position);
				}
				break;

			case 2: // notification sound
				if (!notificationEnabled)
					break;
				if (canWriteSettings()) {
					requestRingtonePermission(2, position);
				}
				else {
					requestWriteSettingsPermission(2, position);
				}
				break;

			case 3: // alarm sound
				if (!alarmEnabled)
					break;
				if (canWriteSettings()) {
					requestRingtonePermission(3, position);
				}
				else {
					requestWriteSettingsPermission(3, position);
				}
				break;

			case 4: { // share
				if (!shareEnabled) {
					break;
				}
				Intent intent = null;
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						String description = describeTrack(track);
						if (description.length() == 0) {
							description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, description);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
				break;
			}

			case 11: // download and play
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isCacheable() && !track.source.isLive()) {
						// Each PendingIntent gets its own request code from RequestCodes.
						int requestCode = RequestCodes.next();
						String title = track.title;
						// The play intent for this track is wrapped in a PendingIntent and given
						// to the cache service with the download, together with a PendingIntent
						// that reloads the playlist file.
						Intent svc = new Intent("com.obvavik.samiyusuf.audio.action.PLAY", null, this, AudioService.class);
						svc.putExtra("com.obvavik.samiyusuf.extra.TRACK_INDEX", position);
						svc.putExtra("com.obvavik.samiyusuf.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							svc.putExtra("com.obvavik.samiyusuf.extra.PLAYLIST_ID", playlist.id);
						}
						svc.putExtra("com.obvavik.samiyusuf.extra.PLAYLIST_MANAGER_PREFIX", Audio338492_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							svc.putExtra("com.obvavik.samiyusuf.extra.TITLE", title);
						}

						Intent reloadIntent = Audio338492_PlaylistManager.createLoadIntent(this, "Audio338492_playlist.json");
						svc.putExtra("com.obvavik.samiyusuf.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));

						PendingIntent resultPendingIntent = PendingIntent.getService(this, requestCode, svc, 0);

						if (resultPendingIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent to AudioCacheService.
							if (cacheService != null) {
								cacheService.download(track.url, false, true, resultPendingIntent);
							}
							else {
								Intent download = new Intent("com.obvavik.samiyusuf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.obvavik.samiyusuf.extra.FROM_URI", track.url);
								download.putExtra("com.obvavik.samiyusuf.extra.AUTOPLAY", true);
								download.putExtra("com.obvavik.samiyusuf.extra.AUTOPLAY_INTENT", resultPendingIntent);
								startService(download);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12: // download
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isCacheable() && !track.source.isLive()) {
						if (cacheService != null) {
							cacheService.downloadDefault(track.url);
						}
						else {
							Intent svc = new Intent("com.obvavik.samiyusuf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							svc.putExtra("com.obvavik.samiyusuf.extra.FROM_URI", track.url);
							svc.putExtra("com.obvavik.samiyusuf.extra.AUTOPLAY", false);
							startService(svc);
						}
					}
				}
				break;

			case 13: // cancel download
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						cacheService.cancelDownload(track.url);
					}
				}
				break;

			case 14:
			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: // pause
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17: // stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// On the current track the service seeks to 0 and the cached position is reset; for
			// any other track only the cached position is reset, which needs the cache service.
			// Rows are redrawn only if something changed.
			case 18: // reset position
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getUrl(position), 0);
						}
						refresh = true;
					}
					else if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getUrl(position), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19: // delete cached file
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteCached(track.url);
						}
						else {
							Intent svc = new Intent("com.obvavik.samiyusuf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							svc.putExtra("com.obvavik.samiyusuf.extra.FROM_URI", track.url);
							startService(svc);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Restores the track-info state first. restoringTrackInfo is true when the info dialog was showing or
	 * a fetch was pending, and it forces a fresh playlist load with max age 0. When the playlist
	 * manager is already loading or expanding, no new request is sent and the result arrives by
	 * broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio338492_activity_title);

		setupMusicControls();

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getNameId(this);
		}
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			// The keys match those written in onSaveInstanceState.
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The launch track is played once; a recreated screen does not start it again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsPlaylistReload = false;
		if (!Audio338492_PlaylistManager.isLoadingOrExpanding(this)) {
			// Checks the type and file arrays; only expandable tracks go through the manager
			// service.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio338492_track_types, R.array.Audio338492_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// don't use the cached version if showing track info
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				// Non-expandable tracks are built straight from the resource arrays with the
				// stored modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio338492/playlist_0";
				Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Audio338492_track_files,
						R.array.Audio338492_track_titles, R.array.Audio338492_track_descriptions,
						R.array.Audio338492_track_types);
				withTracks.buildMode = Playlist.BuildMode.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.playlistId = getClass().getName();
				playlist = withTracks.build();
				updateAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio338492_track_types, R.array.Audio338492_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio338492_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// No accent is known yet; onToolbarSwatchReady applies the real one later.
		applyColors(-1);
	}

	/**
	 * Inflates the controls into the stub; NO_ID lets the inflated root keep the id from its own
	 * layout. Each button then sends clicks to onClick, which tells them apart by view id.
	 */
	private void setupMusicControls() {
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.stop);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
	}

	/**
	 * Called once per id by the managed-dialog mechanism; removeDialog discards the dialog so the
	 * next showDialog builds it again, and onPrepareDialog runs before each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

		case DIALOG_TRACK_INFO:
			// Kept in a field because onPrepareDialog and onSaveInstanceState read its children.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					// Closing by OK or back clears the flag so the dialog is not reopened after
					// recreation.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog cancels a running fetch and forgets its item.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					if (pendingInfoTask != null) {
						pendingInfoTask.cancel(true);
						pendingInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	/**
	 * The share item is shown as an action when enabled; the refresh item stays only for
	 * expandable lists, and a spinner requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running fetch so its listener no longer reaches into this finished screen.
	 */
	@Override
	public void onDestroy() {
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		// The blink loop holds this screen, so it ends with it.
		if (blinkerRunner != null) {
			blinkerRunner.stop();
		}
		super.onDestroy();
	}

	/**
	 * Shuffle items leave handled false and also reach the base class; repeat items count as
	 * handled only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.refresh) {
			// The scroll position is saved first because installing the expanded list scrolls back
			// to it.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
		}
		else if (id == R.id.share) {
			// Share text prefers the service's title and URL, then the local current track, then
			// the app name.
			String description = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTrackTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, title);
				}
				AudioItem track = audioService.getCurrentItem();
				if (track != null && track.hasUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += track.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				description = describeTrack(playlist.getCurrentItem());
			}
			if (description.length() == 0) {
				description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(intent);
			handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playback state each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainedForConfig = false;
	}

	/**
	 * Runs before each showing of a managed dialog. For track info it fills each row from the
	 * fields and hides rows with empty text; for the progress dialog it starts the fetch that fits
	 * the item: stream metadata for live items, tags of a packaged asset, or remote tags for other
	 * URLs.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Not filled unless a show was requested or restored.
			if (!showingTrackInfo || trackInfoView == null) break;

			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (title != null) {
				title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View artistBanner = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistField = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistBanner != null) artistBanner.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistField != null) {
					artistField.setText(trackInfoArtist);
					artistField.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistBanner != null) artistBanner.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistField != null) artistField.setVisibility(View.GONE);
			}

			View albumBanner = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumField = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumBanner != null) albumBanner.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumField != null) {
					albumField.setText(trackInfoAlbum);
					albumField.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumBanner != null) albumBanner.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumField != null) albumField.setVisibility(View.GONE);
			}

			View yearBanner = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearField = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearBanner != null) yearBanner.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearField != null) {
					yearField.setText(trackInfoYear);
					yearField.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearBanner != null) yearBanner.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearField != null) yearField.setVisibility(View.GONE);
			}

			View shoutcastBanner = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastField = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastBanner != null) shoutcastBanner.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastField != null) {
					shoutcastField.setText(trackInfoShoutcast);
					shoutcastField.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastBanner != null) shoutcastBanner.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastField != null) shoutcastField.setVisibility(View.GONE);
			}

			View descriptionBanner = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionField = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionBanner != null) descriptionBanner.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionField != null) {
					descriptionField.setText(trackInfoDescription);
					descriptionField.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll happens after layout, when the content has a
						// height.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (descriptionBanner != null) descriptionBanner.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionField != null) descriptionField.setVisibility(View.GONE);
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			AudioItem item = trackInfoItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new NoItemRunnable(this));
				}
				break;
			}

			if (item.source.isLive()) {
				// A URL that failed last time skips the network and shows the item's own details.
				if (isNotLastBadStream(item.url)) {
					trackInfoItem = item;
					MetadataFetchTask task = new MetadataFetchTask(new StreamInfoListener(this, item));
					pendingInfoTask = task;
					task.execute(item.url);
				}
				else {
					showTrackInfo(item, ShoutcastInfo.empty());
				}
			}
			else {
				trackInfoItem = item;
				FileInfoListener listener = new FileInfoListener(this, item);
				if (item.isAsset()) {
					AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
					pendingInfoTask = task;
					try {
						String filename = item.url;
						// A screen restored while its list still loads has no playlist yet.
						String folder = playlist != null ? playlist.folder : "Audio338492/playlist_0";
						if (folder != null && !"".equals(folder)) {
							// Asset names are relative to the folder: folder f and file t open as
							// f/t.
							filename = folder + "/" + filename;
						}
						AssetFileDescriptor afd = getAssets().openFd(filename);
						task.execute(afd);
					}
					catch (IOException e) {
						e.printStackTrace();
						pendingInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new AssetLoadFailure(this, item));
						}
					}
				}
				else {
					RemoteMetadataTask task = new RemoteMetadataTask(listener);
					pendingInfoTask = task;
					task.execute(item.url);
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Checks the submenu entries that match the current modes; any repeat mode other than
	 * ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			SubMenu sm = mi.getSubMenu();
			if (sm != null) {
				int cbId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checked = sm.findItem(cbId);
				if (checked != null) {
					checked.setChecked(true);
				}
			}
		}

		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			SubMenu sm = mi.getSubMenu();
			if (sm != null) {
				int cbId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						cbId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						cbId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checked = sm.findItem(cbId);
				if (checked != null) {
					checked.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Permission results for setting ringtones, notification and alarm sounds.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a first result equal to PERMISSION_GRANTED sets the sound; an empty result array
		// does nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every code, so a later grant cannot reuse an old position.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Back from stopped with an expandable list: an EXPANDED status restarts expansion and a SAVED
	 * one reloads the file with the one-day limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio338492_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * trackInfoItem is saved only while a fetch is pending; onCreate treats its presence as a
	 * fetch to restart.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (trackInfoItem != null) bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		bundle.putString("LastBad7Html", lastBadStreamUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// always record these even if they're null
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);

		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound once per start; the flag blocks a second bind while the first
		// connection is pending.
		if (!serviceBound && !bindRequested) {
			// Bind the service
			bindRequested = true;
			Intent svc = new Intent("com.obvavik.samiyusuf.audio.action.START", null, this, AudioService.class);
			svc.putExtra("com.obvavik.samiyusuf.extra.PLAYER_TYPE", 0);
			bindService(svc, playbackConnection, Context.BIND_AUTO_CREATE);
			// The cache bind shares the flag, so onStop unbinds the cache connection whenever a
			// bind was requested.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created and registered only when onStop has removed them.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.samiyusuf.broadcast.STATE_CHANGED");
			filter.addAction("com.obvavik.samiyusuf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obvavik.samiyusuf.broadcast.POSITION_CHANGED");
			filter.addAction("com.obvavik.samiyusuf.broadcast.TRACK_CHANGED");
			filter.addAction("com.obvavik.samiyusuf.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.samiyusuf.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obvavik.samiyusuf.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.samiyusuf.Audio338492.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obvavik.samiyusuf.Audio338492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obvavik.samiyusuf.Audio338492.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obvavik.samiyusuf.Audio338492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obvavik.samiyusuf.Audio338492.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Shows reset controls until the service connects, and the connection calls this again.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio338492_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still waiting for its connection, or whose service was lost, is unbound as well.
		// Both flags are cleared so onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
		}
		if (cacheBound || bindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		bindRequested = false;

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again, and progressRunnable
		// stops when it finds seekBar null.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int accent) {
		// A swatch of -1 leaves the bar color as it is; the accent is applied either way.
		if (swatch != -1) {
			toolbarColor = swatch;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}
		applyColors(accent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obvavik.samiyusuf.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.obvavik.samiyusuf.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED install the manager's list with the current modes, sync it into the
	 * service and redraw adapter and indicators; LOADED also saves the list, refreshes the
	 * controls and restarts blinking when paused, and EXPANDED ends the spinner. NOT_LOADED falls
	 * back to expanding from the resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.obvavik.samiyusuf.Audio338492.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: the service counts as playing this list
				// when it has no list or the same playlist.
				boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio338492_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					// The service is then pointed at the new list object.
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkerRunner != null) {
							blinkerRunner.start();
						}
					}
				}
			}
			else if ("com.obvavik.samiyusuf.Audio338492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.obvavik.samiyusuf.Audio338492.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same test as for a load, made before the list is replaced.
				boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio338492_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
			}
			else if ("com.obvavik.samiyusuf.Audio338492.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.obvavik.samiyusuf.Audio338492.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error is acted on, by removing the spinner; a status that is
				// not a PlaylistStatus name makes valueOf throw.
				String status = intent.getStringExtra("com.obvavik.samiyusuf.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored while the service is unbound or plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			// Preparing shows the new title and resets the time, Stopped clears a real title,
			// Playing refreshes all controls and Paused starts blinking; rows are redrawn after
			// any state.
			if ("com.obvavik.samiyusuf.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.obvavik.samiyusuf.extra.STATE");
				intent.getIntExtra("com.obvavik.samiyusuf.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateString)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkerRunner != null) {
						blinkerRunner.start();
					}
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.obvavik.samiyusuf.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while no seek bar is cached, as after onStop.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.obvavik.samiyusuf.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.obvavik.samiyusuf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.obvavik.samiyusuf.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; new text while the service is stopped and a real
				// title shows becomes empty.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if ("com.obvavik.samiyusuf.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.obvavik.samiyusuf.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.obvavik.samiyusuf.extra.ERROR_MESSAGE");
				if (msg != null) setTrackTitle(msg);
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute; every read of playlist and services goes
		 * through it.
		 */
		Audio338492 owner;

		@Override
		protected final Object doInBackground(Object... args) {
			Playlist playlist = owner.playlist;
			boolean updateView = false;
			// With the audio service bound, entries are also matched against its current track;
			// without it only pins and downloaded states are checked.
			if (playlist != null && owner.cacheService != null) {
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean download = CacheSettings.isDownloadAllowed();
				if (owner.audioService != null) {
					boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) continue;

						String url = item.url;
						boolean isCurrentTrack = item.isSameAs(currentItem);
						if (owner.cacheService.containsItem(url)) {
							CacheItem cacheItem = owner.cacheService.getItem(url);
							// A pinned entry loses its pin when caching is off or its file is
							// gone.
							if (cacheItem.pinned) {
								if (!(keepCached && owner.cachedFileExists(cacheItem.fileName))) {
									owner.cacheService.setItemFlag(url, false);
									updateView = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepCached && owner.cachedFileExists(cacheItem.fileName)) {
									owner.cacheService.setItemFlag(url, true);
								}
								else {
									owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
								}
								updateView = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// A queued entry starts downloading only when downloads are allowed
							// and the item is cacheable and not live.
							if (download && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.source.isLive()) {
									owner.cacheService.downloadDefault(item.url);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentTrack)) {
								owner.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
								updateView = true;
							}
						}
						// The current track gets STREAMING, PLAYING or PAUSED to match the
						// service; a stopped service leaves it as is.
						if (isCurrentPlaylist && isCurrentTrack) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
								}
								else {
									owner.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
								}
								updateView = true;
							}
							else if (owner.audioService.isPaused()) {
								owner.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
								updateView = true;
							}
						}
					}
				}
				else {
					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem track = owner.playlist.getItem(i);
						if (track == null) continue;

						String url = track.url;
						if (owner.cacheService.containsItem(url)) {
							CacheItem cacheItem = owner.cacheService.getItem(url);
							// The loop skips entries that need no change, so updateView is set
							// only after a real change.
							if (cacheItem.pinned) {
								if (keepCached && owner.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								owner.cacheService.setItemFlag(url, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (keepCached && owner.cachedFileExists(cacheItem.fileName)) {
									owner.cacheService.setItemFlag(url, true);
								}
								else {
									owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
								}
							}
							updateView = true;
						}
					}
				}
			}
			return updateView;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task or a missing list view leaves the rows as they are.
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && owner.playlistView != null) {
				RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
