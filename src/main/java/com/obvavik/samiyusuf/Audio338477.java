/*
 * Shows one playlist screen and drives the shared audio player from it. onCreate builds the
 * controls and the list and restores any pending track-info state. It then either asks the
 * playlist manager service to load the saved list or builds the list directly from the resource
 * arrays; the manager answers by broadcast. onStart binds AudioService and registers both
 * receivers, and onStop saves the list and undoes both, so the service and the broadcasts are used
 * only between the two. Track info runs through managed dialogs: dialog 3 starts a lookup in
 * onPrepareDialog, and the nested listeners fill the trackInfo fields before dialog 2 shows them.
 */
package com.obvavik.samiyusuf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The Audio338477 screen: its tracks in a list, kept by Audio338477_PlaylistManager when the list holds a feed
 * (loaded when at most a day old, else expanded from the arrays and saved). A tap plays the track through
 * AudioService; a long press offers Track info (dialog 3 while it is fetched, then dialog 2, filled by the nested
 * listeners and runnables below). The music controls send AudioService's actions and follow its state.
 */
public class Audio338477 extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    /**
     * Prefix of the manager's action and broadcast names; the filter in onStart and the test in
     * playlistReceiver build the same full names from it, such as MANAGER plus
     * "broadcast.PLAYLIST_NOT_LOADED".
     */
    private static final String MANAGER = "com.obvavik.samiyusuf.Audio338477.PlaylistManager.";
    /**
     * Prefix of the extra keys put on every intent sent to the manager.
     */
    private static final String EXTRA = "com.obvavik.samiyusuf.PlaylistManager.extra.";
    /**
     * LOAD, EXPAND and SAVE all pass this same name, so a saved or expanded list is the one the
     * next LOAD reads.
     */
    private static final String FILENAME = "Audio338477_playlist.json";
    /** The asset folder of the bundled tracks, the expander key. */
    private static final String FOLDER = "Audio338477/playlist_2";

    /**
     * Text of dialog 2, kept in fields and in the saved state so that dialog 2 can be refilled
     * after recreation; a null or empty value hides its section.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True while dialog 2 is open; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /** The url of the last stream whose status page held no info; it is not fetched again. */
    volatile String lastBadStreamUrl;
    /**
     * The lookup under way, cancelled on destroy and when dialog 3 is cancelled; null when no
     * lookup runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose lookup dialog 3 starts. The context menu sets it, and it is cleared when a result
     * is shown or dialog 3 is cancelled. It is saved, so a recreated screen starts the lookup
     * again.
     */
    AudioItem trackInfoItem;
    /**
     * Scroll offset of dialog 2, read in onSaveInstanceState and applied again in onPrepareDialog;
     * each new result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Content of dialog 2, inflated in onCreateDialog; null until dialog 2 is first created.
     */
    private View trackInfoView;
    /**
     * Created on the thread that builds the screen, so its posts run there; showTrackInfo and the
     * error paths post through it.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private PlaylistAdapter adapter;
    private Playlist playlist;
    /**
     * Whether the arrays name a feed to expand. It decides between loading through the manager and
     * building directly, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Null outside a service connection; callers check it before use.
     */
    private AudioService audioService;
    /**
     * What bindService returned, so onStop only unbinds a binding that was made.
     */
    private boolean serviceBound;
    private SeekBar seekBar;

    /** Moves the seek bar and the elapsed time on each second while the service plays. */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // refreshControls posts this again one second later while the player plays, so the
            // chain keeps itself going and stops at the first refresh that finds it not playing.
            refreshControls();
        }
    };

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this app's ServiceBinder, and its reference holds the service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // The list may have been shown before the service connected, so it is shown again to
            // match it against the service's list.
            if (playlist != null)
                showPlaylist(playlist);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here on the controls act as if there were no service.
            audioService = null;
        }
    };

    /**
     * Only LOADED, NOT_LOADED and EXPANDED are taken: SAVED needs nothing, and on ERROR the siblings only stop
     * their refresh spinner, which this screen has not.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means no saved list could be used, so the list is expanded from the
            // arrays; LOADED and EXPANDED both leave the result as the manager's current list.
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
                expandPlaylist();
            else
                showPlaylist(Audio338477_PlaylistManager.getCurrentPlaylist());
        }
    };

    /** Each change of the player redraws the rows and the controls, so the playing mark and the times follow it. */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every state or position broadcast redraws all rows.
            adapter.notifyDataSetChanged();
            refreshControls();
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio338477_activity_title);
        // Inflates the shared music controls into the stub; NO_ID lets the inflated root keep its
        // own id from the layout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.music_controls);
        controls.setInflatedId(View.NO_ID);
        controls.inflate();
        // One click handler serves every control; onClick tells them apart by view id.
        for (int id : new int[] {R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
            findViewById(id).setOnClickListener(this);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only a user's drag seeks, and only while the service plays this screen's list;
                // setProgress from refreshControls arrives with fromUser false and so never seeks.
                if (fromUser && isPlayingCurrentPlaylist())
                    audioService.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio338477);
        recyclerView.setAdapter(adapter);
        // Restores the track-info state so that a pending lookup or an open dialog 2 survives
        // recreation; the managed dialogs are shown again and prepared from these fields.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Stored under the key "LastBad7Html", which onSaveInstanceState also writes; the two
            // keys must stay the same.
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
        }
        // Decides which path below runs; the same flag later decides whether onStop saves.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio338477_track_types, R.array.Audio338477_track_files);
        // While the manager is loading or expanding, its broadcast brings the list.
        if (!Audio338477_PlaylistManager.isLoadingOrExpanding(this)) {
            // With a feed, the list comes from the saved file through the manager's broadcast. The
            // usual age limit is 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
            if (playlistExpandable) {
                // The saved list is taken at any age while track info is being restored.
                startService(new Intent(MANAGER + "action.LOAD", null, this, Audio338477_PlaylistManager.class)
                        .putExtra(EXTRA + "FILENAME", FILENAME)
                        .putExtra(EXTRA + "MAX_AGE_MILLISECS", showingTrackInfo || trackInfoItem != null ? 0L : 86400000L));
            } else {
                // Without a feed there is nothing to expand or save, so the list is built at once
                // from the four arrays.
                showPlaylist(newExpander().withResources(this, R.array.Audio338477_track_files, R.array.Audio338477_track_titles,
                        R.array.Audio338477_track_descriptions, R.array.Audio338477_track_types).build());
            }
        }
    }

    private Playlist.PlaylistExpander newExpander() {
        // Every build for this screen uses the asset folder as key and the class name as id, so
        // loaded, expanded and directly built lists all carry the same id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = FOLDER;
        expander.buildMode = Playlist.BuildMode.AUTOMATIC;
        expander.playlistId = getClass().getName();
        return expander;
    }

    /**
     * The manager rebuilds its current list from the arrays; the expanded list is saved under the name that LOAD
     * reads.
     */
    private void expandPlaylist() {
        // Set before EXPAND starts, because the manager rebuilds its current list.
        Audio338477_PlaylistManager.setCurrentPlaylist(newExpander().build());
        startService(new Intent(MANAGER + "action.EXPAND", null, this, Audio338477_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio338477_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio338477_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio338477_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio338477_track_types)
                .putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /**
     * Shows list in the rows, with the shuffle and repeat modes saved by the audio screens. When the service holds
     * the same list, its instance is shown, so its cursor and state mark the rows; a service without a list gets
     * this one.
     */
    private void showPlaylist(Playlist list) {
        // The modes come from the preferences shared by the audio screens, defaulting to
        // SEQUENTIAL and OFF. They are put on the incoming list before it is compared, so a
        // freshly loaded list takes the last choice.
        SharedPreferences prefs = getSharedPreferences("com.obvavik.samiyusuf.AudioActivity", MODE_PRIVATE);
        list.shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", "SEQUENTIAL"));
        list.repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", "OFF"));
        Playlist held = audioService != null ? audioService.getPlaylist() : null;
        // When the service already holds a matching list, that instance is kept, so this screen
        // and the service share one cursor and one state.
        playlist = list.matches(held) ? held : list;
        // A service with no list gets this one at index 0, so play has a list to start.
        if (audioService != null && held == null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
        adapter.setPlaylist(playlist);
        refreshControls();
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service's list is the same playlist as the one shown; a service
        // playing another screen's list leaves these controls idle.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** The title, times and seek bar of the service's track while it plays this list, else "No track". */
    private void refreshControls() {
        // Anything other than a track of this list gives position and duration 0, a disabled seek
        // bar and the play button.
        boolean current = isPlayingCurrentPlaylist() && audioService.hasTrack();
        // Negative values from the service show as 0: max(-1, 0) gives 0:00 and an empty seek bar.
        int position = current ? Math.max(audioService.getPosition(), 0) : 0;
        int duration = current ? Math.max(audioService.getDuration(), 0) : 0;
        ((TextView) findViewById(R.id.track_title)).setText(current ? audioService.getTrackTitle() : getString(R.string.no_track));
        ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(position));
        ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.format(duration));
        seekBar.setEnabled(current);
        // The seek bar's scale is the duration, so its progress and seekTo use the service's
        // units.
        seekBar.setMax(duration);
        seekBar.setProgress(position);
        boolean playing = current && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        // Removing first keeps a single pending refresh, since state broadcasts also call this
        // method and would otherwise start a second chain.
        seekBar.removeCallbacks(progressRunnable);
        if (playing)
            seekBar.postDelayed(progressRunnable, 1000L);
    }

    /**
     * Play starts the list's current track; prev, next, pause and stop go to the service, but while it holds another
     * list prev and next move only this list's cursor. Shuffle and repeat step through their modes.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Nothing happens until the service is bound and a list is shown, because every branch
        // uses one or both.
        if (audioService == null || playlist == null)
            return;
        if (id == R.id.play) {
            // Play starts again at this list's current index, through the same path as a tap on a
            // row.
            onItemClick(playlist.getCurrentIndex());
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL turns it on, and any other mode turns it off.
            boolean on = playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL,
                    on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat) {
            // Steps to the next of the three repeat modes in declaration order; after the third it
            // wraps back to the first.
            Playlist.RepeatMode mode = Playlist.RepeatMode.values()[(playlist.repeatMode.ordinal() + 1) % 3];
            setRepeatMode(mode, mode == Playlist.RepeatMode.ONE_TRACK ? R.string.repeating_current_song
                    : mode == Playlist.RepeatMode.ALL_TRACKS ? R.string.repeating_all_songs : R.string.repeat_is_off);
        } else if ((id == R.id.prev || id == R.id.next) && !isPlayingCurrentPlaylist()) {
            // The service plays another list, so this only moves the shown cursor and redraws the
            // rows.
            if (id == R.id.prev)
                playlist.previous();
            else
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            adapter.notifyDataSetChanged();
        } else {
            // This last branch also takes pause and stop; the action names are asked of the
            // service and sent to its own class.
            startService(new Intent(id == R.id.prev ? audioService.getPrevAction() : id == R.id.next ? audioService.getNextAction()
                    : id == R.id.pause ? audioService.getPauseAction() : audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    /** The mode goes to this list and to the service's, and is saved for the audio screens. */
    private void setShuffleMode(Playlist.ShuffleMode mode, int message) {
        // Both lists get the mode when the service holds a different instance; when it holds this
        // very list, the list is changed once.
        Playlist held = audioService.getPlaylist();
        for (Playlist list : held != null && held != playlist ? new Playlist[] {playlist, held} : new Playlist[] {playlist}) {
            list.shuffleMode = mode;
            // Turning shuffle on shuffles each list again; turning it off only sets the mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                list.shuffle();
        }
        // commit writes at once, so the next showPlaylist on any audio screen reads the new mode.
        getSharedPreferences("com.obvavik.samiyusuf.AudioActivity", MODE_PRIVATE).edit().putString("PLAYLIST_MODE", mode.name()).commit();
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void setRepeatMode(Playlist.RepeatMode mode, int message) {
        // The service is told first, and this list's copy is set too, so the indicator and the
        // next showPlaylist agree.
        audioService.setRepeatMode(mode);
        playlist.repeatMode = mode;
        getSharedPreferences("com.obvavik.samiyusuf.AudioActivity", MODE_PRIVATE).edit().putString("REPEAT_MODE", mode.name()).commit();
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service when needed; the binding lasts until onStop.
        serviceBound = bindService(new Intent("com.obvavik.samiyusuf.audio.action.START", null, this, AudioService.class)
                .putExtra("com.obvavik.samiyusuf.extra.PLAYER_TYPE", 0), playerConnection, BIND_AUTO_CREATE);
        IntentFilter audioFilter = new IntentFilter("com.obvavik.samiyusuf.broadcast.STATE_CHANGED");
        audioFilter.addAction("com.obvavik.samiyusuf.broadcast.POSITION_CHANGED");
        // With DEFAULT on the filter, broadcasts that carry that category still match.
        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(audioReceiver, audioFilter);
        IntentFilter playlistFilter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // A second write would race a save (or the save after an expansion) already under way.
        if (playlistExpandable && !Audio338477_PlaylistManager.isSavingOrExpanding(this)) {
            // The screen's list, with its cursor and modes, becomes current before SAVE, so that
            // is the list written.
            Audio338477_PlaylistManager.setCurrentPlaylist(playlist);
            startService(new Intent(MANAGER + "action.SAVE", null, this, Audio338477_PlaylistManager.class)
                    .putExtra(EXTRA + "FILENAME", FILENAME));
        }
        if (serviceBound)
            unbindService(playerConnection);
        serviceBound = false;
        // Stops the refresh chain while the screen is hidden; showPlaylist or a state broadcast
        // starts it again.
        seekBar.removeCallbacks(progressRunnable);
        broadcastManager.unregisterReceiver(audioReceiver);
        // Pairs with the registration in onStart, so no broadcast reaches a stopped screen.
        broadcastManager.unregisterReceiver(playlistReceiver);
    }

    @Override
    public void onDestroy() {
        // A lookup still running would report to this destroyed screen; a recreated one starts it again.
        if (trackInfoTask != null)
            trackInfoTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scroll position is read from the live dialog only when it is open; otherwise the
        // stored value is saved as it is.
        if (showingTrackInfo && trackInfoView != null)
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        // An item still waiting for its lookup is saved, so a recreated dialog 3 can start the
        // lookup again.
        outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    }

    /** The service gets this list with auto-play off, then the PLAY intent starts the tapped track. */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0 || audioService == null)
            return;
        // This list goes to the service on every tap, so a tap plays this screen's list even when
        // another list was playing.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        // TRACK_INDEX carries the tapped row's position, for example 2 for the third row.
        startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                .putExtra("com.obvavik.samiyusuf.extra.TRACK_INDEX", position));
    }

    /** Group 6 is Track info; the item id is the row position. */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Group 6 keeps this item apart from any others in the menu; onContextItemSelected turns
        // the id back into a playlist position.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 6)
            return super.onContextItemSelected(item);
        // The row position picks the item to look up; dialog 3 then starts the lookup in
        // onPrepareDialog.
        trackInfoItem = playlist.getItem(item.getItemId());
        showDialog(3);
        return true;
    }

    /**
     * Fills the track-info fields from a stream's SHOUTCAST status (title, blank line, song; status, listeners
     * and bitrate), or only the title for empty info, then swaps dialog 3 for dialog 2 on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared at once, before the post, so a later dialog 3 does not take this finished lookup
        // for a running one.
        trackInfoTask = null;
        trackInfoItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Dialog 3 is removed, not only dismissed, so the next lookup gets a fresh dialog
                // and a new onPrepareDialog.
                removeDialog(3);
                // ShoutcastInfo.empty() stands for no info; the bad-url path in onPrepareDialog
                // passes it directly.
                if (info != null && info != ShoutcastInfo.empty()) {
                    String br = System.getProperty("line.separator");
                    // With item title "Radio" and info name "Song" the title reads Radio, a blank
                    // line, then Song; an empty name leaves just Radio.
                    trackInfoTitle = info.getName().length() > 0 ? item.title + br + br + info.getName() : item.title;
                    // A status other than 0 shows as online; status, listeners, peak, maximum and
                    // bitrate each take one line.
                    trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + br
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + br
                            + getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // A stream has no artist, album or year here, so those sections are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // Each new result opens dialog 2 at the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /** Dialog 2 shows the track info and dialog 3 the progress of its lookup. */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Closing the dialog clears showingTrackInfo, so a recreated screen does not show it again.
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        }
        if (id == 3) {
            // Indeterminate, because no lookup reports its progress.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The dialog is removed, so the next showDialog(3) starts a new lookup.
                    if (trackInfoTask != null)
                        trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    trackInfoItem = null;
                    removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 is filled from the fields. Dialog 3 starts the lookup of trackInfoItem, also when it was restored
     * with a recreated screen.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog(2), including after recreation, so the text always comes from
        // the fields.
        if (id == 2) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            // Posted, so that it scrolls after the new text is laid out.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == 3) {
            AudioItem item = trackInfoItem;
            if (item == null) {
                // With no item to look up, the error runner closes this dialog and shows a toast.
                handler.post(new ShowTrackInfoError(this));
            } else if (item.source.isLive() && !item.url.equals(lastBadStreamUrl)) {
                // A live stream's status is fetched unless the same url failed before.
                MetadataFetchTask task = new MetadataFetchTask(new StreamMetadataListener(this, item));
                trackInfoTask = task;
                task.execute(item.url);
            } else if (item.source.isLive()) {
                // A url stored by an earlier error skips the fetch and shows only the title and
                // the description.
                showTrackInfo(item, ShoutcastInfo.empty());
            } else if (item.isAsset()) {
                // A bundled file is read from this screen's asset folder.
                AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackDetailsListener(this, item));
                trackInfoTask = task;
                try {
                    // FOLDER plus the item's url names the asset: url "track.mp3" opens
                    // "Audio338477/playlist_2/track.mp3".
                    task.execute(getAssets().openFd(FOLDER + "/" + item.url));
                } catch (IOException e) {
                    // An asset that cannot be opened still gives a dialog with its title and
                    // description.
                    handler.post(new ShowTitleAndDescription(this, item));
                }
            } else {
                // Any other source is read from its url.
                RemoteMetadataTask task = new RemoteMetadataTask(new TrackDetailsListener(this, item));
                trackInfoTask = task;
                task.execute(item.url);
            }
        }
    }

    /** A section of dialog 2 (heading, line and text) is shown only when it has a value. */
    private void showSection(int heading, int line, int text, String value) {
        // A null or empty value hides all three views, so a heading never shows without text.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(text);
        textView.setText(value);
        textView.setVisibility(visibility);
    }

    /**
     * Passes the metadata fetched for one audio item back to its owner.
     */
    static final class StreamMetadataListener
            implements MetadataFetchTask.DownloadListener {
        StreamMetadataListener(final Audio338477 audio338477,
                               final AudioItem audioItem) {
            owner = audio338477;
            this.audioItem = audioItem;
        }

        @Override
        public final void onError(final String html,
                                  final int code) {
            // Only codes -3 and -1 store the item's url on the owner. Other codes are ignored.
            if ((code == -3) || (code == -1)) {
                // Storing the url makes the next Track info for this stream skip the fetch and
                // show only its title and description.
                owner.lastBadStreamUrl = audioItem.url;
            }
        }

        @Override
        public final void onMetadataFetched(final ShoutcastInfo shoutcastInfo) {
            // showTrackInfo posts its work to the owner's handler, so this call may come from any
            // thread.
            owner.showTrackInfo(audioItem, shoutcastInfo);
        }

        /**
         * Fixed at construction; the owner is the screen that started the lookup.
         */
        final AudioItem audioItem;
        final Audio338477 owner;
    }

    /**
     * Copies the fetched details for one item into the owner's track-info fields, then shows the info
     * dialog.
     */
    static final class TrackDetailsListener
            implements TrackInfoListener {
        TrackDetailsListener(final Audio338477 audio338477,
                             final AudioItem audioItem) {
            owner = audio338477;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(final TrackDetails trackDetails) {
            // Closes the progress dialog first, then fills the fields that onPrepareDialog reads
            // for dialog 2.
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.trackInfoTitle = audioItem.title;
            // With null details the dialog still opens, showing blank artist, album and year rather
            // than null.
            if (trackDetails != null) {
                // The values are copied as given; a null among them hides its section, just as an
                // empty string does.
                owner.trackInfoArtist = trackDetails.artist;
                owner.trackInfoAlbum = trackDetails.album;
                owner.trackInfoYear = trackDetails.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // A file has no stream status, so that section is hidden.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = audioItem.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            // Clearing the item means a restored dialog 3 will not start this lookup again.
            owner.trackInfoItem = null;
            // showDialog runs onPrepareDialog for dialog 2, which shows only the sections that
            // have values.
            owner.showDialog(2);
        }

        final AudioItem audioItem;
        final Audio338477 owner;
    }

    /**
     * Shows the track-info dialog with only the item's title and description. Every other field is
     * blank.
     */
    static final class ShowTitleAndDescription
            implements Runnable {
        ShowTitleAndDescription(final Audio338477 audio338477,
                                final AudioItem audioItem) {
            owner = audio338477;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            // Posted on the owner's handler after the asset could not be opened; like the
            // listeners, it closes dialog 3 before it fills the fields.
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.trackInfoItem = null;
            owner.trackInfoTitle = audioItem.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = audioItem.description;
            owner.trackInfoScrollY = 0;
            // Marks dialog 2 as open, so that the saved state shows it again after recreation.
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }

        final AudioItem audioItem;
        final Audio338477 owner;
    }

    /** Closes dialog 3 and says that the track info could not be got. */
    static final class ShowTrackInfoError
            implements Runnable {
        ShowTrackInfoError(final Audio338477 audio338477) {
            owner = audio338477;
        }

        @Override
        public final void run() {
            // Posted only when dialog 3 had no item, so there is no item or lookup to clear.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio338477 owner;
    }
}
