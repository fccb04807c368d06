/*
 * Runs an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * hands playback to a bound AudioService while a bound AudioCacheService tracks downloaded files.
 * Loading and expanding run in Audio338442_PlaylistManager, which publishes its result as a static
 * current playlist and announces it by a local broadcast that PlaylistManagerReceiver turns into
 * this screen's playlist. onStart binds both services and registers three receivers, and onStop
 * unbinds and unregisters them, so service references and receivers are live only between those
 * two calls. Player state comes back through AudioServiceReceiver broadcasts and a once-a-second
 * progress runnable that drive the seek bar, time labels, title and play/pause buttons. Per-track
 * actions travel as context-menu group ids, and the "set as" path passes through write-settings
 * and storage permission prompts before SetRingtoneService is started.
 */
package com.obvavik.samiyusuf;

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
 * Implements the adapter's click and context-menu callbacks, so PlaylistAdapter reports row taps
 * to onItemClick and long-presses to onCreateTrackContextMenu; both receive the row's position in
 * the playlist.
 */
public class Audio338442
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean logEnabled = true;
  /**
   * Shared by all instances; in this class it is read only by isParentReachable, to test whether
   * the material theme is enabled.
   */
  private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
  /**
   * Set from onToolbarSwatchReady when a swatch arrives and painted as the background of the music
   * controls bar.
   */
  private int swatchColor;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing. refreshPlayerUi
   * and the Stopped broadcast compare it with the no_track string to decide whether to overwrite
   * it, and it is saved as "StatusText" so a recreated screen shows the same line.
   */
  private String statusText;
  /**
   * Filled in asynchronously by playerConnection after onStart binds, and cleared in onDestroy;
   * almost every use is null-checked because the bind may not have completed yet.
   */
  private AudioService audioService;
  /**
   * Registered in onStart and set back to null in onStop; null therefore also means the receiver
   * is not registered, which is what onStart tests before registering again.
   */
  private AudioServiceReceiver audioReceiver;
  /**
   * True between the cache connection arriving and onStop unbinding it or the service
   * disconnecting.
   */
  private boolean cacheBound;
  /**
   * The bound cache service; context-menu handlers fall back to starting AudioCacheService with an
   * intent when this is null.
   */
  private AudioCacheService cacheService;
  /**
   * Registered and unregistered together with the other two receivers in onStart and onStop.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Local broadcasts stay inside this process; all three receivers are registered through this
   * manager.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * A new task is made on every cache connection and cancelled in onStop, so at most the latest
   * connection's sync is kept here.
   */
  private Audio338442.CacheSyncTask cacheTask;
  /**
   * Inflated by onCreateDialog(2), filled by onPrepareDialog(2) and read by onSaveInstanceState to
   * capture the scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track-info scroll view; reset to 0 for newly fetched info and restored
   * from the instance state after recreation.
   */
  int trackInfoScrollY;
  /**
   * These six track-info texts are written by fillTrackInfo, saved and restored through the
   * instance state, and read by onPrepareDialog(2), which hides each section whose text is null or
   * empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog(3),
   * and saved as "GettingTrackInfo"; a restored non-null value makes onCreate treat the screen as
   * restoring track info.
   */
  AudioItem pendingItem;
  /**
   * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and cleared by showTrackInfo when a result arrives.
   */
  TrackInfoTask pendingTask;
  /**
   * Compared by isNotLastFailedUrl: a live stream whose URL equals this value skips the metadata
   * fetch and is shown with empty stream info. It survives recreation through the instance state.
   */
  volatile String lastFailedUrl;
  /**
   * True when the resource arrays describe a playlist that the manager service must expand; then
   * onCreate loads rather than builds, onRestart reloads or re-expands, and onStop saves the
   * playlist.
   */
  private boolean playlistExpandable;
  /**
   * Request to play track 0 once both the playlist and the service are present; consumed by
   * playerConnection or refreshPlaylistAdapter.
   */
  private boolean pendingAutoStart;
  /**
   * Set when a configuration-change instance is retained and cleared again in onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The toolbar refresh item, or null when the menu is not created yet or has no refresh action;
   * startRefreshAnimation tests it to decide whether to defer.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when a refresh spinner was requested before the menu existed; onCreateOptionsMenu starts
   * the spinner when it sees this flag, and it is kept across recreation.
   */
  private boolean refreshSpinPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
   * saved in the instance state.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog is on screen; cleared by its OK button and its cancel
   * listener, and used on recreation to force a fresh playlist load.
   */
  boolean showingTrackInfo;
  /**
   * This screen's playlist. It can be a different object from the one the service holds;
   * isSamePlaylist decides whether the two describe the same list, which gates most player-driven
   * UI updates.
   */
  private Playlist playlist;
  private AdLoader loadTask;
  /**
   * The view fields below are found lazily with findViewById; titleView and seekBar are nulled in
   * onStop, so they are looked up again after the screen returns.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * String resource id for the app name, resolved once in onCreate and used as the share text when
   * no track text is available.
   */
  int defaultTitleId = -1;
  /**
   * The context-menu group (1–3) of a pending "set as" action, not the setTrackAs type; -1 when
   * none.
   */
  private int pendingSetAsGroup = -1;
  /**
   * Row index paired with pendingSetAsGroup. Every way a set-as request ends (grant, denial,
   * dialog cancel, negative button) resets both to -1 together.
   */
  private int pendingPosition = -1;
  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One reused Toast, created on first use, so a new message replaces the text of the one already
   * showing instead of queuing another.
   */
  private Toast toast = null;
  /**
   * Tint for play, pause, prev, next and the title and time texts; applyColorTheme overwrites it
   * from the toolbar theme or from the swatch callback.
   */
  private int controlColor = -536870913;
  /**
   * Tint used for the shuffle and repeat indicators when their mode is off; derived from
   * controlColor by applyColorTheme.
   */
  private int iconTintColor = -536870913;
  /**
   * True while playerConnection is connected; cleared by onServiceDisconnected and by onStop after
   * unbinding.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called, before any connection arrives, so onStart and
   * playTrackAt do not bind twice and onStop can unbind a bind that never connected; onStop clears
   * it.
   */
  private boolean bindRequested = false;
  /**
   * These four flags gate both which "set as" and share entries the context menu shows and whether
   * their handlers act.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuShown = true;
  /**
   * Blink phase: the value to apply on the next tick, flipped after each tick.
   */
  private boolean timeVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted to it from fetch callbacks
   * run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation of the default display, recorded in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none; it is consumed by
   * whichever of playerConnection or refreshPlaylistAdapter first sees both a playlist and the
   * service.
   */
  private int autoPlayTrack = -1;
  /**
   * Receives the AudioService binding requested by onStart or playTrackAt and reconciles this
   * screen's playlist with the one the service already holds.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      // The binder is expected to be a ServiceBinder; the service object comes from its
      // serviceReference.
      Audio338442.this.audioService = (AudioService)((ServiceBinder)paramIBinder).serviceReference.get();
      Audio338442.this.serviceBound = true;
      // The UI is refreshed before the playlists are reconciled below, so it first reflects the
      // service's playlist as it is at connection time.
      Audio338442.this.refreshPlayerUi();
      if ((Audio338442.this.audioService != null) && (Audio338442.this.isPlayingCurrentPlaylist()) && (Audio338442.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
        Audio338442.this.startBlink();
      if ((Audio338442.this.playlist != null) && (Audio338442.this.audioService != null))
      {
        Playlist localPlaylist = Audio338442.this.audioService.getPlaylist();
        // Three cases: the service holds the same non-empty playlist (adopt its object), a
        // different non-empty one (leave both alone, so the service keeps playing it), or none or
        // an empty one (give it this screen's playlist).
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          if (Audio338442.this.playlist.isSamePlaylist(localPlaylist))
          {
            // Adopting the service's object makes this screen share its current index and playback
            // state instead of keeping a separate copy.
            Audio338442.this.playlist = localPlaylist;
            // Start index 0 with auto-play off means handing the playlist over does not by itself
            // start playback; only playTrackAt or the play button do.
            Audio338442.this.audioService.startIndex = 0;
            Audio338442.this.audioService.setAutoPlay(false);
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Audio338442.this.recyclerView.getAdapter();
            if (localPlaylistAdapter != null)
              localPlaylistAdapter.setPlaylist(localPlaylist);
          }
        }
        else
        {
          Audio338442.this.audioService.setPlaylist(Audio338442.this.playlist);
          Audio338442.this.audioService.startIndex = 0;
          Audio338442.this.audioService.setAutoPlay(false);
        }
        // A launch-requested track takes precedence over the generic auto-start, and both requests
        // are consumed once acted on.
        if (Audio338442.this.autoPlayTrack >= 0)
        {
          Audio338442.this.playTrackAt(Audio338442.this.autoPlayTrack);
          Audio338442.this.autoPlayTrack = -1;
          Audio338442.this.pendingAutoStart = false;
        }
        else if (Audio338442.this.pendingAutoStart)
        {
          Audio338442.this.playTrackAt(0);
          Audio338442.this.pendingAutoStart = false;
        }
      }
      // Shuffle and repeat icons are redrawn because the effective modes can now fall back to the
      // service's values.
      Audio338442.this.updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      Audio338442.this.serviceBound = false;
    }
  };
  /**
   * Receives the AudioCacheService binding; once connected it loads the cache records and starts a
   * CacheSyncTask to reconcile them with the playlist.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      Audio338442.this.cacheService = (AudioCacheService)((ServiceBinder)paramIBinder).serviceReference.get();
      Audio338442.this.cacheBound = true;
      // The shared cache file is selected first, then this screen's own cache file is loaded and
      // merged, and only after both does CacheSyncTask read the cache state.
      Audio338442.this.cacheService.setCurrentFile("audio_cache.dat");
      Audio338442.this.cacheService.loadAndMerge("Audio338442_cache.dat");
      Audio338442.this.cacheTask = new CacheSyncTask();
      // The activity field must be set before execute, because doInBackground reads the playlist
      // and both services through it.
      Audio338442.this.cacheTask.activity = Audio338442.this;
      Audio338442.this.cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      Audio338442.this.cacheBound = false;
      // Clears cacheBound so onStop does not unbind a connection the system has already lost
      // (unless a bind is still marked as requested).
      Audio338442.this.loadTask = null;
    }
  };
  // Blinks the current time while playback is paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Alternates VISIBLE and INVISIBLE. INVISIBLE keeps the view's space, so the
      // controls row does not shift while blinking.
      if (Audio338442.this.currentTimeView != null)
      {
        TextView localTextView;
        int i;
        if (Audio338442.this.timeVisible)
        {
          localTextView = Audio338442.this.currentTimeView;
          i = View.VISIBLE;
        }
        else
        {
          localTextView = Audio338442.this.currentTimeView;
          i = View.INVISIBLE;
        }
        localTextView.setVisibility(i);
        Audio338442.this.timeVisible = !Audio338442.this.timeVisible;
      }
    }
  });
  /**
   * Polls the service once a second while it plays. It reposts itself only when isPlaying is true,
   * so a pause or stop ends the loop, and refreshPlayerUi starts it again.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio338442.this.audioService != null)
      {
        if (Audio338442.this.seekBar != null)
        {
          int i = Audio338442.this.audioService.getPosition();
          // getPosition returns -1 when there is no position; the label then reads 0:00 instead of
          // a formatted time.
          if (i != -1)
          {
            Audio338442.this.seekBar.setProgress(i);
            Audio338442.this.setCurrentTime(TimeFormatter.format(i));
          }
          else
          {
            Audio338442.this.seekBar.setProgress(i);
            Audio338442.this.setCurrentTime("0:00");
          }
          if (Audio338442.this.audioService.isPlaying())
            Audio338442.this.seekBar.postDelayed(Audio338442.this.progressRunnable, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share text for one item. The title is extended with its non-empty artist, album and
   * year in that order: title "Song", artist "A", year "1999" gives "Song (A, 1999)"; album "B"
   * alone gives "Song (B)"; year alone gives "Song (1999)". When the item has a URI, a space and
   * its URL follow. With no title the URL is used alone. The result is wrapped in the listening_to
   * string.
   */
  private String buildNowPlayingText(AudioItem paramAudioItem)
  {
    String nowPlaying = "";
    if (paramAudioItem != null)
    {
      String title = paramAudioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = paramAudioItem.artist;
        String album = paramAudioItem.album;
        String year = paramAudioItem.year;
        // Each flag is true only for a non-null, non-empty string, so empty metadata adds no stray
        // comma or parentheses.
        boolean i = (artist != null) && (artist.length() > 0);
        boolean j = (album != null) && (album.length() > 0);
        boolean k = (year != null) && (year.length() > 0);
        if ((i) || (j) || (k))
        {
          String withDetails = title + " (";
          if (i)
          {
            String withArtist = withDetails + artist;
            withDetails = j ? withArtist + ", " + album : withArtist;
            if (k)
              withDetails = withDetails + ", " + year;
          }
          else if (!j)
          {
            if (k)
              withDetails = withDetails + year;
          }
          else
          {
            withDetails = withDetails + album;
            if (k)
              withDetails = withDetails + ", " + year;
          }
          title = withDetails + ")";
        }
        // The space before the URL is added only when the title is non-empty.
        nowPlaying = paramAudioItem.hasUri() ? (title.length() > 0 ? title + " " : title) + paramAudioItem.url : title;
      }
      else
      {
        String url = paramAudioItem.url;
        if ((url != null) && (url.length() > 0))
          nowPlaying = paramAudioItem.url;
      }
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Continues a "set as" action once write-settings access is known. If storage write permission
   * is missing, it shows a rationale or asks directly, using the group as the request code so
   * onRequestPermissionsResult knows which action to finish. With the permission granted it maps
   * group to type at once: 1 to ringtone (1), 2 to notification (2), 3 to alarm (4).
   */
  private void requestSetAsPermission(int setAsGroup, int position)
  {
    // Saved first because every later step (dialog buttons, permission result) reads the pending
    // values instead of these parameters.
    this.pendingSetAsGroup = setAsGroup;
    this.pendingPosition = position;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramDialogInterface, int paramInt)
          {
            // Only the positive button
            // continues the request; any other value drops the pending action.
            switch (paramInt)
            {
            case DialogInterface.BUTTON_POSITIVE:
              // The field still holds the group stored above, so the request code matches the
              // direct request path below.
              ActivityCompat.requestPermissions(Audio338442.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio338442.this.pendingSetAsGroup);
              return;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              Audio338442.this.pendingSetAsGroup = -1;
              Audio338442.this.pendingPosition = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramDialogInterface)
          {
            Audio338442.this.pendingSetAsGroup = -1;
            Audio338442.this.pendingPosition = -1;
          }
        });
        return;
      }
      // The system dialog's answer arrives in onRequestPermissionsResult, which clears the pending
      // values itself, so they are kept here.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, setAsGroup);
      return;
    }
    // Group 3 maps to type 4; passing 3 to setTrackAs would reach getSetAsLabel's exception on the
    // failure paths.
    switch (setAsGroup)
    {
    case 1:
      setTrackAs(position, 1);
      break;
    case 2:
      setTrackAs(position, 2);
      break;
    case 3:
      setTrackAs(position, 4);
      break;
    default:
      break;
    }
    this.pendingSetAsGroup = -1;
    this.pendingPosition = -1;
  }

  /**
   * Asks the manager service to load the saved JSON playlist if it is no older than maxAge
   * milliseconds; 0 forces the age check to reject any saved copy. The outcome comes back as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
   */
  private void startLoadPlaylist(long maxAge)
  {
    Intent localIntent = new Intent("com.obvavik.samiyusuf.Audio338442.PlaylistManager.action.LOAD", null, this, Audio338442_PlaylistManager.class);
    localIntent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME", "Audio338442_playlist.json");
    localIntent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(localIntent);
  }

  /**
   * Fills the track-info fields for a live stream or plain item. The stream info counts as absent
   * when null or when it is the very instance returned by ShoutcastInfo.empty(), since != compares
   * references. With a station name "Radio X", title "Live" becomes "Live", two line separators,
   * then "Radio X"; the stream block lists online/offline (status not 0 means online), current and
   * unique listeners, peak, maximum and bitrate, one per line.
   */
  private void fillTrackInfo(AudioItem paramAudioItem, ShoutcastInfo paramShoutcastInfo)
  {
    String str;
    if ((paramShoutcastInfo != null) && (paramShoutcastInfo != ShoutcastInfo.empty()))
    {
      String localSeparator = System.getProperty("line.separator");
      this.trackInfoTitle = paramShoutcastInfo.getName().length() > 0 ? paramAudioItem.title + localSeparator + localSeparator + paramShoutcastInfo.getName() : paramAudioItem.title;
      str = new StringBuilder()
          .append(getString(paramShoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(localSeparator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(paramShoutcastInfo.currentListeners), Integer.valueOf(paramShoutcastInfo.uniqueListeners))).append(localSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(paramShoutcastInfo.peakListeners))).append(localSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(paramShoutcastInfo.maxListeners))).append(localSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(paramShoutcastInfo.bitrate)))
          .toString();
    }
    else
    {
      this.trackInfoTitle = paramAudioItem.title;
      str = "";
    }
    this.trackInfoShoutcast = str;
    // Artist, album and year are always set to empty here, so onPrepareDialog hides those three
    // sections for info shown through this method.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
  }

  /**
   * Delivers a fetch result. The pending task and item are cleared at once, so a later cancel of
   * the progress dialog finds no task to cancel. The dialog work is posted to the main-thread
   * handler, so this may be called from a fetch callback.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final ShoutcastInfo paramShoutcastInfo)
  {
    this.pendingTask = null;
    this.pendingItem = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog is removed before the info dialog is shown, so the two never
          // stack.
          Audio338442.this.removeDialog(3);
          Audio338442.this.fillTrackInfo(paramAudioItem, paramShoutcastInfo);
          // New info starts scrolled to the top; only a restored screen reuses a saved offset.
          Audio338442.this.trackInfoScrollY = 0;
          Audio338442.this.showingTrackInfo = true;
          Audio338442.this.showDialog(2);
          Audio338442.this.isNotLastFailedUrl(paramAudioItem.url);
        }
      });
    }
  }

  /**
   * Paints the shuffle indicator: SEQUENTIAL sets the shuffle drawable tinted with iconTintColor,
   * SHUFFLE keeps the current drawable and tints it with controlColor, and any other value behaves
   * like SEQUENTIAL.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode paramShuffleMode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
    {
      int i;
      switch (paramShuffleMode)
      {
      case SEQUENTIAL:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        i = this.iconTintColor;
        break;
      case SHUFFLE:
        i = this.controlColor;
        break;
      default:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageButton.setColorFilter(i, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to this screen's playlist and to the service's playlist, redraws the
   * icon, persists the mode and optionally shows a message. SHUFFLE also reorders each list via
   * shuffle().
   */
  private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist localPlaylist;
    if (this.audioService != null)
      localPlaylist = this.audioService.getPlaylist();
    else
      localPlaylist = null;
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramShuffleMode;
      // When the service's list isSameAs this screen's list, the shuffle already done above is not
      // repeated on it; with no screen playlist the service's list is always shuffled.
      if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !localPlaylist.isSameAs(this.playlist) : true))
        localPlaylist.shuffle();
    }
    updateShuffleIcon(paramShuffleMode);
    SharedPreferences localSharedPreferences = getAudioPreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        // Stored under the enum constant's name; readSavedShuffleMode converts it back with
        // valueOf, so the stored text must stay a valid constant name.
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        // commit writes synchronously, so the new mode is on disk before the toast appears.
        localEditor.commit();
      }
    }
    // The options-menu paths pass null and change the mode silently; the indicator button passes a
    // message.
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * Paints the repeat indicator: OFF uses the repeat drawable with iconTintColor, ONE_TRACK the
   * repeat-one drawable with controlColor, ALL_TRACKS the repeat drawable whose final SRC_IN
   * filter uses controlColor, and any other value behaves like OFF.
   */
  private void updateRepeatIcon(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null)
    {
      int i;
      switch (paramRepeatMode)
      {
      case OFF:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        i = this.iconTintColor;
        break;
      case ONE_TRACK:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        i = this.controlColor;
        break;
      case ALL_TRACKS:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
        i = this.controlColor;
        break;
      default:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageView.setColorFilter(i, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a repeat mode to the service (through its setter) and to this screen's playlist
   * (directly), redraws the icon and persists the mode under REPEAT_MODE, read back by
   * readSavedRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(paramRepeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = paramRepeatMode;
    updateRepeatIcon(paramRepeatMode);
    SharedPreferences localSharedPreferences = getAudioPreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * The same click listener serves both buttons, so listeners tell them apart by the
   * BUTTON_POSITIVE / BUTTON_NEGATIVE value; back or an outside touch reaches the cancel listener
   * instead.
   */
  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  /**
   * Pause shows only while playing and while the service plays this playlist; play shows in every
   * other case.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    // A playing service on another playlist still shows the play button here, because this
    // screen's controls only speak for its own playlist.
    boolean showPause = (playing) && (isPlayingCurrentPlaylist());
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Called from CacheSyncTask's background thread. It needs the cache service and a non-empty file
   * name, turns the name into a path with getFilePath and checks that the file exists on disk.
   */
  private boolean cachedFileExists(String paramString)
  {
    return (this.cacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.cacheService.getFilePath(paramString)).exists());
  }

  /**
   * A null URL gives false, as does a URL equal to lastFailedUrl.
   */
  private boolean isNotLastFailedUrl(String url)
  {
    return (url != null) && (!url.equals(this.lastFailedUrl));
  }

  /**
   * Used before a "set as" action when this app may not write system settings. The positive button
   * opens the system screen where the user grants that access; onActivityResult then re-checks
   * canWriteSettings and, on success, continues through requestSetAsPermission with the saved
   * group and position.
   */
  private void requestWriteSettingsPermission(int setAsGroup, int position)
  {
    this.pendingSetAsGroup = setAsGroup;
    this.pendingPosition = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        switch (paramInt)
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The package URI makes the system screen open on this app's own toggle rather than a
          // list of apps.
          localIntent.setData(Uri.parse("package:com.obvavik.samiyusuf"));
          // Result is handled in onActivityResult with request code 50.
          Audio338442.this.startActivityForResult(localIntent, 50);
          return;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          Audio338442.this.pendingSetAsGroup = -1;
          Audio338442.this.pendingPosition = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramDialogInterface)
      {
        Audio338442.this.pendingSetAsGroup = -1;
        Audio338442.this.pendingPosition = -1;
      }
    });
  }

  /**
   * Hands a freshly loaded or expanded playlist to the service while keeping the service's
   * position. Both callers assign it to this.playlist first, so the matches test compares the
   * service's list with the new one. If the service has a different list that is not the same
   * playlist, it returns without changing anything. With no service playlist, the new list is
   * given over directly.
   */
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.prepare();
        if (!localPlaylist.matches(this.playlist))
        {
          if (!localPlaylist.isSamePlaylist(paramPlaylist))
            return;
          // The service's index is trusted only when the item at that index is the service's
          // current item; otherwise the current item is looked up in the new list.
          int i = localPlaylist.getCurrentIndex();
          if ((i == -1) || (!AudioItem.isSame(localPlaylist.getItem(i), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              // Lookup first by item, then by URL: an item not found as an object (-1) can still
              // match on its URL; if both fail, i stays -1 and the index is left unchanged.
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1)
                i = paramPlaylist.indexOf(localAudioItem.url);
            }
            else
            {
              i = -1;
            }
          }
          if (paramPlaylist.isValidIndex(i))
            paramPlaylist.setCurrentIndex(i);
        }
        // The new list inherits the service's playback state, so play/pause views drawn from it
        // match the player.
        paramPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(paramPlaylist);
      // Start index 0 matches the other places that hand a playlist to the service.
      this.audioService.startIndex = 0;
    }
  }

  /**
   * Empty or null text shows nothing; otherwise the single reused toast is updated and shown.
   */
  private void showToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }

  /**
   * Sets the control colors and paints them. A value of -1 means no color was given: the contrast
   * color of the toolbar theme is used, and if the theme attribute is 0 controlColor keeps its
   * previous value. iconTintColor is derived from controlColor through the toolbar theme when one
   * exists, else equals it. Called from onCreate with -1 and from onToolbarSwatchReady with the
   * swatch's control color.
   */
  private void applyColorTheme(int paramInt)
  {
    if (paramInt == -1)
    {
      int i = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
      if (i != 0)
      {
        paramInt = ThemeUtils.contrastOf(ThemeUtils.themeWrapper(this, i));
        this.controlColor = paramInt;
      }
    }
    else
    {
      this.controlColor = paramInt;
    }
    this.iconTintColor = this.controlColor;
    int j = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
    if (j != 0)
      this.iconTintColor = ThemeUtils.tintFor(ThemeUtils.themeWrapper(this, j), this.controlColor);
    ImageView localImageView1 = (ImageView)findViewById(R.id.play);
    if (localImageView1 != null)
      localImageView1.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView2 = (ImageView)findViewById(R.id.pause);
    if (localImageView2 != null)
      localImageView2.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    TextView localTextView1 = (TextView)findViewById(R.id.track_title);
    if (localTextView1 != null)
      localTextView1.setTextColor(this.controlColor);
    TextView localTextView2 = (TextView)findViewById(R.id.time_current);
    if (localTextView2 != null)
      localTextView2.setTextColor(this.controlColor);
    ImageView localImageView3 = (ImageView)findViewById(R.id.prev);
    if (localImageView3 != null)
      localImageView3.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView4 = (ImageView)findViewById(R.id.next);
    if (localImageView4 != null)
      localImageView4.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView5 = (ImageView)findViewById(R.id.indicator_shuffle);
    if (localImageView5 != null)
      localImageView5.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView6 = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView6 != null)
      localImageView6.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
    TextView localTextView3 = (TextView)findViewById(R.id.time_total);
    if (localTextView3 != null)
      localTextView3.setTextColor(this.controlColor);
  }

  /**
   * Starts SetRingtoneService for one track after checks in this order: external storage mounted,
   * playlist present, valid row, not a live stream, and for ringtones a phone-capable device.
   * ringtoneType is 1, 2 or 4; the failure toasts use getSetAsLabel, which accepts only those
   * values.
   */
  private void setTrackAs(int position, int ringtoneType)
  {
    if (!isExternalStorageMounted())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    if (this.playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem localAudioItem = null;
    if (this.playlist.isValidIndex(position))
      localAudioItem = this.playlist.getItem(position);
    if (localAudioItem == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (localAudioItem.source.isLive())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    // Only the ringtone type needs telephony; notification and alarm sounds are allowed on any
    // device.
    if ((!isPhoneDevice()) && (ringtoneType == 1))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent localIntent = new Intent(this, SetRingtoneService.class);
    localIntent.putExtra("com.obvavik.samiyusuf.SetRingtoneService.AUDIO_ITEM", localAudioItem);
    // The playlist folder goes along with the item so the service can locate the item's file.
    localIntent.putExtra("com.obvavik.samiyusuf.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
    localIntent.putExtra("com.obvavik.samiyusuf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(localIntent);
  }

  private void setTotalTime(String paramString)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(paramString);
  }

  /**
   * Plays one row. The playlist cursor moves first; the service is told only when the adapter has
   * an item at that position and the service reference exists. The play intent carries the index;
   * titleView is dropped so the next title update looks the view up again.
   */
  private void playTrackAt(int paramInt)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(paramInt);
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (((localPlaylistAdapter != null ? localPlaylistAdapter.getItem(paramInt) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      // The action string and class come from the service itself, so the intent reaches the same
      // service this screen is bound to.
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.obvavik.samiyusuf.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      this.titleView = null;
      // With a service reference but no live binding (for example after onServiceDisconnected),
      // the same intent is used to bind again; playerConnection then refreshes the UI.
      if (!this.serviceBound)
      {
        this.bindRequested = true;
        // bindRequested stops onStart from binding a second time while
        // this bind is pending.
        bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlayerUi();
    }
  }

  private void setCurrentTime(String paramString)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(paramString);
  }

  /**
   * Returns "audio_event"; callers here discard the result.
   */
  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a ringtone type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
   * value, such as the context-menu group 3, throws IllegalArgumentException with a message like
   * "Invalid type: 3".
   */
  private String getSetAsLabel(int paramInt)
  {
    int i;
    if (paramInt != 4)
    {
      switch (paramInt)
      {
      case 1:
        i = R.string.ringtone;
        break;
      case 2:
        i = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(paramInt)));
      }
    }
    else
    {
      i = R.string.alarm_sound;
    }
    return getString(i);
  }

  /**
   * The text is remembered even when the view is missing, so refreshPlayerUi and
   * onSaveInstanceState still see the latest title.
   */
  private void setTrackTitle(String paramString)
  {
    this.statusText = paramString;
    if (this.titleView == null)
      this.titleView = ((TextView)findViewById(R.id.track_title));
    if (this.titleView != null)
      this.titleView.setText(paramString);
  }

  /**
   * Rebuilds the playlist from the resource arrays in the manager service. An expander result
   * carrying the key, the effective modes and this class's name as id is published as the
   * manager's current playlist, and the EXPAND intent names the files, titles, descriptions and
   * types arrays and asks for a save afterwards. The spinner starts now and stops on
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING error.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.obvavik.samiyusuf.Audio338442.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio338442_PlaylistManager.class);
    Playlist.PlaylistExpander localExpander = new Playlist.PlaylistExpander(this);
    localExpander.key = "Audio338442/playlist_5";
    localExpander.buildMode = Playlist.BuildMode.AUTOMATIC;
    localExpander.shuffleMode = getEffectiveShuffleMode();
    localExpander.repeatMode = getEffectiveRepeatMode();
    localExpander.playlistId = getClass().getName();
    Audio338442_PlaylistManager.setCurrentPlaylist(localExpander.build());
    localIntent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio338442_track_files);
    localIntent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio338442_track_titles);
    localIntent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio338442_track_descriptions);
    localIntent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio338442_track_types);
    localIntent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME", "Audio338442_playlist.json");
    localIntent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    startRefreshAnimation();
  }

  /**
   * Attaches the playlist to the list: the first call creates the adapter with the row layout,
   * later calls swap the playlist in. The saved scroll position is reapplied each time, and then
   * any pending auto-play request is handled.
   */
  private void refreshPlaylistAdapter()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio338442));
    }
    else
    {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (localPlaylistAdapter != null)
        localPlaylistAdapter.setPlaylist(this.playlist);
    }
    restoreListScroll();
    if ((this.playlist != null) && (this.audioService != null))
    {
      // The requested track plays only if the service is stopped, or paused on another playlist.
      // The request is consumed either way.
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrackAt(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.pendingAutoStart)
          return;
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrackAt(0);
      }
      this.pendingAutoStart = false;
    }
  }

  /**
   * Mode 0 is MODE_PRIVATE; this named file holds the persisted shuffle and repeat modes.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.obvavik.samiyusuf.AudioActivity", 0);
  }

  /**
   * readSavedRepeatMode falls back to OFF whenever a preferences object exists, so the playlist
   * and service values are consulted only when none is returned.
   */
  private Playlist.RepeatMode getEffectiveRepeatMode()
  {
    Playlist.RepeatMode localRepeatMode = readSavedRepeatMode();
    if (localRepeatMode == null)
    {
      if (this.playlist != null)
        localRepeatMode = this.playlist.repeatMode;
      else if (this.audioService != null)
        localRepeatMode = this.audioService.getRepeatMode();
      else
        localRepeatMode = Playlist.RepeatMode.OFF;
    }
    return localRepeatMode;
  }

  /**
   * Same fallback order as getEffectiveRepeatMode: saved value, then this screen's playlist, then
   * the service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getEffectiveShuffleMode()
  {
    Playlist.ShuffleMode localShuffleMode = readSavedShuffleMode();
    if (localShuffleMode == null)
    {
      if (this.playlist != null)
        localShuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        localShuffleMode = this.audioService.getShuffleMode();
      else
        localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localShuffleMode;
  }

  private Playlist.RepeatMode readSavedRepeatMode()
  {
    SharedPreferences localSharedPreferences = getAudioPreferences();
    // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
    return localSharedPreferences != null ? Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode readSavedShuffleMode()
  {
    SharedPreferences localSharedPreferences = getAudioPreferences();
    // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
    // constant.
    return localSharedPreferences != null ? Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  private void restoreListScroll()
  {
    // getPreferences(0) opens this activity's private preference file; "listIndex" is written by
    // saveListState.
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      int i = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(i);
    }
  }

  /**
   * Records the first fully visible row so restoreListScroll can return to it. -1 (no fully
   * visible row, as with an empty list) is stored as 0. The playlist's playback state name and
   * current index are written alongside.
   */
  private void saveListState()
  {
    if (this.layoutManager != null)
    {
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1)
        i = 0;
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (this.playlist != null)
          {
            localEditor.putString("playerState", this.playlist.playbackState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }

  /**
   * The seek bar is looked up again if onStop dropped it; the time label is reset even when no
   * seek bar exists.
   */
  private void resetSeekBar()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * True whenever the service's list is the same playlist as this screen's, whatever the playback
   * state; a stopped service on this playlist still counts.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  private boolean canWriteSettings()
  {
    // Before Android 6.0 (API 23) writing system settings needs no user grant, so this returns
    // true there.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on devices without
   * telephony, returns false.
   */
  private boolean isPhoneDevice()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private void startBlink()
  {
    if (this.blinkTimer != null)
      this.blinkTimer.start();
  }

  /**
   * True when external storage is mounted with read and write access.
   */
  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Puts the progress layout into the refresh item's action view. When the menu does not exist
   * yet, refreshSpinPending is set so onCreateOptionsMenu starts it later.
   */
  private void startRefreshAnimation()
  {
    boolean bool;
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
      bool = false;
    }
    else
    {
      // Menu not created yet: start the animation once the refresh item exists.
      bool = true;
    }
    this.refreshSpinPending = bool;
  }

  /**
   * Also clears refreshSpinPending, so onCreateOptionsMenu does not restart the spinner.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null)
      MenuItemCompat.setActionView(this.refreshMenuItem, null);
    this.refreshSpinPending = false;
  }

  /**
   * Redraws the controls from the service. With a seek bar present and the service on this
   * playlist, the bar is enabled, sized to the track's duration, placed at its position, and the
   * progress loop and seek listener are set. Otherwise every control is reset to the no-track
   * state and the list is redrawn. With no seek bar in the layout nothing is changed.
   */
  private void refreshPlayerUi()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The service title replaces the text only when no title view is cached yet, no text was
          // set, or the text still reads no_track, so an error or status message is not
          // overwritten.
          if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
            setTrackTitle(this.audioService.getTrackTitle());
          int i = this.audioService.getPosition();
          String str;
          if (i != -1)
          {
            this.seekBar.setProgress(i);
            str = TimeFormatter.format(i);
          }
          else
          {
            this.seekBar.setProgress(0);
            str = "0:00";
          }
          setCurrentTime(str);
          int j = this.audioService.getDuration();
          // getDuration returns -1 when unknown; the total then reads 0:00.
          setTotalTime(j != -1 ? TimeFormatter.format(j) : "0:00");
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressRunnable, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar paramSeekBar, int progress, boolean fromUser)
          {
            // Only user drags seek; the progress runnable's own setProgress calls arrive with
            // fromUser false and so do not seek back into the track.
            if ((fromUser) && (Audio338442.this.audioService != null))
            {
              // The time label follows the drag even when the service is on another playlist, but
              // only this playlist's track is actually moved.
              if (Audio338442.this.isPlayingCurrentPlaylist())
                Audio338442.this.audioService.seekTo(progress);
              Audio338442.this.setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar paramSeekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar paramSeekBar)
          {
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      showTimeAndStopBlink();
      RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
      if (localAdapter != null)
        localAdapter.notifyDataSetChanged();
    }
  }

  /**
   * The manager saves whatever its current playlist is, so this screen's playlist is published
   * there before the SAVE intent is sent; completion is announced as PLAYLIST_SAVED.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.obvavik.samiyusuf.Audio338442.PlaylistManager.action.SAVE", null, this, Audio338442_PlaylistManager.class);
    localIntent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME", "Audio338442_playlist.json");
    Audio338442_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }

  private void updateModeIcons()
  {
    // The icons show the effective modes, which prefer the persisted values over the playlist's
    // own fields.
    updateShuffleIcon(getEffectiveShuffleMode());
    updateRepeatIcon(getEffectiveRepeatMode());
  }

  private void showTimeAndStopBlink()
  {
    // Stopping the blink leaves the label in whatever phase it was in, so it is forced visible;
    // both steps are skipped when currentTimeView has not been looked up yet.
    if ((this.blinkTimer != null) && (this.currentTimeView != null))
    {
      this.blinkTimer.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onItemClick(int paramInt)
  {
    // Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
    if (paramInt < 0)
      return;
    playTrackAt(paramInt);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds a row's context menu. Each entry's group id names the action and its item id is the row
   * position, which is how onContextItemSelected recovers both. Play (14) is always offered;
   * pause, stop and the playing-row case of rewind need the row to be the current index of the
   * playlist the service holds.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        // Group 6 (track info) needs a real item, because its handler stores that item for the
        // progress dialog.
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone is offered only on phone-capable devices, matching the check setTrackAs makes
      // later.
      if ((this.ringtoneEnabled) && (isPhoneDevice()))
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationEnabled)
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmEnabled)
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareEnabled)
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
      // Groups 11-19 are offered under the same conditions their handlers test.
      if ((localAudioItem != null) && (localAudioItem.isCacheable()) && (!localAudioItem.source.isLive()))
      {
        paramContextMenu.add(11, paramInt, 0, R.string.audio_context_menu_download_play);
        paramContextMenu.add(12, paramInt, 0, R.string.audio_context_menu_download);
      }
      if (this.cacheService != null)
        paramContextMenu.add(13, paramInt, 0, R.string.audio_context_menu_cancel_download);
      paramContextMenu.add(14, paramInt, 0, R.string.audio_context_menu_play);
      // The playlist is non-null here because the enclosing check already required it.
      boolean playingRow = (this.audioService != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(paramInt));
      if (playingRow)
      {
        paramContextMenu.add(16, paramInt, 0, R.string.audio_context_menu_pause);
        paramContextMenu.add(17, paramInt, 0, R.string.audio_context_menu_stop);
      }
      // Rewind is also offered for other rows when both services are bound, since their saved
      // cache position can still be reset.
      if ((playingRow) || ((this.audioService != null) && (this.cacheService != null)))
        paramContextMenu.add(18, paramInt, 0, R.string.audio_context_menu_rewind);
      if (localAudioItem != null)
        paramContextMenu.add(19, paramInt, 0, R.string.audio_context_menu_delete_cached);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio338442_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // The parent screen is reachable only when the material theme is enabled.
    return helper.isThemeEnabled(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 returns from the system write-settings screen. If access was granted and a
   * set-as action is pending, it continues with the storage permission step; without access the
   * pending action is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent paramIntent)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingSetAsGroup != -1) && (this.pendingPosition != -1))
          requestSetAsPermission(this.pendingSetAsGroup, this.pendingPosition);
      }
      else
      {
        this.pendingSetAsGroup = -1;
        this.pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, paramIntent);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Routes the control buttons. Play hands the playlist to the service and plays its current
   * index; prev and next go to the service only when it is on this playlist, otherwise they just
   * move the playlist cursor and redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE,
   * and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
   */
  @Override
  public void onClick(View paramView)
  {
    if (paramView == null)
      return;
    int i = paramView.getId();
    if (i == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        // Without a playlist the index falls back to 0.
        localIntent.putExtra("com.obvavik.samiyusuf.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        localIntent.putExtra("com.obvavik.samiyusuf.extra.PLAYER_TYPE", 0);
        startService(localIntent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (i == R.id.pause)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
    }
    else if (i == R.id.stop)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    }
    else if (i == R.id.prev)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        // The cursor moves without playing, so a later play starts from the new row.
        this.playlist.previous();
        RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (i == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (i == R.id.indicator_shuffle)
    {
      // The toggle reads the effective mode, so a persisted SHUFFLE switches off even before any
      // playlist has loaded.
      if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (i == R.id.indicator_repeat)
    {
      Playlist.RepeatMode localRepeatMode = getEffectiveRepeatMode();
      switch (localRepeatMode)
      {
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

  /**
   * Runs the action chosen in a row's context menu; the group id selects the action and the item
   * id is the row position. Groups 1 to 3 first check write-settings access and then storage
   * permission before setting the track as a ringtone, notification or alarm sound. Handled groups
   * return true; unknown groups and item id -1 go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int itemId = paramMenuItem.getItemId();
    if (itemId == -1)
      return super.onContextItemSelected(paramMenuItem);
    int groupId = paramMenuItem.getGroupId();
    // Group 6: track info
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(itemId);
        if (localAudioItem != null)
        {
          this.pendingItem = localAudioItem;
          // Showing dialog 3 is what starts the fetch: onPrepareDialog(3) reads pendingItem and
          // launches the matching task.
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    case 1:
      if (this.ringtoneEnabled)
      {
        if (canWriteSettings())
          requestSetAsPermission(1, itemId);
        else
          requestWriteSettingsPermission(1, itemId);
      }
      break;
    case 2:
      if (this.notificationEnabled)
      {
        if (canWriteSettings())
          requestSetAsPermission(2, itemId);
        else
          requestWriteSettingsPermission(2, itemId);
      }
      break;
    case 3:
      if (this.alarmEnabled)
      {
        if (canWriteSettings())
          requestSetAsPermission(3, itemId);
        else
          requestWriteSettingsPermission(3, itemId);
      }
      break;
    case 4:
      if (this.shareEnabled)
      {
        Intent localIntent = null;
        if (this.playlist != null)
        {
          AudioItem localAudioItem = this.playlist.getItem(itemId);
          if (localAudioItem != null)
          {
            String nowPlayingText = buildNowPlayingText(localAudioItem);
            // Defensive fallback: an empty text becomes the listening_to string filled with the
            // app name.
            String shareText = nowPlayingText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultTitleId)) : nowPlayingText;
            localIntent = new Intent("android.intent.action.SEND");
            localIntent.setType("text/plain");
            localIntent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (localIntent != null)
          startActivity(localIntent);
      }
      break;
    // Download and play: a PendingIntent to play this row is built and given to the download, so
    // playback starts when the file is ready. The play intent carries the playlist id, the manager
    // prefix, the title, and a PendingIntent that reloads the saved playlist.
    case 11:
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(itemId);
        if ((localAudioItem != null) && (localAudioItem.isCacheable()) && (!localAudioItem.source.isLive()))
        {
          // PendingIntent equality ignores extras, so each one gets a fresh request code to keep
          // it from replacing an earlier one with the same action.
          int requestCode = RequestCodes.next();
          Playlist localPlaylist = this.playlist;
          String str = localAudioItem.title;
          Intent localPlayIntent = new Intent("com.obvavik.samiyusuf.audio.action.PLAY", null, this, AudioService.class);
          localPlayIntent.putExtra("com.obvavik.samiyusuf.extra.TRACK_INDEX", itemId);
          localPlayIntent.putExtra("com.obvavik.samiyusuf.extra.PLAYER_TYPE", 0);
          if (localPlaylist != null)
            localPlayIntent.putExtra("com.obvavik.samiyusuf.extra.PLAYLIST_ID", localPlaylist.id);
          localPlayIntent.putExtra("com.obvavik.samiyusuf.extra.PLAYLIST_MANAGER_PREFIX", Audio338442_PlaylistManager.getPrefix());
          if ((str != null) && (!str.isEmpty()))
            localPlayIntent.putExtra("com.obvavik.samiyusuf.extra.TITLE", str);
          Intent localLoadIntent = Audio338442_PlaylistManager.createLoadIntent(this, "Audio338442_playlist.json");
          localPlayIntent.putExtra("com.obvavik.samiyusuf.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), localLoadIntent, 0));
          PendingIntent localPendingIntent = PendingIntent.getService(this, requestCode, localPlayIntent, 0);
          if (localPendingIntent != null)
          {
            // With the cache service bound the download is requested directly; otherwise
            // AudioCacheService is started with the same URL and auto-play data.
            if (this.cacheService != null)
            {
              this.cacheService.download(localAudioItem.url, false, true, localPendingIntent);
            }
            else
            {
              Intent localDownloadIntent = new Intent("com.obvavik.samiyusuf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localDownloadIntent.putExtra("com.obvavik.samiyusuf.extra.FROM_URI", localAudioItem.url);
              localDownloadIntent.putExtra("com.obvavik.samiyusuf.extra.AUTOPLAY", true);
              localDownloadIntent.putExtra("com.obvavik.samiyusuf.extra.AUTOPLAY_INTENT", localPendingIntent);
              startService(localDownloadIntent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
          }
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        }
      }
      break;
    // Download only: auto-play is false on the intent path, and the bound path uses the service's
    // default download.
    case 12:
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(itemId);
        if ((localAudioItem != null) && (localAudioItem.isCacheable()) && (!localAudioItem.source.isLive()))
        {
          if (this.cacheService == null)
          {
            Intent localIntent = new Intent("com.obvavik.samiyusuf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            localIntent.putExtra("com.obvavik.samiyusuf.extra.FROM_URI", localAudioItem.url);
            localIntent.putExtra("com.obvavik.samiyusuf.extra.AUTOPLAY", false);
            startService(localIntent);
            break;
          }
          this.cacheService.downloadDefault(localAudioItem.url);
        }
      }
      break;
    case 13:
      if ((this.playlist != null) && (this.cacheService != null))
      {
        AudioItem localAudioItem = this.playlist.getItem(itemId);
        if (localAudioItem != null)
          this.cacheService.cancelDownload(localAudioItem.url);
      }
      break;
    case 14:
    case 15:
      playTrackAt(itemId);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      break;
    // The pause and stop handlers repeat the menu's current-row test, because playback may have
    // changed while the menu was open.
    case 16:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    // Rewind: for the row the service is playing it seeks to 0 and also resets the cached
    // position; for any other row only the cached position is reset, which needs the cache
    // service. The list is redrawn only when something changed.
    case 18:
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean changed = false;
        if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setAutoPlay(false);
          this.audioService.seekTo(0);
          if (this.cacheService != null)
            this.cacheService.setPlaybackPosition(this.playlist.getUrl(itemId), 0);
          changed = true;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.setPlaybackPosition(this.playlist.getUrl(itemId), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        }
      }
      break;
    // Deleting the cached file goes to the bound service or, without one, to AudioCacheService
    // through a DELETE intent.
    case 19:
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(itemId);
        if (localAudioItem != null)
        {
          if (this.cacheService == null)
          {
            Intent localIntent = new Intent("com.obvavik.samiyusuf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            localIntent.putExtra("com.obvavik.samiyusuf.extra.FROM_URI", localAudioItem.url);
            startService(localIntent);
            break;
          }
          this.cacheService.deleteCached(localAudioItem.url);
        }
      }
      break;
    default:
      return super.onContextItemSelected(paramMenuItem);
    }
    return true;
  }

  /**
   * Sets up the screen in order: inflate the controls bar, wire buttons, set up the list, restore
   * saved state, read the launch track, then obtain a playlist. Expandable playlists are loaded by
   * the manager service and arrive by broadcast; the others are built here from resource arrays.
   * Finally it routes volume keys, shows ads, records the rotation and applies colors.
   */
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio338442_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated root keeps the id from its own layout.
      localViewStub.setInflatedId(View.NO_ID);
      if (localViewStub.inflate() == null)
        localViewStub.setVisibility(View.GONE);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton localImageButton1 = (ImageButton)findViewById(R.id.prev);
    if (localImageButton1 != null)
      localImageButton1.setOnClickListener(this);
    ImageButton localImageButton2 = (ImageButton)findViewById(R.id.next);
    if (localImageButton2 != null)
      localImageButton2.setOnClickListener(this);
    ImageButton localImageButton3 = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton3 != null)
      localImageButton3.setOnClickListener(this);
    ImageButton localImageButton4 = (ImageButton)findViewById(R.id.indicator_repeat);
    if (localImageButton4 != null)
      localImageButton4.setOnClickListener(this);
    ImageButton localImageButton5 = (ImageButton)findViewById(R.id.stop);
    if (localImageButton5 != null)
      localImageButton5.setOnClickListener(this);
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // Adapter changes do not change the RecyclerView's own size, so it skips relayout of itself on
    // data changes.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.defaultTitleId == -1)
      this.defaultTitleId = AppInfo.getNameId(this);
    boolean restoringTrackInfo;
    // restoringTrackInfo also becomes true while a track-info fetch was in flight. This forces a
    // fresh playlist load (max age 0) below.
    if (paramBundle != null)
    {
      restoringTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastFailedUrl = paramBundle.getString("LastBad7Html");
      this.pendingItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null)
        restoringTrackInfo = true;
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.refreshSpinPending = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent localIntent = getIntent();
    // The launch track is played once; a recreated screen does not start it again.
    if ((localIntent != null) && (paramBundle == null))
    {
      this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    this.pendingAutoStart = false;
    // If the manager is already loading or expanding, for example after a rotation, no second
    // request is sent; the result arrives by broadcast to the receiver registered in onStart.
    if (!Audio338442_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio338442_track_types, R.array.Audio338442_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // A cached playlist is reused for up to a day unless track info is being restored.
        startLoadPlaylist((!this.showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        // A playlist that needs no expanding is built synchronously from the four resource arrays
        // and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio338442/playlist_5";
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio338442_track_files, R.array.Audio338442_track_titles, R.array.Audio338442_track_descriptions, R.array.Audio338442_track_types);
        resourceExpander.buildMode = Playlist.BuildMode.AUTOMATIC;
        resourceExpander.shuffleMode = getEffectiveShuffleMode();
        resourceExpander.repeatMode = getEffectiveRepeatMode();
        resourceExpander.playlistId = getClass().getName();
        this.playlist = resourceExpander.build();
        refreshPlaylistAdapter();
      }
    }
    else
    {
      // On a fresh start while the manager is busy, the flags are computed here; on recreation
      // they came from the bundle.
      if (paramBundle == null)
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio338442_track_types, R.array.Audio338442_track_files);
      if (Audio338442_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    // The hardware volume keys adjust music volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (localDisplay != null)
      this.displayRotation = localDisplay.getRotation();
    // -1 derives colors from the toolbar theme until onToolbarSwatchReady supplies a swatch color.
    applyColorTheme(-1);
  }

  /**
   * Creates the managed dialogs: 2 is the track-info dialog, 3 the indeterminate "getting track
   * info" progress. The Activity keeps a created dialog and calls onPrepareDialog on every
   * showDialog, so content is filled there; removeDialog discards it.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId)
  {
    Dialog localDialog;
    switch (dialogId)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      localDialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramDialogInterface, int paramInt)
        {
          Audio338442.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          Audio338442.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localDialog = localProgressDialog;
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
          // showDialog(3) builds a fresh one.
          if (Audio338442.this.pendingTask != null)
          {
            Audio338442.this.pendingTask.cancel(true);
            Audio338442.this.pendingTask = null;
            Audio338442.this.pendingItem = null;
            Audio338442.this.removeDialog(3);
          }
        }
      });
      break;
    default:
      localDialog = super.onCreateDialog(dialogId);
      break;
    }
    return localDialog;
  }

  /**
   * Inflates the options menu. Share is forced into the toolbar when shown; the refresh item is
   * kept only when needRefreshAction is set, and a spinner requested before the menu existed
   * starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    if (this.shareMenuShown)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (this.refreshSpinPending)
        startRefreshAnimation();
    }
    else
    {
      this.refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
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
    // Cancelling the fetch keeps its result from reaching a destroyed screen.
    if (this.pendingTask != null)
    {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    // The blink loop holds this screen, so it ends with it.
    if (this.blinkTimer != null)
      this.blinkTimer.stop();
    super.onDestroy();
  }

  /**
   * Handles toolbar items. The repeat items act only with a playlist; the shuffle items return
   * false after acting, so the superclass also sees them. Share prefers the service's current
   * title and URL, then the playlist's current item, then the app name.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    int i;
    switch (paramMenuItem.getItemId())
    {
    case R.id.goto_current_track:
      // This item only shows the no_current_track toast.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      i = 1;
      break;
    case R.id.refresh:
      saveListState();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      i = 1;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        i = 1;
        break;
      }
      i = 0;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        i = 1;
        break;
      }
      i = 0;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        i = 1;
        break;
      }
      i = 0;
      break;
    case R.id.share:
      String nowPlayingText = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String trackTitle = this.audioService.getTrackTitle();
        // A title that equals the no_track string is not shared.
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
          nowPlayingText = getString(R.string.listening_to, trackTitle);
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.hasUri()))
        {
          if (nowPlayingText.length() > 0)
            nowPlayingText = nowPlayingText + " ";
          nowPlayingText = nowPlayingText + localAudioItem.url;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      String shareText = nowPlayingText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultTitleId)) : nowPlayingText;
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(localIntent);
      i = 1;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      i = 0;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      i = 0;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      i = 1;
      break;
    default:
      i = 0;
      break;
    }
    return (i != 0) || (super.onOptionsItemSelected(paramMenuItem));
  }

  @Override
  public void onPause()
  {
    // List position is saved every time the screen leaves the foreground, so restoreListScroll can
    // reuse it after any restart.
    super.onPause();
    saveListState();
    this.retainingConfig = false;
  }

  /**
   * For dialog 2, fills each of the five sections (title aside) and hides the heading, rule line
   * and text of any section whose value is empty. For dialog 3, starts the info fetch that matches
   * the pending item: stream metadata for live items, a file-descriptor read for assets, or a
   * remote read otherwise.
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog)
  {
    super.onPrepareDialog(dialogId, dialog);
    if (dialogId == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        // An empty title shows the track_has_no_title string.
        if (titleText != null)
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null)
            {
              // Posted so the scroll happens after the dialog lays out its content; scrolling
              // earlier would be limited by the unmeasured height.
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  localScrollView.scrollTo(0, Audio338442.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
        return;
      }
    }
    else if (dialogId == 3)
    {
      AudioItem localAudioItem = this.pendingItem;
      if (localAudioItem != null)
      {
        if (localAudioItem.source.isLive())
        {
          // A live stream whose URL equals lastFailedUrl gets empty stream info instead of another
          // fetch.
          if (isNotLastFailedUrl(localAudioItem.url))
          {
            this.pendingItem = localAudioItem;
            StreamInfoCallback localStreamInfoCallback = new StreamInfoCallback(this, localAudioItem);
            MetadataFetchTask localMetadataFetchTask = new MetadataFetchTask(localStreamInfoCallback);
            this.pendingTask = localMetadataFetchTask;
            localMetadataFetchTask.execute(new String[] { localAudioItem.url });
            return;
          }
          showTrackInfo(localAudioItem, ShoutcastInfo.empty());
          return;
        }
        this.pendingItem = localAudioItem;
        TrackInfoCallback localTrackInfoCallback = new TrackInfoCallback(this, localAudioItem);
        if (localAudioItem.isAsset())
        {
          AssetTrackInfoTask localAssetTrackInfoTask = new AssetTrackInfoTask(localTrackInfoCallback);
          this.pendingTask = localAssetTrackInfoTask;
          try
          {
            String uri = localAudioItem.url;
            // A screen restored while its list still loads has no playlist yet; its list's folder is used.
            String folder = this.playlist != null ? this.playlist.folder : "Audio338442/playlist_5";
            // Example: folder "Audio338442/playlist_5" and URL "a.mp3" give
            // "Audio338442/playlist_5/a.mp3"; a null or empty folder leaves "a.mp3".
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            // openFd throws an IOException when the asset is missing or stored compressed; then a
            // failure runnable is posted instead.
            localAssetTrackInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException localIOException)
          {
            localIOException.printStackTrace();
            this.pendingTask = null;
            this.pendingItem = null;
            if (this.handler != null)
              this.handler.post(new TrackInfoFailedRunnable(this, localAudioItem));
            return;
          }
        }
        RemoteMetadataTask localRemoteMetadataTask = new RemoteMetadataTask(localTrackInfoCallback);
        this.pendingTask = localRemoteMetadataTask;
        localRemoteMetadataTask.execute(new String[] { localAudioItem.url });
        return;
      }
      // With no pending item, for example after the item was cleared, a no-info runnable is
      // posted.
      if (this.handler != null)
        this.handler.post(new NoTrackInfoRunnable(this));
    }
  }

  /**
   * Each time the menu opens, the radio items matching the effective shuffle and repeat modes are
   * checked.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem shuffleItem = paramMenu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null)
      {
        MenuItem checkedShuffleItem = shuffleMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedShuffleItem != null)
          checkedShuffleItem.setChecked(true);
      }
    }
    MenuItem repeatItem = paramMenu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null)
      {
        Playlist.RepeatMode localRepeatMode = getEffectiveRepeatMode();
        int i = R.id.repeat_mode_off;
        switch (localRepeatMode)
        {
        case ONE_TRACK:
          i = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          i = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedRepeatItem = repeatMenu.findItem(i);
        if (checkedRepeatItem != null)
          checkedRepeatItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // The request code is the context-menu group passed by requestSetAsPermission, so group 3 must
    // again become type 4 here. An empty result array means the request was interrupted, and any
    // result other than PERMISSION_GRANTED leaves the track unchanged.
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setTrackAs(this.pendingPosition, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setTrackAs(this.pendingPosition, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setTrackAs(this.pendingPosition, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // Cleared for every request code, including codes passed on to the superclass.
    this.pendingSetAsGroup = -1;
    this.pendingPosition = -1;
  }

  /**
   * When returning to an expandable playlist, a manager status of EXPANDED triggers a fresh
   * expansion and SAVED a reload that accepts a copy up to a day old.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.resume();
      PlaylistStatus localPlaylistStatus = Audio338442_PlaylistManager.getStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED)
        startLoadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Records that this instance is being carried across a configuration change; onPause clears
    // the flag.
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the pending fetch item, the failed URL, the track-info texts and flags, the menu refresh
   * state and the status text. The scroll offset is read from the live dialog only while it is
   * showing.
   */
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (this.pendingItem != null)
      paramBundle.putParcelable("GettingTrackInfo", this.pendingItem);
    paramBundle.putString("LastBad7Html", this.lastFailedUrl);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinPending);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  /**
   * Binds both services on first start, registers the three local receivers when they are missing,
   * and redraws the controls. Registration uses LocalBroadcastManager, so only broadcasts from
   * this process arrive.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // Both binds share one guard, so the cache service is bound only together with the player.
    if ((!this.serviceBound) && (!this.bindRequested))
    {
      this.bindRequested = true;
      Intent localIntent = new Intent("com.obvavik.samiyusuf.audio.action.START", null, this, AudioService.class);
      // PLAYER_TYPE 0 matches the type put on the play intents in onClick and in the
      // download-and-play path.
      localIntent.putExtra("com.obvavik.samiyusuf.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.obvavik.samiyusuf.broadcast.STATE_CHANGED");
      localIntentFilter1.addAction("com.obvavik.samiyusuf.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter1.addAction("com.obvavik.samiyusuf.broadcast.POSITION_CHANGED");
      localIntentFilter1.addAction("com.obvavik.samiyusuf.broadcast.TRACK_CHANGED");
      localIntentFilter1.addAction("com.obvavik.samiyusuf.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null)
        this.broadcastManager.registerReceiver(this.audioReceiver, localIntentFilter1);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter localIntentFilter2 = new IntentFilter("com.obvavik.samiyusuf.SetRingtoneService.RINGTONE_SET");
      localIntentFilter2.addAction("com.obvavik.samiyusuf.SetRingtoneService.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, localIntentFilter2);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter localIntentFilter3 = new IntentFilter("com.obvavik.samiyusuf.Audio338442.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter3.addAction("com.obvavik.samiyusuf.Audio338442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter3.addAction("com.obvavik.samiyusuf.Audio338442.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter3.addAction("com.obvavik.samiyusuf.Audio338442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter3.addAction("com.obvavik.samiyusuf.Audio338442.PlaylistManager.broadcast.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        this.broadcastManager.registerReceiver(this.playlistReceiver, localIntentFilter3);
    }
    // At this point the bind may not have completed, so this may draw the no-track state;
    // playerConnection redraws when it connects.
    refreshPlayerUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds both services, unregisters the receivers, drops cached views and stops the
   * refresh spinner.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio338442_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // A bind still waiting for its connection, or whose service was lost, is unbound as well.
    if ((this.serviceBound) || (this.bindRequested))
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
    }
    // Gated by bindRequested too, so a cache bind that is still pending is also released.
    if ((this.cacheBound) || (this.bindRequested))
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    this.bindRequested = false;
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Dropped so the next start finds the views again instead of holding old references.
    this.titleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * A swatch of -1 leaves the controls bar background as it is; the control colors are applied in
   * every case.
   */
  @Override
  protected void onToolbarSwatchReady(int swatch, int controlColor)
  {
    if (swatch != -1)
    {
      this.swatchColor = swatch;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null)
        localLinearLayout.setBackgroundColor(this.swatchColor);
    }
    applyColorTheme(controlColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if (!"com.obvavik.samiyusuf.SetRingtoneService.RINGTONE_SET".equals(str))
        "com.obvavik.samiyusuf.SetRingtoneService.ERROR".equals(str);
    }
  }

  /**
   * Applies manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED take the manager's current
   * playlist, give it the effective modes, sync and push it to the service, and redraw the list
   * and icons; a load also saves it and refreshes the player. PLAYLIST_NOT_LOADED starts an
   * expansion. An ERROR with status ERROR_EXPANDING stops the spinner; PLAYLIST_SAVED needs no
   * work.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      boolean pushToService = true;
      if ("com.obvavik.samiyusuf.Audio338442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before this.playlist is replaced, so the service's list is compared with the
        // previous playlist; a service with no playlist still gets the new one.
        if ((Audio338442.this.audioService == null) || ((Audio338442.this.audioService.getPlaylist() != null) && (!Audio338442.this.audioService.getPlaylist().isSamePlaylist(Audio338442.this.playlist))))
          pushToService = false;
        Playlist.RepeatMode repeatMode = Audio338442.this.getEffectiveRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio338442.this.getEffectiveShuffleMode();
        Playlist loadedPlaylist = Audio338442_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio338442.this.playlist = loadedPlaylist;
          // The persisted modes override whatever modes the loaded list carried.
          Audio338442.this.playlist.repeatMode = repeatMode;
          Audio338442.this.playlist.shuffleMode = shuffleMode;
          Audio338442.this.syncServicePlaylist(Audio338442.this.playlist);
          Audio338442.this.refreshPlaylistAdapter();
          Audio338442.this.updateModeIcons();
          Audio338442.this.savePlaylist();
          if (pushToService)
          {
            Audio338442.this.audioService.setPlaylist(Audio338442.this.playlist);
            Audio338442.this.audioService.startIndex = 0;
          }
          Audio338442.this.refreshPlayerUi();
          // A player paused on this playlist restarts the time blink after the redraw.
          if ((Audio338442.this.audioService != null) && (Audio338442.this.isPlayingCurrentPlaylist()) && (Audio338442.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            Audio338442.this.startBlink();
        }
        return;
      }
      if ("com.obvavik.samiyusuf.Audio338442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio338442.this.expandPlaylist();
        return;
      }
      if ("com.obvavik.samiyusuf.Audio338442.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audio338442.this.audioService == null) || ((Audio338442.this.audioService.getPlaylist() != null) && (!Audio338442.this.audioService.getPlaylist().isSamePlaylist(Audio338442.this.playlist))))
          pushToService = false;
        Playlist.RepeatMode repeatMode = Audio338442.this.getEffectiveRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio338442.this.getEffectiveShuffleMode();
        Playlist loadedPlaylist = Audio338442_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio338442.this.playlist = loadedPlaylist;
          Audio338442.this.playlist.repeatMode = repeatMode;
          Audio338442.this.playlist.shuffleMode = shuffleMode;
          Audio338442.this.syncServicePlaylist(Audio338442.this.playlist);
          Audio338442.this.refreshPlaylistAdapter();
          Audio338442.this.updateModeIcons();
          if (pushToService)
          {
            Audio338442.this.audioService.setPlaylist(Audio338442.this.playlist);
            Audio338442.this.audioService.startIndex = 0;
          }
        }
        // Called even when no playlist came back, so the spinner never outlives the expansion.
        Audio338442.this.stopRefreshAnimation();
        return;
      }
      if ((!"com.obvavik.samiyusuf.Audio338442.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.obvavik.samiyusuf.Audio338442.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = paramIntent.getStringExtra("com.obvavik.samiyusuf.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws IllegalArgumentException for a status that is not a PlaylistStatus
          // constant.
          PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(status);
          switch (localPlaylistStatus)
          {
          case ERROR_EXPANDING:
            Audio338442.this.stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
    }
  }

  /**
   * Turns player broadcasts into UI updates, but only while the service is on this screen's
   * playlist. State changes set the title, buttons, seek bar and blink, then redraw the list;
   * position changes move the seek bar; now-playing text changes set the title; errors show their
   * message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!Audio338442.this.isPlayingCurrentPlaylist())
        return;
      if ("com.obvavik.samiyusuf.broadcast.STATE_CHANGED".equals(action))
      {
        String state = paramIntent.getStringExtra("com.obvavik.samiyusuf.extra.STATE");
        paramIntent.getIntExtra("com.obvavik.samiyusuf.extra.PLAYER_TYPE", 0);
        // The state extra must be a PlaybackState constant name; valueOf throws for a null or
        // unknown value.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing:
          if (Audio338442.this.audioService != null)
            Audio338442.this.setTrackTitle(Audio338442.this.audioService.getTrackTitle());
          // Preparing already shows the pause button, so the user can stop a slow start.
          Audio338442.this.updatePlayPauseButtons(true);
          Audio338442.this.showTimeAndStopBlink();
          if (Audio338442.this.seekBar != null)
            Audio338442.this.seekBar.setProgress(0);
          Audio338442.this.setCurrentTime("0:00");
          break;
        case Stopped:
          Audio338442.this.resetSeekBar();
          Audio338442.this.updatePlayPauseButtons(false);
          Audio338442.this.showTimeAndStopBlink();
          // The title is blanked on stop unless it already shows no_track.
          if ((Audio338442.this.statusText != null) && (!Audio338442.this.statusText.equals(Audio338442.this.getString(R.string.no_track))))
            Audio338442.this.setTrackTitle("");
          break;
        case Playing:
          Audio338442.this.refreshPlayerUi();
          Audio338442.this.updatePlayPauseButtons(true);
          Audio338442.this.showTimeAndStopBlink();
          break;
        case Paused:
          Audio338442.this.updatePlayPauseButtons(false);
          Audio338442.this.startBlink();
          break;
        default:
          break;
        }
        RecyclerView.Adapter localAdapter = Audio338442.this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
        return;
      }
      if ("com.obvavik.samiyusuf.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio338442.this.seekBar != null)
        {
          int i = paramIntent.getIntExtra("com.obvavik.samiyusuf.extra.SEEK_POSITION", 0);
          Audio338442.this.seekBar.setProgress(i);
          Audio338442.this.setCurrentTime(TimeFormatter.format(i));
        }
        return;
      }
      if ("com.obvavik.samiyusuf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = paramIntent.getStringExtra("com.obvavik.samiyusuf.extra.NOW_PLAYING_TEXT");
        if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
        {
          // While stopped with a title already shown, new text is blanked so a stopped player does
          // not advertise a track; empty text becomes no_track.
          if ((Audio338442.this.audioService != null) && (Audio338442.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (Audio338442.this.statusText != null) && (!Audio338442.this.statusText.equals(Audio338442.this.getString(R.string.no_track))))
            nowPlayingText = "";
        }
        else
        {
          nowPlayingText = Audio338442.this.getString(R.string.no_track);
        }
        Audio338442.this.setTrackTitle(nowPlayingText);
        return;
      }
      if ((!"com.obvavik.samiyusuf.broadcast.TRACK_CHANGED".equals(action)) && ("com.obvavik.samiyusuf.broadcast.ERROR".equals(action)))
      {
        String errorMessage = paramIntent.getStringExtra("com.obvavik.samiyusuf.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          Audio338442.this.setTrackTitle(errorMessage);
      }
    }
  }

  // Brings the cache state of each playlist item in line with the player and the files on disk.
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set by cacheConnection before execute; the background thread reads the playlist and both
     * services through it.
     */
    Audio338442 activity;

    /**
     * Walks the playlist, stopping early if cancelled. A pinned item loses its pin when caching is
     * off or its file is gone; an unpinned DOWNLOADED item gains the pin if its file exists, else
     * returns to NONE. QUEUED items restart downloading when allowed, and PLAYING or STREAMING
     * items that are not the service's current item become STOPPED. With the service bound, the
     * current item also takes STREAMING, PLAYING or PAUSED from the player. Returns whether
     * anything changed.
     */
    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      Playlist localPlaylist = this.activity.playlist;
      boolean changed = false;
      if ((localPlaylist != null) && (this.activity.cacheService != null))
      {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean queueEnabled = CacheSettings.isDownloadAllowed();
        if (this.activity.audioService != null)
        {
          boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() is used as the current
          // item; isCurrent is only acted on together with samePlaylist.
          AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = this.activity.playlist.size();
          changed = false;
          for (int i = 0; (i < size) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = this.activity.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String uri = localAudioItem.url;
              boolean isCurrent = localAudioItem.isSameAs(currentItem);
              if (this.activity.cacheService.containsItem(uri))
              {
                CacheItem localCacheItem = this.activity.cacheService.getItem(uri);
                if (localCacheItem.pinned)
                {
                  if (!((cacheEnabled) && (this.activity.cachedFileExists(localCacheItem.fileName))))
                  {
                    this.activity.cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((cacheEnabled) && (this.activity.cachedFileExists(localCacheItem.fileName)))
                    this.activity.cacheService.setItemFlag(uri, true);
                  else
                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState state = localCacheItem.state;
                if ((queueEnabled) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem.isCacheable()) && (!localAudioItem.source.isLive()))
                    this.activity.cacheService.downloadDefault(localAudioItem.url);
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if ((samePlaylist) && (isCurrent))
              {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    service = this.activity.cacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = this.activity.cacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  // A current item that is neither playing nor paused keeps its cache state.
                  if (!this.activity.audioService.isPaused())
                    continue;
                  service = this.activity.cacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setItemState(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          int size = this.activity.playlist.size();
          changed = false;
          for (int i = 0; (i < size) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = this.activity.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String uri = localAudioItem.url;
              if (this.activity.cacheService.containsItem(uri))
              {
                CacheItem localCacheItem = this.activity.cacheService.getItem(uri);
                if (localCacheItem.pinned)
                {
                  if ((cacheEnabled) && (this.activity.cachedFileExists(localCacheItem.fileName)))
                    continue;
                  this.activity.cacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (localCacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if ((cacheEnabled) && (this.activity.cachedFileExists(localCacheItem.fileName)))
                    this.activity.cacheService.setItemFlag(uri, true);
                  else
                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService service = this.activity.cacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Redraws the list on the main thread only when the sync changed something and was not
     * cancelled.
     */
    @Override
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      if ((!isCancelled()) && (localBoolean) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }
}
