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
 * The class itself is the click listener for every player control button and the PlaylistAdapter's
 * item-click and context-menu listener; refreshPlaylistView passes this instance to the adapter
 * three times when it creates it.
 */
public class Audio338448 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Key given to each PlaylistExpander built here; it also serves as the asset folder when a
     * track info lookup runs before any playlist exists.
     */
    private static final String PLAYLIST_KEY = "Audio338448/playlist_4";
    /**
     * File name the manager receives for LOAD, SAVE and EXPAND requests, and the one the
     * download-and-play action puts in its playlist reload intent.
     */
    private static final String PLAYLIST_FILENAME = "Audio338448_playlist.json";
    /**
     * When the cache connection opens, this file becomes the cache service's current file, and the
     * records in SERVICE_CACHE_FILENAME are merged into it before the sync task runs.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String SERVICE_CACHE_FILENAME = "Audio338448_cache.dat";
    /**
     * Maximum age handed to the manager when loading the saved list: 86400000 ms is 24 × 60 × 60 ×
     * 1000, one day.
     */
    private static final long FEED_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Request codes for the storage permission request; each is also stored in
     * pendingPermissionType and maps back to a RingtoneManager type in setRingtoneWithPermission
     * and onRequestPermissionsResult (1 ringtone, 2 notification, 3 alarm).
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_ALARM_SOUND = 3;
    /**
     * Every local receiver registered in onStart adds this category to its filter.
     */
    private static final String RECEIVER_CATEGORY = Intent.CATEGORY_DEFAULT;
    /**
     * Keys for the instance state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Contents of the track info dialog (id 2). They are filled by fillTrackInfo or the metadata
     * listener, read by onPrepareDialog and saved with the instance state, so the dialog reappears
     * with the same text and scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Resource id of the app name, resolved once in onCreate and used when share text would
     * otherwise be empty; -1 means not yet resolved.
     */
    int fallbackNameId = -1;
    private static boolean trackingEnabled = true;
    /**
     * Static, so every instance of this screen shares one helper; only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel clear it.
     * onCreate uses it to load the saved list with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Sound request waiting on a confirmation dialog, the system write-settings screen or the
     * runtime permission result; -1 in both fields means nothing is pending, and every outcome
     * path resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. It is parcelled
     * into the saved state, and a non-null value on restore also counts as restoring track info in
     * onCreate.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata fetch, kept so cancelling the progress dialog or destroying the screen
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status lookup failed or came back empty; volatile so a
     * write made from a fetch callback is visible to whichever thread reads it next. It is also
     * kept in the saved state.
     */
    volatile String lastBadStreamUrl;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused by showToast, so quick repeated mode changes replace the text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint for play, pause, previous, next and the time labels; white with alpha 0xDF until
     * applyThemeColors replaces it.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from activeColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True when the resource arrays call for expansion by the manager. It selects the load path in
     * onCreate, makes onStop save the list and lets onRestart reload or re-expand it.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to play track 0 once the list and service are both ready; onCreate resets it to
     * false, and onServiceConnected and refreshPlaylistView clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * serviceBound is set only by onServiceConnected, serviceBinding as soon as bindService is
     * called; onStart binds only when both are false, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches checked when building the context menu and handling its selections;
     * shareMenuEnabled decides whether the toolbar share item stays.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The list shown here. It may be replaced by the service's own instance in onServiceConnected,
     * or by the manager's list in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Refresh item from the last options menu, or null when the menu has none or is not built yet;
     * showRefreshAction and hideRefreshAction put a spinner on it or take it off.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested while refreshMenuItem was still null, so
     * onCreateOptionsMenu can show it once the item exists; saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; a
     * non-null field means registration is already done.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Root view of the track info dialog, inflated when dialog 2 is first created; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Views looked up lazily by their setters. onStop and playTrackAt null titleView, and onStop
     * nulls seekBar, so the next update finds them again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Alternates on each blink tick so the current time label flashes while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * activity; fetch callbacks use it to swap dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Each blink tick toggles the current time label; onServiceConnected, the Paused state and a
     * reload of a paused list start it, while stopProgressTimer and onDestroy stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label is found lazily by setCurrentTimeText, so a tick that comes before any
            // time was written has no view to toggle.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Progress loop: each run copies the service position into the seek bar and time label, then
     * posts itself again after 1000 ms while the service reports playing. A null service or seek
     * bar, or playback that has stopped, ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position; the bar receives -1, which
                    // SeekBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // Posting through the seek bar queues the next tick on the UI thread one
                        // second later.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Cache service reference from cacheConnection; null until it connects, and context menu
     * actions start the service with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AdLoader adLoader;
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none. It is consumed once,
     * by onServiceConnected or refreshPlaylistView, whichever first finds both the service and the
     * list.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    /**
     * Player connection: once bound, the controls are redrawn from the service's state, then the
     * playlists are reconciled and any pending autoplay runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; the checks below allow for it
            // yielding null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls are redrawn before the playlist reconciliation, so a list mismatch at
            // this point shows the no-track state until a later refresh.
            refreshPlayerState();
            // A paused track of this list starts the blinking time label again.
            if (audioService != null && serviceHasThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // If a non-empty service list passes isSamePlaylist with ours, its instance replaces
            // ours so both sides share one current index and shuffle order. A non-empty list that
            // differs is left alone, because another list is playing. Only an empty or missing
            // service list is replaced with ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // The launch track wins over a plain autoplay request, and both are cleared so
                // neither plays twice.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Indicators are redrawn from the saved preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Cache connection: it picks the cache file, merges the service-side cache into it and then
     * reconciles cache records with the list in a background task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(CACHE_FILENAME);
            // The merge happens before the sync task starts, so the task checks the merged
            // records.
            audioCacheService.loadAndMerge(SERVICE_CACHE_FILENAME);
            cacheSyncTask = new SyncCacheTask();
            // The task reads the list and both services through host, so host must be set before
            // execute.
            cacheSyncTask.host = Audio338448.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            adLoader = null;
        }
    };
    private String statusText;
    private SyncCacheTask cacheSyncTask;

    /**
     * Builds the analytics event name "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one track. A titled track gives the title plus any artist, album and
     * year in parentheses joined by ", ", then a space and the uri when hasUri() holds; the result
     * is wrapped in the listening_to format string.
     */
    private String describeTrack(AudioItem trackItem) {
        String desc = "";
        if (trackItem != null && trackItem.title != null && trackItem.title.length() > 0) {
            String trackTitle = trackItem.title;
            String artist = trackItem.artist;
            String album = trackItem.album;
            String year = trackItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // For example title "Song" with album "Best" and year "1999" but no artist gives "Song
            // (Best, 1999)"; a title alone gives just "Song".
            if (hasArtist || hasAlbum || hasYear) {
                desc += trackTitle + " (";
                if (hasArtist) {
                    desc = desc + artist;
                    if (hasAlbum) {
                        desc = desc + ", " + album;
                    }
                    if (hasYear) {
                        desc = desc + ", " + year;
                    }
                } else if (hasAlbum) {
                    desc += album;
                    if (hasYear) {
                        desc += ", " + year;
                    }
                } else if (hasYear) {
                    desc += year;
                }
                desc += ")";
            } else {
                desc = trackTitle;
            }
            if (trackItem.hasUri()) {
                if (desc.length() > 0) {
                    desc += " ";
                }
                desc += trackItem.url;
            }
        } else if (trackItem != null) {
            String url = trackItem.url;
            if (url != null && url.length() > 0) {
                desc = trackItem.url;
            }
        }
        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    /**
     * A parent screen is reachable only when the "material" theme is enabled for this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Second permission step for setting a track as a sound: storage write access. With the
     * permission held the sound is set at once; otherwise a rationale dialog or a direct request
     * runs, and onRequestPermissionsResult finishes the job using the request type as request
     * code.
     */
    private void setRingtoneWithPermission(final int requestType, final int trackSelectedAt) {
        // Kept in fields because the dialog callbacks and the permission result arrive later and
        // need the type and track.
        pendingPermissionType = requestType;
        pendingPermissionTrack = trackSelectedAt;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(Audio338448.this, permission) != PackageManager.PERMISSION_GRANTED) {
            // The platform reports that a rationale is due, so the request waits until the user
            // accepts the explanation.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio338448.this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions =
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        ActivityCompat.requestPermissions(Audio338448.this,
                                                permissions, pendingPermissionType);
                                        break;
                                    // Any other button, like the negative one, drops the pending
                                    // request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
                return;
            }
            // No rationale needed: ask straight away and return; the result callback does the
            // rest.
            ActivityCompat.requestPermissions(Audio338448.this, new String[]{permission}, requestType);
            return;
        }

        // Permission already held: the request type picks the RingtoneManager type for
        // setRingtoneForItem.
        switch (requestType) {
            case PERMISSION_RINGTONE:
                setRingtoneForItem(trackSelectedAt, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_NOTIFICATION_SOUND:
                setRingtoneForItem(trackSelectedAt, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_ALARM_SOUND:
                setRingtoneForItem(trackSelectedAt, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Context menu dispatch. The item id carries the track index and the group id the action, as
     * set up by onCreateTrackContextMenu; every handled group returns true even when its guards
     * skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        // -1 is not a track index, so the base class handles the item.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Group 6 remembers the track and opens the progress dialog; onPrepareDialog for id 3
            // then starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        gettingTrackInfo = trackItem;
                        showDialog(3);
                    }
                }
                return true;
            // Groups 1 to 3 need two permissions: writing system settings first, then storage. A
            // missing settings permission sends the user to the system screen, and
            // onActivityResult resumes from there.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_RINGTONE, itemIndex);
                    }
                }
                return true;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_NOTIFICATION_SOUND, itemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND, itemIndex);
                    }
                }
                return true;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_ALARM_SOUND, itemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_ALARM_SOUND, itemIndex);
                    }
                }
                return true;
            // Group 4 shares the track as plain text through ACTION_SEND; describeTrack builds the
            // text, with the app name as fallback.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            shareText = describeTrack(trackItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Group 11 downloads a cacheable, non-live track and has it played afterwards. The
            // PLAY intent names the track index, playlist id, manager action prefix, title and a
            // service PendingIntent that reloads the playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next();
                        // PendingIntents whose intents differ only in extras would otherwise match
                        // an earlier one and keep its old extras.
                        int requestCode = RequestCodes.next();
                        // This local copy shadows the field for the rest of the block.
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.obvavik.samiyusuf.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.obvavik.samiyusuf.extra.TRACK_INDEX", itemIndex);
                        intent.putExtra("com.obvavik.samiyusuf.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.obvavik.samiyusuf.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.obvavik.samiyusuf.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio338448_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.obvavik.samiyusuf.extra.TITLE", title);
                        }
                        Intent loadIntent =
                                Audio338448_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.obvavik.samiyusuf.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // an explicit DOWNLOAD intent carries the uri, the autoplay flag and
                            // the play PendingIntent to the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.obvavik.samiyusuf.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obvavik.samiyusuf.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.obvavik.samiyusuf.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obvavik.samiyusuf.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Group 12 downloads without playing: the autoplay extra is false and no play intent
            // is attached.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (audioCacheService == null) {
                            Intent i = new Intent("com.obvavik.samiyusuf.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.obvavik.samiyusuf.extra.FROM_URI", audioItem.url);
                            i.putExtra("com.obvavik.samiyusuf.extra.AUTOPLAY", false);
                            startService(i);
                        } else {
                            audioCacheService.downloadDefault(audioItem.url);
                        }
                    }
                }
                return true;
            // Group 13 cancels a download only through a bound cache service; without one the
            // selection does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;
            // Groups 14 and 15 play the chosen track through playTrackAt.
            case 14:
            case 15:
                playTrackAt(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Groups 16 and 17 act only when the service holds this list and the chosen row is its
            // current track, so pausing or stopping from another row does nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean canUseItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (canUseItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean canUseItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (canUseItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    // When this list is the one playing, the player is reset and rewound to 0
                    // before the saved position is zeroed. In both branches the rows are redrawn.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    boolean wasCached = false;
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUrl(itemIndex), 0);
                        }
                        wasCached = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUrl(itemIndex), 0);
                        wasCached = true;
                    }
                    if (wasCached) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Group 19 deletes the cached file for the track, directly through a bound cache
            // service or by starting it with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent i = new Intent("com.obvavik.samiyusuf.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.obvavik.samiyusuf.extra.FROM_URI", audioItem.url);
                            startService(i);
                        } else {
                            audioCacheService.deleteCached(audioItem.url);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Writing system settings needs user consent from API 23 (M) on; earlier versions need no
     * runtime check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First permission step: explain, then open the system write-settings screen for this package.
     * Request code 50 brings control back to onActivityResult, which checks canWriteSettings again
     * and continues with the storage step.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackSelectedAt) {
        pendingPermissionType = requestType;
        pendingPermissionTrack = trackSelectedAt;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.obvavik.samiyusuf"));
                                startActivityForResult(i, 50);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast is created on first use and
     * its text replaced.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Repeat mode from preferences first. loadRepeatModePref returns null only when the
     * preferences object is null, and a missing key yields OFF, so the playlist and service modes
     * are consulted only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the missing-key default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Sets up controls and the list, restores dialog state, then picks how the list is obtained:
     * expandable lists go to the manager, others are built here. Services are bound later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio338448_activity_title);
        // The controls layout is swapped into the stub; NO_ID leaves the inflated root with the id
        // from its own layout. A failed inflate hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
        // buttons only need their click listener.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The adapter is attached later by refreshPlaylistView, once a list exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once per instance.
        if (fallbackNameId == -1) {
            fallbackNameId = AppInfo.getNameId(this);
        }
        boolean restoringTrackInfo;
        // A pending track info fetch counts as restoring too, which changes the max age used when
        // loading the list below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            // Key used as it stands; it pairs with the one written in onSaveInstanceState.
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The restored title is written to the view at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The launch track is played once; a recreated screen does not start it again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 starts off for every new instance; only the launch extra above can
        // request a track.
        pendingAutoPlay = false;
        // While the manager is not already loading or expanding, the list is chosen now. An
        // expandable list is loaded from its saved file with a one-day max age, or 0 when a track
        // info dialog is being restored; any other list is built synchronously from the four
        // resource arrays.
        if (!Audio338448_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio338448_track_types,
                    R.array.Audio338448_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? FEED_MAX_AGE_MILLISECS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_KEY;
                expander.withResources(this,
                        R.array.Audio338448_track_files,
                        R.array.Audio338448_track_titles,
                        R.array.Audio338448_track_descriptions,
                        R.array.Audio338448_track_types);
                expander.buildMode = Playlist.BuildMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name serves as the playlist id.
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                // Creates the adapter; a launch track may start from here if the service is
                // already bound.
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio338448_track_types, R.array.Audio338448_track_files);
            }
            // An expansion in progress shows the refresh spinner now, or defers it until the menu
            // exists.
            if (Audio338448_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation at creation time is stored in lastRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 means no toolbar text color yet, so the active color comes from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Two managed dialogs: 2 shows track info from the trackInfo fields, 3 is an indeterminate
     * progress dialog shown while onPrepareDialog fetches those fields. Other ids go to the base
     * class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated without a parent and kept in trackInfoView; onPrepareDialog fills it
                // each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait cancels the fetch and removes dialog 3, so the next
                // showDialog(3) builds a fresh dialog and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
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
     * The running fetch is cancelled, and the pending item and service reference dropped, before
     * the base class tears the screen down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        // The blink loop holds this screen, so it ends with it.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Dialog 2: each section (artist, album, year, stream status, description) shows its heading,
     * divider and text only when its value is non-empty. Dialog 3: starts the fetch that later
     * replaces it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // For example artist "A" with an empty album shows the artist section and hides
                // the album heading, divider and text.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog is laid out; before
                            // layout the content has no height and scrollTo would stop at 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Fetch strategy by source: live streams use MetadataFetchTask for the stream status,
            // asset tracks read tags through an AssetFileDescriptor, and anything else reads them
            // from its uri with RemoteMetadataTask. Each successful path ends in dialog 2.
            final AudioItem requestedItem = gettingTrackInfo;
            if (requestedItem != null) {
                if (requestedItem.source.isLive()) {
                    // A live stream whose last status lookup came back empty (its uri is in
                    // lastBadStreamUrl) is not fetched again. It gets the empty info straight away
                    // instead.
                    if (differsFromLastError(requestedItem.url)) {
                        gettingTrackInfo = requestedItem;
                        MetadataFetchTask.DownloadListener shoutcastListener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onMetadataFetched(ShoutcastInfo info) {
                                // remember a stream whose status page could not be read
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    lastBadStreamUrl = requestedItem.url;
                                }
                                showTrackInfo(requestedItem, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only codes -3 and -1 mark the stream as bad; other error codes
                                // leave lastBadStreamUrl as it was.
                                if (code == -3 || code == -1) {
                                    lastBadStreamUrl = requestedItem.url;
                                }
                            }
                        };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{requestedItem.url});
                        return;
                    }
                    showTrackInfo(requestedItem, ShoutcastInfo.empty());
                    return;
                }
                gettingTrackInfo = requestedItem;
                // Shared by the asset and remote paths. With no details, the item's own title is
                // shown and artist, album and year are empty; the description comes from the item
                // in every case.
                TrackInfoListener metadataListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackDetails d) {
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(3);
                        // A details object with a null or empty title also falls back to the
                        // item's title.
                        trackInfoTitle = d != null && d.title != null && d.title.length() > 0 ? d.title : requestedItem.title;
                        trackInfoAlbum = d != null ? d.album : "";
                        trackInfoArtist = d != null ? d.artist : "";
                        trackInfoYear = d != null ? d.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = requestedItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (requestedItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = requestedItem.url;
                        // A screen restored while its list still loads has no playlist yet.
                        String folder = playlist != null ? playlist.folder : PLAYLIST_KEY;
                        // The asset path is folder plus "/" plus the uri when a folder is
                        // set. For example, folder "audio" and uri "a.mp3" give "audio/a.mp3";
                        // with a null or empty folder it is just "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // The descriptor is opened here, so a missing asset throws before the task
                        // starts.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the info is built from the item alone,
                        // as for a stream with no status.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(requestedItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteMetadataTask streamTask = new RemoteMetadataTask(metadataListener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{requestedItem.url});
                return;
            }
            // With no item to look up, the progress dialog is removed and a toast explains it.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio338448.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * The list's scroll position is saved each time the screen loses focus, ahead of any stop or
     * destroy.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the screen is being recreated for a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the status text and the spinner flags. The scroll offset
     * is read from the live dialog and written only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only while a fetch is pending; onCreate treats its presence as a
        // restore of track info.
        if (gettingTrackInfo != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player and cache services once per start and registers the local receivers, then
     * redraws the controls. If the service is not connected yet, the redraw shows the no-track
     * state and onServiceConnected redraws again.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action is part of the bind intent; BIND_AUTO_CREATE creates each service
            // if it is not running.
            Intent intent = new Intent("com.obvavik.samiyusuf.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvavik.samiyusuf.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same serviceBinding guard as the player.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error.
            IntentFilter receiverFilter = new IntentFilter("com.obvavik.samiyusuf.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.obvavik.samiyusuf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.obvavik.samiyusuf.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.obvavik.samiyusuf.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.obvavik.samiyusuf.broadcast.ERROR");
            receiverFilter.addCategory(RECEIVER_CATEGORY);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Success and error results from SetRingtoneService.
            String action = "com.obvavik.samiyusuf.SetRingtoneService.RINGTONE_SET";
            IntentFilter receiverFilter = new IntentFilter(action);
            action = "com.obvavik.samiyusuf.SetRingtoneService.ERROR";
            receiverFilter.addAction(action);
            receiverFilter.addCategory(RECEIVER_CATEGORY);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, receiverFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Manager results for load, failed load, save, expansion and errors.
            String action = "com.obvavik.samiyusuf.Audio338448.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter receiverFilter = new IntentFilter(action);
            action = "com.obvavik.samiyusuf.Audio338448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            receiverFilter.addAction(action);
            action = "com.obvavik.samiyusuf.Audio338448.PlaylistManager.broadcast.PLAYLIST_SAVED";
            receiverFilter.addAction(action);
            action = "com.obvavik.samiyusuf.Audio338448.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            receiverFilter.addAction(action);
            action = "com.obvavik.samiyusuf.Audio338448.PlaylistManager.broadcast.ERROR";
            receiverFilter.addAction(action);
            receiverFilter.addCategory(RECEIVER_CATEGORY);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
            }
        }
        refreshPlayerState();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters every receiver. Dropping titleView and
     * seekBar makes the next refresh look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            if (!Audio338448_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for its connection, or whose service was lost, is unbound as well.
        // Both flags are reset so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
        }
        if (cacheBound || serviceBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        serviceBinding = false;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        // The spinner and any deferred spinner request are cleared while the screen is hidden.
        hideRefreshAction();
    }

    /**
     * -1 means no swatch color; otherwise the controls bar takes the toolbar color. The toolbar
     * text color becomes the active tint.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * The whole screen, including the controls stub and the recycler, comes from audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Player broadcasts are ignored unless the service holds this screen's list, so playback of
     * another list does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!serviceHasThisPlaylist()) {
                return;
            }
            if ("com.obvavik.samiyusuf.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obvavik.samiyusuf.extra.STATE");
                intent.getIntExtra("com.obvavik.samiyusuf.extra.PLAYER_TYPE", 0);
                // The state name must match a PlaybackState constant; valueOf throws on a missing
                // or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing: the new title shows, the pause button appears, blinking stops and
                    // progress goes back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: progress resets and the title clears unless it already reads
                    // no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopProgressTimer();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: refreshPlayerState restarts the one-second progress loop, and
                    // blinking left from a pause is stopped.
                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopProgressTimer();
                        break;
                    // Paused: the time label starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.samiyusuf.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obvavik.samiyusuf.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.obvavik.samiyusuf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped and the title is something other than no_track.
                String nowPlayingText =
                        intent.getStringExtra("com.obvavik.samiyusuf.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.obvavik.samiyusuf.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obvavik.samiyusuf.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message; a missing message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.obvavik.samiyusuf.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Manager results. A loaded or expanded list replaces the current one, keeps the current
     * shuffle and repeat modes, takes over the service's position and playback state through
     * setPlaylistPreservingState, and is set on the service again when the service was using this
     * list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.samiyusuf.Audio338448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The check runs before playlist is replaced, against the old list. A null service
                // gives false, a service without a list gives true, and a service holding another
                // list gives false.
                boolean serviceUsingList = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceUsingList = false;
                }
                // Modes are read before the swap because getRepeatMode and getShuffleMode may fall
                // back to the old playlist.
                Playlist.RepeatMode currRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio338448_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currRepeatMode;
                    playlist.shuffleMode = currShuffleMode;
                    setPlaylistPreservingState(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // A freshly loaded list is saved back through the manager.
                    savePlaylist();
                    if (serviceUsingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The controls are redrawn for the new list, and a paused track on it starts
                    // the blinking label.
                    refreshPlayerState();
                    boolean serviceHasThisPlaylist = serviceHasThisPlaylist();
                    if ((audioService != null) && serviceHasThisPlaylist) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.obvavik.samiyusuf.Audio338448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is expanded from the resources.
                expandPlaylist();
            } else if ("com.obvavik.samiyusuf.Audio338448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsingList = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceUsingList = false;
                }
                Playlist.RepeatMode currRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio338448_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currRepeatMode;
                    playlist.shuffleMode = currShuffleMode;
                    setPlaylistPreservingState(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (serviceUsingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager had no list to return.
                hideRefreshAction();
            } else if ("com.obvavik.samiyusuf.Audio338448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obvavik.samiyusuf.Audio338448.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name, and valueOf throws on an unknown one; only
                // ERROR_EXPANDING hides the spinner.
                String statusName = intent.getStringExtra(
                        "com.obvavik.samiyusuf.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
     * Both buttons share one listener, which tells them apart by its which argument; cancelling
     * the dialog calls cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Tints the controls. A base color other than -1 becomes the active color; with -1 it is the
     * contrast color of the toolbar theme, if one is set. The inactive color is a tint of the
     * active color under the toolbar theme.
     */
    private void applyThemeColors(int baseActiveColor) {
        if (baseActiveColor != -1) {
            this.activeColor = baseActiveColor;
        } else {
            int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.themeWrapper(this, toolbarTheme);
                this.activeColor = ThemeUtils.contrastOf(toolbarContext);
            }
        }
        // Starts equal to the active color and stays so when the theme has no toolbar_theme
        // attribute (0).
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.themeWrapper(this, toolbarTheme);
            inactiveColor = ThemeUtils.tintFor(toolbarContext, this.activeColor);
        }
        ImageView indicator = (ImageView) findViewById(R.id.play);
        if (indicator != null) {
            indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.pause);
        if (indicator != null) {
            indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        ImageView button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not live, and for a ringtone the device has telephony. Each failure shows a toast
     * and returns; only then does SetRingtoneService receive the track, its folder and the type.
     */
    private void setRingtoneForItem(int trackSelectedAt, int type) {
        if (!isExternalStorageMounted()) {
            String ringtoneName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneName),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem tappedItem = null;
        if (playlist != null) {
            // An out-of-range index leaves tappedItem null, which gives the could-not-get-item
            // toast below.
            if (playlist.isValidIndex(trackSelectedAt)) {
                tappedItem = playlist.getItem(trackSelectedAt);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (tappedItem != null) {
            if (tappedItem.source.isLive()) {
                String ringtoneName = getRingtoneTypeName(type);
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, ringtoneName),
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        // Only the ringtone type needs telephony; notification and alarm sounds are still allowed
        // on such devices.
        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.obvavik.samiyusuf.SetRingtoneService.AUDIO_ITEM", tappedItem);
        i.putExtra("com.obvavik.samiyusuf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.obvavik.samiyusuf.SetRingtoneService.RINGTONE_TYPE", type);
        startService(i);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException. Callers here pass one of the three handled types.
     */
    private String getRingtoneTypeName(int type) {
        int stringResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResId);
    }

    /**
     * Looks the label up once and caches it; without the view the text is dropped.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so it is still saved, restored and
     * compared against no_track.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Plays a track of this list: marks it current, hands the list to the service and sends a PLAY
     * intent with the index. Nothing is sent while the adapter has no item at that index or the
     * service is not connected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The item is read through the adapter, so a list whose adapter is not attached yet
            // cannot be played.
            item = (AudioItem) adapter.getItem(index);
        }
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.obvavik.samiyusuf.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing titleView makes refreshPlayerState write the service's title afresh.
        titleView = null;
        // If the service connection is gone, the play intent itself is used to bind again;
        // otherwise the controls are redrawn at once.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerState();
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it afterwards. The
     * manager's current playlist is seeded with a list built from key, modes and id only, since
     * the resource ids travel as extras. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obvavik.samiyusuf.Audio338448.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio338448_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.buildMode = Playlist.BuildMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio338448_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio338448_track_files);
        intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio338448_track_titles);
        intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio338448_track_descriptions);
        intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio338448_track_types);
        intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner shows now, or once the menu exists.
        showRefreshAction();
    }

    /**
     * The list reaches the manager through its static current playlist; the intent only names the
     * file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obvavik.samiyusuf.Audio338448.PlaylistManager.action.SAVE", null, this,
                Audio338448_PlaylistManager.class);
        intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio338448_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Attaches or updates the adapter, restores the scroll position, then runs any pending
     * autoplay if the service is bound. Playback starts only when the service is stopped, or
     * paused on a different list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio338448));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                // The launch track is cleared even when it does not play. For example
                // AutoPlayTrack 3 while the service is playing this list: it is neither stopped
                // nor paused on another list, so track 3 is skipped.
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // Without a request nothing more happens and pendingAutoPlay stays as it is.
                    if (!pendingAutoPlay) {
                        return;
                    }
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrackAt(0);
                    }
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Private preferences file holding the shuffle (PLAYLIST_MODE) and repeat (REPEAT_MODE)
     * choices.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obvavik.samiyusuf.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * valueOf throws if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistMode =
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(playlistMode);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistMode =
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistMode);
        }
        return shuffleMode;
    }

    /**
     * Uses this activity's own preferences file; without a saved value the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the list's
     * playback state and current index; commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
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
     * Tells whether the service holds the same playlist as this screen, whether or not audio is
     * playing. It is false while either side is null.
     */
    private boolean serviceHasThisPlaylist() {
        boolean isCurrentPlaylist = false;
        boolean canMatch = audioService != null && playlist != null;
        if (canMatch) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
        }
        return isCurrentPlaylist;
    }

    /**
     * A device counts as phone-capable unless its telephony manager reports PHONE_TYPE_NONE; a
     * missing telephony service also counts as capable.
     */
    private boolean isPhoneCapable() {
        boolean result = true;
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tel != null) {
            int phoneType = tel.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; read-only or removed storage
     * gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Puts a progress view on the refresh item; without the item yet, the request is remembered in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean waitingForMenu = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            waitingForMenu = false;
        }
        startProgressWhenReady = waitingForMenu;
    }

    /**
     * Clears the progress view and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service. When the service
     * holds this list, position and duration come from it and the progress loop and seek listener
     * are set up; otherwise everything resets to the no-track state.
     */
    private void refreshPlayerState() {
        // Looked up on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null &&
                serviceHasThisPlaylist()) {
            seekBar.setEnabled(true);
            boolean isStarted = audioService.hasTrack();
            // Without a loaded track only the bar is zeroed; the times and title are left as they
            // were.
            if (isStarted) {
                int duration = audioService.getDuration();
                // The bar's range equals the track duration, so progress values share units with
                // getPosition and seekTo.
                seekBar.setMax(duration);
                boolean noTrackSet = (statusText != null && statusText.equals(getString(R.string.no_track)));
                // The title is rewritten only when no title view is cached, no text was ever set,
                // or it shows no_track, so a status or error text already on screen stays.
                if (titleView == null || statusText == null || noTrackSet) {
                    String title = audioService.getTrackTitle();
                    setTrackTitle(title);
                }
                int position = audioService.getPosition();
                String timeText = "0:00";
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(timeText);
                duration = audioService.getDuration();
                timeText = "0:00";
                // A duration of -1 shows 0:00.
                if (duration != -1) {
                    timeText = TimeFormatter.format(duration);
                }
                setTotalTimeText(timeText);
                boolean playing = audioService.isPlaying();
                if (playing) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on every refresh. Only user drags seek, and only while the
            // service holds this list, though the label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (serviceHasThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String timeString = TimeFormatter.format(progress);
                        setCurrentTimeText(timeString);
                    }
                }
            });
            // Play or pause follows the service's playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopProgressTimer();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Zeroes the bar and the label without touching the maximum or the title.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Redraws both indicators from the current modes, preferences first.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Exactly one of play and pause is shown: pause only while playing this screen's list, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingOnCurrentList = isPlaying && serviceHasThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingOnCurrentList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingOnCurrentList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops blinking and makes the label visible, since a blink tick may have left it hidden.
     * Without a label view nothing happens, the stop included.
     */
    private void stopProgressTimer() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False for a null uri or the uri of the last failed stream, so those get empty info without a
     * new lookup.
     */
    private boolean differsFromLastError(String url) {
        return url != null && !url.equals(lastBadStreamUrl);
    }

    /**
     * Fills the dialog fields for a stream or a track without tags. With status info the title
     * gets the stream name appended, and the status text lists online state, listeners, peak,
     * maximum and bitrate, one per row. Artist, album and year are cleared.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // info is compared by identity with the ShoutcastInfo.empty() instance.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // For example title "Song" and name "Radio" give "Song", two line separators, then
            // "Radio"; an empty name leaves just "Song".
            trackInfoTitle = info.getName().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getName() : item.title;
            // A non-zero status reads as online, zero as offline.
            String status = getString(info.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
            shoutcast = status + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator
                    + maxListeners + lineSeparator + bitrate;
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a fetch: clears the task and item at once, then posts the swap from the progress dialog
     * to the info dialog through uiHandler, so the dialog calls run on the handler's thread
     * whichever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastError(item.url);
                }
            });
        }
    }

    /**
     * Moves the service's position and state onto a newly loaded instance of the list before
     * handing it to the service. A service list that neither matches the old instance nor is the
     * same list as the new one belongs to other playback and is left alone.
     */
    private void setPlaylistPreservingState(Playlist playlist) {
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    // When the service list still matches the old instance, only the playback
                    // state is copied below.
                    if (!servicePlaylist.matches(this.playlist)) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            return;
                        }
                        // The service's index is kept when the item at it is the service's current
                        // item; otherwise the current item is searched in the new list, by item
                        // and then by uri. For example index 4 holding another item, with the
                        // current item found at 6, makes 6 current.
                        int currItemIndex = servicePlaylist.getCurrentIndex();
                        if (currItemIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currItemIndex), audioService.getCurrentItem())) {
                            AudioItem selectedItem = audioService.getCurrentItem();
                            if (selectedItem != null) {
                                currItemIndex = playlist.indexOf(selectedItem);
                                if (currItemIndex == -1) {
                                    currItemIndex = playlist.indexOf(selectedItem.url);
                                }
                            } else {
                                currItemIndex = -1;
                            }
                        }
                        // An index of -1 or out of range leaves the new list's index as it was.
                        if (playlist.isValidIndex(currItemIndex)) {
                            playlist.setCurrentIndex(currItemIndex);
                        }
                    }
                    // Playback state is copied for every service list that reaches this point.
                    playlist.playbackState = audioService.getPlaybackState();
                }
                // Reached when the service has no list or after the checks above; the new list
                // then replaces the service's.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
            }
        }
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, then saves it as
     * PLAYLIST_MODE and shows the toast. On SHUFFLE this list is reshuffled, and the service list
     * only when this screen has no list or isSameAs does not hold against it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.isSameAs(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable with the active tint; SEQUENTIAL and any other mode show
     * the plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and this list, redraws the icon, saves REPEAT_MODE and
     * shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the repeat icon, both in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(primaryColor);
                    color = activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Row taps play the track; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. Each entry's group id picks the action in onContextItemSelected
     * and its item id is the track index; entries depend on feature switches, telephony,
     * cacheability, whether the cache service is bound and whether the row is the service's
     * current track.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemSelectedAt) {
        if (playlist != null && playlist.isValidIndex(itemSelectedAt)) {
            AudioItem trackItem = playlist.getItem(itemSelectedAt);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                // Track info is offered only for a track that exists; otherwise a generic header
                // is used.
                menu.add(6, itemSelectedAt, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, itemSelectedAt, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, itemSelectedAt, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, itemSelectedAt, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemSelectedAt, 0,
                        R.string.audio_context_menu_share);
            }
            // Download entries only for cacheable tracks that are not live streams.
            if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                menu.add(11, itemSelectedAt, 0, R.string.audio_context_menu_download_play);
                menu.add(12, itemSelectedAt, 0, R.string.audio_context_menu_download);
            }
            if (trackItem != null && audioCacheService != null) {
                menu.add(13, itemSelectedAt, 0, R.string.audio_context_menu_cancel_download);
            }
            // Play is offered for every valid index.
            menu.add(14, itemSelectedAt, 0, R.string.audio_context_menu_play);
            // playlist is known non-null here from the check above.
            boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(itemSelectedAt);
            if (isCurrent) {
                menu.add(16, itemSelectedAt, 0, R.string.audio_context_menu_pause);
                menu.add(17, itemSelectedAt, 0, R.string.audio_context_menu_stop);
            }
            // Rewind needs the player, and either the row is current or the cache service is bound
            // to reset a saved position.
            if (audioService != null && (isCurrent || audioCacheService != null)) {
                menu.add(18, itemSelectedAt, 0, R.string.audio_context_menu_rewind);
            }
            if (trackItem != null) {
                menu.add(19, itemSelectedAt, 0, R.string.audio_context_menu_delete_cached);
            }
        }
    }

    /**
     * Code 50 is the write-settings screen. Its result code is ignored and canWriteSettings is
     * checked instead; on success the storage step continues with the remembered request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio338448_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player controls. Play hands this list to the service and plays its current index. Previous
     * and next go through the service when it holds this list; otherwise they only move this
     * list's selection and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService == null) {
                    return;
                }
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no list the index sent is 0.
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.obvavik.samiyusuf.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.obvavik.samiyusuf.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (serviceHasThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (serviceHasThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The button toggles between SEQUENTIAL and SHUFFLE, with a toast for the new
                // state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode nextMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its toast.
                switch (nextMode) {
                    case OFF:
                        nextMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(nextMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        nextMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(nextMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        nextMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(nextMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Inflates the options menu. Share is pinned to the toolbar or removed; refresh stays only
     * when needRefreshAction is set, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Refresh saves the scroll position and re-expands the list. Share sends the service's track
     * title and uri, or describeTrack of this list's current item when the service has no track,
     * falling back to the app name. Mode items apply their mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        } else if (itemId == R.id.share) {
            Intent shareIntent = null;
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String selectedTitle = audioService.getTrackTitle();
                // The no_track placeholder is not used as share text.
                if (selectedTitle != null && selectedTitle.length() > 0 && !selectedTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, selectedTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeTrack(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackNameId));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            // The shuffle items stay unhandled here, so the base class also receives them.
            handled = false;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat items count as handled only when a list exists; otherwise they go to the base
            // class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                boolean isSequential = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
                int menuItemId = isSequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default choice for any unlisted mode.
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound request type from setRingtoneWithPermission. Only the first
     * grant result is checked, and an empty result sets nothing; other codes go to the base class,
     * and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Ads are shown in the content area again when the base class reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.show(Audio338448.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Only expandable lists react. A manager status of EXPANDED runs the expansion again; SAVED
     * reloads the file with the one-day max age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio338448_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(FEED_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Asks the manager to load the saved file, passing the given age limit in milliseconds. The
     * answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylistWithMaxAge(long maxFileAgeMillisecs) {
        Intent intent = new Intent("com.obvavik.samiyusuf.Audio338448.PlaylistManager.action.LOAD",
                null, this, Audio338448_PlaylistManager.class);
        intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.obvavik.samiyusuf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillisecs);
        startService(intent);
    }

    /**
     * Reconciles the cache service's records with this list off the UI thread and reports whether
     * any record changed. With the player bound it also resets stale playing states and marks the
     * current track; without it only the pinned and downloaded records are checked.
     */
    final class SyncCacheTask extends AsyncTask {

        /**
         * Set by the creator before execute; every read in doInBackground goes through it.
         */
        Audio338448 host;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Becomes true whenever a record is rewritten, which tells onPostExecute to redraw.
            boolean changed = false;
            if (host.playlist != null && host.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queuedEnabled = CacheSettings.isDownloadAllowed();
                if (host.audioService != null) {
                    boolean sameAsCurrentList = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // When the service plays another list, sameAsCurrentList is false, so no row
                    // is marked as the current track.
                    AudioItem currentItem = sameAsCurrentList ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int size = host.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // onStop cancels the task; this check ends the loop at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = host.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        boolean sameAsCurrentItem = item.isSameAs(currentItem);
                        if (host.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = host.audioCacheService.getItem(uri);
                            // A pinned record loses its flag when caching is disabled or its
                            // file path is empty or no longer exists on disk.
                            if (cacheItem.pinned) {
                                boolean downloadedAndEnabled = cacheEnabled && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!downloadedAndEnabled) {
                                    host.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloadedAndEnabled = cacheEnabled && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (downloadedAndEnabled) {
                                    host.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    host.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads are restarted only when downloads are allowed and
                            // the track is cacheable and not live.
                            if (queuedEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLive()) {
                                    host.audioCacheService.downloadDefault(item.url);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                boolean shouldUpdate = !sameAsCurrentList || !sameAsCurrentItem;
                                if (shouldUpdate) {
                                    host.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track takes STREAMING or PLAYING while the service plays and
                        // PAUSED while it is paused; in any other state its record is left alone.
                        if (sameAsCurrentList && sameAsCurrentItem) {
                            CacheItem.CacheState newState;
                            if (host.audioService.isPlaying()) {
                                newState = host.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (host.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            host.audioCacheService.setItemState(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the player only the pinned and downloaded checks run.
                    int size = host.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = host.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        if (host.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = host.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                boolean downloadedAndEnabled = cacheEnabled && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!downloadedAndEnabled) {
                                    host.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloadedAndEnabled = cacheEnabled && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (downloadedAndEnabled) {
                                    host.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    host.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Redraws the rows only when the task finished uncancelled, found changes and the recycler
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
