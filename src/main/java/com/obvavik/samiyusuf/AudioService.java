/*
 * Runs one MediaPlayer for the bound screens. PLAY either plays from the current playlist at once,
 * or, when it names another playlist with a load intent, stores the request and sends that intent.
 * The list then comes back through the static onPlaylistLoaded hook, which plays startIndex on the
 * main thread. Every state change goes through setState, which copies it into the playlist and
 * broadcasts STATE_CHANGED with the player type. The MediaPlayer callbacks advance, repeat or stop
 * at a track's end, and stop on an error.
 */
package com.obvavik.samiyusuf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: bundled assets, remote files (from the cache when downloaded,
 * else streamed) and live streams. Screens bind to it (START), send it the PLAY, PAUSE, STOP, PREV and NEXT actions,
 * and follow it through LocalBroadcasts. The playlist's current index is the service's cursor.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from setDataSource until onPrepared; position and duration are read only in
     * Playing or Paused.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.obvavik.samiyusuf.audio.action.";
    private static final String EXTRA_PREFIX = "com.obvavik.samiyusuf.extra.";
    private static final String BROADCAST_PREFIX = "com.obvavik.samiyusuf.broadcast.";
    // The per-screen caches are merged into this one (the screens' setCurrentFile argument).
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running instance, for the static hooks the PlaylistManagers call from their worker threads. */
    private static AudioService instance;

    /** With autoPlay, the track played when the playlist a PLAY asked for arrives through onPlaylistLoaded. */
    public int startIndex;
    /**
     * autoPlay is true while a PLAY waits for its playlist, and is cleared when the list arrives
     * or the load intent is cancelled.
     */
    private boolean autoPlay;
    /**
     * The id the arriving list must match.
     */
    private String pendingPlaylistId;
    /**
     * Sent once more at most, by onPlaylistExpanded, then nulled.
     */
    private PendingIntent pendingLoadIntent;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Used only while no playlist is set; otherwise the playlist's own mode is read.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * True when the current track plays from its URL rather than an asset or a cached file.
     */
    private boolean streaming;
    /**
     * Echoed in every STATE_CHANGED broadcast; an intent without the extra keeps the last value.
     */
    private int playerType;
    private MediaPlayer player;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Only cleared if it still points here, so a newer instance stays reachable by the static
        // hooks.
        if (instance == this)
            instance = null;
        if (player != null)
            player.release();
        player = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // Example: while list "a" is set, a PLAY naming "b" with a load intent is deferred. A
            // PLAY naming "a", or one lacking the id or the intent, plays index from the current
            // list.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Sent after a download, maybe with its screen gone: the list is loaded first and played on arrival.
                pendingPlaylistId = playlistId;
                pendingLoadIntent = loadIntent;
                startIndex = index;
                autoPlay = true;
                try {
                    // Sending only starts the load; playback waits for onPlaylistLoaded with a
                    // matching id.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // With autoPlay cleared, a later onPlaylistLoaded for this id is ignored.
                    autoPlay = false;
                    sendError(e.toString());
                }
            } else {
                // play returns quietly when there is no playlist or getItem gives null.
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE in any other state, including Preparing, is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            skip(true);
        } else if (getNextAction().equals(action)) {
            skip(false);
        }
        return START_NOT_STICKY;
    }

    /** A fresh list from a PlaylistManager; it is played when a PLAY is waiting for it. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper keeps all field access on the thread that runs
        // onStartCommand.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.autoPlay && loaded != null && loaded.id != null
                        && loaded.id.equals(service.pendingPlaylistId)) {
                    // Cleared before playing, so a second delivery of the same list does not
                    // restart playback.
                    service.autoPlay = false;
                    service.setPlaylist(loaded);
                    service.play(service.startIndex);
                }
            }
        });
    }

    /**
     * Gets the expanded list. A list that has no file yet is expanded and saved by its screen; when
     * a PLAY waits for it, its load intent is sent once more, so that the saved list arrives through onPlaylistLoaded.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Needs autoPlay and a still-pending load intent; nulling it first means the
                // intent is resent at most once.
                if (service != null && service.autoPlay && service.pendingLoadIntent != null && expanded != null
                        && expanded.id != null && expanded.id.equals(service.pendingPlaylistId)) {
                    PendingIntent loadIntent = service.pendingLoadIntent;
                    service.pendingLoadIntent = null;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        service.sendError(e.toString());
                    }
                }
            }
        });
    }

    /** Plays the playlist's track at index, or resumes it when it is the paused current track. */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null)
            return;
        // The cursor moves before playback succeeds, so PREV and NEXT start from here even after a
        // failure.
        playlist.setCurrentIndex(index);
        // A paused state means the player exists and was started, so start() resumes without
        // preparing again.
        if (state == PlaybackState.Paused && AudioItem.isSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        // reset returns the player to idle, which setDataSource requires before a new source.
        player.reset();
        currentItem = item;
        streaming = false;
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTrackTitle()));
        try {
            if (item.isAsset()) {
                // The asset is opened under the playlist's folder; offset and length select its
                // bytes inside the package.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed even when setDataSource fails; the player does not need the caller's
                    // descriptor once that call returns.
                    fd.close();
                }
            } else {
                AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
                // The downloaded flag alone is not trusted: the system may have cleared the cache directory.
                if (item.isCacheable() && cache != null && cache.isDownloaded(item.url)
                        && new File(cache.getFilePath(item.url)).exists()) {
                    player.setDataSource(cache.getFilePath(item.url));
                } else {
                    // Anything not a bundled asset or an existing downloaded file, live streams
                    // included, plays from its URL.
                    streaming = true;
                    player.setDataSource(item.url);
                }
            }
            // Returns at once; onPrepared starts playback, or onError reports the failure.
            player.prepareAsync();
        } catch (IOException e) {
            fail(e.toString());
        }
    }

    private void stop() {
        if (player != null)
            player.reset();
        setState(PlaybackState.Stopped);
        // A started service ends here, but it keeps running while screens stay bound.
        stopSelf();
    }

    private void fail(String message) {
        sendError(message);
        stop();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves the list's cursor in play order (shuffled or not) and plays the track it lands on. */
    private void skip(boolean back) {
        if (playlist != null) {
            // If previous or advance leaves the cursor where it was, nothing is replayed.
            int last = playlist.getCurrentIndex();
            if (back)
                playlist.previous();
            else
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            if (playlist.getCurrentIndex() != last)
                play(playlist.getCurrentIndex());
        }
    }

    /** ONE_TRACK replays the track; otherwise the next in play order follows, after the last only under ALL_TRACKS. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With OFF, an index unchanged by advance is read as the list's end and the service stops.
        // With ALL_TRACKS or ONE_TRACK the current index is played again, fully re-prepared, since
        // state is Playing, not Paused.
        int last = playlist.getCurrentIndex();
        if (getRepeatMode() != Playlist.RepeatMode.ONE_TRACK)
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        if (getRepeatMode() == Playlist.RepeatMode.OFF && playlist.getCurrentIndex() == last)
            stop();
        else
            play(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Screens that read the playlist see the same state as this service.
        if (playlist != null)
            playlist.playbackState = newState;
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    private boolean isPrepared() {
        // Only these states have a prepared player; getPosition and getDuration return -1
        // otherwise.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            // The broadcast carries the requested position, not the one the player ends up at.
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms));
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    /** True when nothing is playing or preparing, so a screen may start its own track. */
    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        // currentItem stays set after a stop, so the state decides whether a track is loaded.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Stored locally for use while no playlist is set; setPlaylist does not copy it into a new
        // list.
        this.repeatMode = repeatMode;
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
