/*
 * Runs playback as a state machine. Start intents and binder calls lead to play, startTrack,
 * pause, stop or skip. startTrack creates one MediaPlayer per track and prepares it
 * asynchronously, and the prepared, completion and error listeners then move the state on. Every
 * state change goes through setPlaybackState, which mirrors it into the playlist and broadcasts
 * it. Listeners compare their player with the field, so callbacks from a released player are
 * dropped. Cache writes go through writePosition and writeCacheState, which do nothing until
 * AudioCacheService is bound or while active is false. The static playlist hooks repost their work
 * to the main-looper handler.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: remote files and live streams by URL, a
 * track's downloaded copy when AudioCacheService has one, local files, and assets under the
 * playlist's folder. Screens bind to it (AudioBinder) to read its state and hand it their
 * playlist, and drive it with start intents (ACTION_PLAY and the others). State, position, track
 * and error changes go out as local broadcasts. While a track is loaded a notification with
 * transport controls is shown; it makes the service foreground while playing or preparing.
 * The resume position and the PLAYING/STREAMING/PAUSED/STOPPED state of the track are kept in
 * AudioCacheService, which this service binds to.
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from prepareAsync until onPrepared either starts the player or leaves it
     * paused.
     */
    public enum PlaybackState {
        Playing,
        Paused,
        Stopped,
        Preparing
    }

    /**
     * Start-intent actions dispatched in onStartCommand. The notification buttons send these same
     * actions.
     */
    public static final String ACTION_START = "com.elmezo.abdulbasitabdessamadtajwid.audio.action.START";
    public static final String ACTION_PLAY = "com.elmezo.abdulbasitabdessamadtajwid.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.elmezo.abdulbasitabdessamadtajwid.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.elmezo.abdulbasitabdessamadtajwid.audio.action.STOP";
    public static final String ACTION_NEXT = "com.elmezo.abdulbasitabdessamadtajwid.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.elmezo.abdulbasitabdessamadtajwid.audio.action.PREVIOUS";

    /**
     * Local broadcast actions. newBroadcast adds CATEGORY_DEFAULT to each, so receiver filters
     * must list it.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.elmezo.abdulbasitabdessamadtajwid.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.elmezo.abdulbasitabdessamadtajwid.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.elmezo.abdulbasitabdessamadtajwid.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.elmezo.abdulbasitabdessamadtajwid.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.elmezo.abdulbasitabdessamadtajwid.broadcast.ERROR";

    /** int: index into the playlist (PLAY); the playing index (TRACK_CHANGED and the others). */
    public static final String EXTRA_TRACK_INDEX = "com.elmezo.abdulbasitabdessamadtajwid.extra.TRACK_INDEX";
    /** int: the owner type of the playlist; the screens use 2. */
    public static final String EXTRA_PLAYER_TYPE = "com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYER_TYPE";
    /** int, milliseconds: where a newly loaded track starts. Without it the stored position is used. */
    public static final String EXTRA_SEEK_TO = "com.elmezo.abdulbasitabdessamadtajwid.extra.SEEK_TO";
    /** String: the id of the playlist TRACK_INDEX refers to. */
    public static final String EXTRA_PLAYLIST_ID = "com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYLIST_ID";
    /** PendingIntent: loads the playlist named by PLAYLIST_ID when the service holds another one. */
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYLIST_LOAD_INTENT";
    /** String: preferred now-playing text for the track (PLAY, NOW_PLAYING_TEXT_CHANGED). */
    public static final String EXTRA_TITLE = "com.elmezo.abdulbasitabdessamadtajwid.extra.TITLE";
    /** String: a PlaybackState name. */
    public static final String EXTRA_STATE = "com.elmezo.abdulbasitabdessamadtajwid.extra.STATE";
    /** AudioItem: the loaded track. */
    public static final String EXTRA_CURRENT_ITEM = "com.elmezo.abdulbasitabdessamadtajwid.extra.CURRENT_ITEM";
    /** String: the URI of the track a position belongs to. */
    public static final String EXTRA_FILE = "com.elmezo.abdulbasitabdessamadtajwid.extra.FILE";
    /** int, milliseconds. */
    public static final String EXTRA_SEEK_POSITION = "com.elmezo.abdulbasitabdessamadtajwid.extra.SEEK_POSITION";
    /**
     * String: the text to show. Playback failures are wrapped in the error_message resource
     * together with the track's title or URI.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.elmezo.abdulbasitabdessamadtajwid.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 0x2867;
    /**
     * Period of positionTicker. With SAVE_EVERY_TICKS at 10, the position is saved about every 10
     * seconds of play.
     */
    private static final long POSITION_INTERVAL_MS = 1000L;
    /** While playing, the position is written to the cache every this many position broadcasts. */
    private static final int SAVE_EVERY_TICKS = 10;

    /**
     * The live instance, for the static playlist hooks, which the playlist managers call on their
     * worker threads.
     */
    private static volatile AudioService runningService;

    /** Set by the screens (2) and by the PLAYER_TYPE extra; sent with every STATE_CHANGED. */
    public int playerType;
    /** Index of the loaded track in the current playlist; -1 when it is not in it. */
    public int playingIndex = -1;
    /**
     * Updated through setPlaybackState, so the playlist's state and the STATE_CHANGED broadcast
     * follow each change.
     */
    public PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    /** The track last loaded; kept after a stop so the screens still know the current track. */
    private AudioItem currentItem;
    /** Null while stopped. */
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer. getPosition, getDuration, seekTo and pause check
     * it before asking the player for positions.
     */
    private boolean prepared;
    /** The loaded track comes from the network rather than from a file or an asset. */
    private boolean streaming;
    /**
     * Set when pause arrives during Preparing; onPrepared then leaves the track paused instead of
     * starting it.
     */
    private boolean pauseWhenPrepared;
    /** Where the track starts once prepared; -1 for its start. */
    private int pendingSeek = -1;
    private String preferredTitle;
    /** With false the cache records (position, play state) are left alone. */
    private boolean active = true;
    /**
     * True only after startForeground succeeded, so leaveForeground calls stopForeground only in
     * that case.
     */
    private boolean foreground;
    /**
     * The latest start id, so onTrackCompleted can stop the service with stopSelf once the list
     * ends.
     */
    private int lastStartId;
    /**
     * Counts position broadcasts since startPlayer reset it; every tenth broadcast also saves the
     * position.
     */
    private int ticks;

    // A PLAY request that waits for its playlist to be loaded (see onPlaylistLoaded).
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private int pendingSeekTo = -1;
    private String pendingTitle;

    private final AudioBinder<AudioService> binder = new AudioBinder<>(this);
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Null until the binding connects and again after it drops. Every cache helper checks it, so
     * until then tracks start at position 0 and nothing is recorded.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If serviceRef.get() returns null, cacheService stays null and the cache helpers skip
            // their work.
            cacheService = (AudioCacheService) ((AudioBinder<?>) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker stops by not reposting once the player is gone, not prepared or not
            // playing; startPlayer posts it again.
            if (player != null && prepared && playbackState == PlaybackState.Playing) {
                int position = player.getCurrentPosition();
                broadcastPosition(position);
                // Pre-increment after startPlayer resets ticks to 0 means the 10th, 20th and later
                // broadcasts save. Example: after 25 seconds of play, saves have happened at 10
                // and 20 seconds.
                if (++ticks % SAVE_EVERY_TICKS == 0) {
                    writePosition(currentItem, position);
                }
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // A callback from a player that was already released and replaced is ignored.
            if (mp != player) {
                return;
            }
            prepared = true;
            int duration = mp.getDuration();
            // A stored position at or past the end starts the track over.
            if (pendingSeek > 0 && !isLiveStream(currentItem) && (duration <= 0 || pendingSeek < duration)) {
                // Example: a stored 125000 ms with a duration of 120000 ms is not applied, so the
                // track starts at 0. An unknown duration (0 or less) still lets the seek through.
                mp.seekTo(pendingSeek);
            }
            pendingSeek = -1;
            if (pauseWhenPrepared) {
                pauseWhenPrepared = false;
                setPlaybackState(PlaybackState.Paused);
                // The notification is kept but made dismissible, because the track stays loaded
                // while paused.
                leaveForeground(false);
            } else {
                startPlayer();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp == player) {
                onTrackCompleted();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                fail(describeError(what, extra));
            }
            // Handled: no completion callback follows.
            return true;
        }
    };

    // ---------------------------------------------------------------------------------------------
    // Playlist hooks of the playlist managers

    /**
     * Called by a playlist manager (on its worker thread) when it has read a playlist. The running
     * service adopts it when it is a copy of the playlist it holds, or plays it when a PLAY request
     * was waiting for it.
     */
    public static void onPlaylistLoaded(final Playlist refreshed) {
        // Read once into a local variable, so the null check and the post use the same instance
        // even if the field changes meanwhile.
        final AudioService service = runningService;
        if (service == null || refreshed == null) {
            return;
        }
        // The manager's thread only posts; the playlist and playback fields are changed from the
        // main-looper handler.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // If the service was destroyed or replaced between the post and the run, the
                // update is dropped.
                if (runningService == service) {
                    service.adoptRefreshedPlaylist(refreshed);
                }
            }
        });
    }

    /**
     * Called by a playlist manager (on its worker thread) after an expansion, with the expanded
     * playlist. Handled like onPlaylistLoaded; a playlist without tracks is never adopted.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    private void adoptRefreshedPlaylist(Playlist refreshed) {
        // A PLAY waiting for this playlist id takes priority. Its values are copied before
        // clearPendingPlay wipes them, and the request then runs as handlePlayIntent would have
        // run it.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(refreshed.id) && refreshed.size() > 0) {
            int index = pendingTrackIndex;
            int seekTo = pendingSeekTo;
            String title = pendingTitle;
            clearPendingPlay();
            setPlaylist(refreshed);
            play(index, seekTo, title);
            return;
        }
        // Ignores the case with no playlist held, the held instance itself, an empty list and any
        // unrelated playlist.
        if (playlist == null || refreshed == playlist || refreshed.size() == 0
                || !refreshed.isSamePlaylist(playlist)) {
            return;
        }
        // While a track is loaded or paused, the refreshed list's current index is moved to that
        // track, found with indexOf.
        if (playbackState != PlaybackState.Stopped && currentItem != null) {
            int index = refreshed.indexOf(currentItem);
            if (!refreshed.isValidIndex(index)) {
                // The refreshed list lost the track being played; the old list is kept.
                return;
            }
            refreshed.setCurrentIndex(index);
        }
        // The settings changed while playing win over the stored ones.
        refreshed.order = playlist.order;
        refreshed.repeatMode = playlist.repeatMode;
        // setPlaylist then recomputes playingIndex and the playlist's state against the refreshed
        // list.
        setPlaylist(refreshed);
    }

    // ---------------------------------------------------------------------------------------------
    // Service

    @Override
    public void onCreate() {
        super.onCreate();
        // Posted work, both the ticker and the playlist hooks, runs on the main looper.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs on every onCreate. Creating an existing channel again does not reset the user's
        // settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
        // BIND_AUTO_CREATE starts AudioCacheService if needed. The connection arrives later, so a
        // track started before it starts at 0 and records nothing.
        cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        // Published last, after handler is set, because onPlaylistLoaded posts to service.handler.
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * PLAY, PAUSE, STOP, NEXT and PREVIOUS control playback; START only starts the service. A
     * service left stopped by a request stops itself once no screen is bound to it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent.getAction();
        // Optional extra; without it the earlier playerType is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            handlePlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        }
        // pendingPlaylistId is checked too, so a PLAY waiting for its playlist keeps the service
        // running.
        if (playbackState == PlaybackState.Stopped && pendingPlaylistId == null) {
            stopSelf(startId);
        }
        // Not restarted after the process is killed, so playback never resumes on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points here, so a newer instance stays registered.
        if (runningService == this) {
            runningService = null;
        }
        // Removes the ticker and any playlist hooks still queued, before the player is released.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            // Records position and idle state while the cache binding is still in place.
            finishTrack();
        }
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
        }
        leaveForeground(true);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cacheService = null;
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------------
    // Members used by the screens

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Makes the playlist current. A track that is loaded goes on playing; playingIndex becomes its
     * index in the new playlist, or -1. Null is ignored.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == null || newPlaylist == playlist) {
            return;
        }
        Playlist previous = playlist;
        playlist = newPlaylist;
        // Only a different playlist is marked stopped; a refreshed copy of the same playlist keeps
        // its state.
        if (previous != null && !previous.isSamePlaylist(newPlaylist)) {
            previous.playbackState = PlaybackState.Stopped;
        }
        // Example: if the loaded track is the third item of the new list, playingIndex becomes 2.
        // A list without that track gives -1, and the list is then marked Stopped.
        playingIndex = currentItem != null ? newPlaylist.indexOf(currentItem) : -1;
        newPlaylist.playbackState = newPlaylist.isValidIndex(playingIndex) ? playbackState : PlaybackState.Stopped;
        // Redraws the notification only while a track is loaded (see updateNotification).
        updateNotification();
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * Whether this service records the play state and resume position of its tracks in
     * AudioCacheService. On by default.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /** Playing also covers preparing: playback has been asked for and not paused or stopped. */
    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** A track is loaded and is read from the network. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /** A track is loaded and is read from a file (a downloaded copy, a local file or an asset). */
    public boolean isPlayingLocal() {
        return player != null && !streaming;
    }

    public boolean isPlayingLiveStream() {
        return player != null && isLiveStream(currentItem);
    }

    public boolean isPrepared() {
        return player != null && prepared;
    }

    /** Never null: AudioItem.empty() when no track was loaded yet. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** Milliseconds; -1 when no track is loaded. */
    public int getPosition() {
        if (player != null) {
            if (prepared) {
                return player.getCurrentPosition();
            }
            // Before preparation the position is the seek that onPrepared will apply, or 0.
            return pendingSeek >= 0 ? pendingSeek : 0;
        }
        return -1;
    }

    /** Milliseconds; 0 until the track is prepared, -1 for a live stream. */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    /** The TITLE given with the PLAY request, else the track's title; "" without a track. */
    public String getNowPlayingText() {
        if (preferredTitle != null && preferredTitle.length() > 0) {
            return preferredTitle;
        }
        return currentItem != null ? currentItem.title : "";
    }

    public Playlist.Order getOrder() {
        return playlist != null ? playlist.order : Playlist.Order.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Seeks the loaded track. Before it is prepared the position is where it will start; with no
     * track loaded the position is stored as the current track's resume position.
     */
    public void seekTo(int position) {
        if (position < 0) {
            position = 0;
        }
        if (player != null) {
            if (!prepared) {
                // Kept for onPrepared, which applies it only if it lies before the end of the
                // track.
                pendingSeek = position;
            } else if (!isLiveStream(currentItem)) {
                player.seekTo(position);
                writePosition(currentItem, position);
                broadcastPosition(position);
            }
        } else if (currentItem != null) {
            // Example: after a stop, seekTo(30000) stores 30 s, and the next play of that track
            // starts there because startTrack reads the stored position.
            writePosition(currentItem, position);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Playback

    private void handlePlayIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A new PLAY replaces any request still waiting for its playlist.
        clearPendingPlay();
        // A null PLAYLIST_ID means the index refers to the playlist already held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The index belongs to a playlist this service does not hold: have it loaded first.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingSeekTo = seekTo;
                pendingTitle = title;
                try {
                    // Loading runs elsewhere; the request resumes in adoptRefreshedPlaylist once a
                    // manager reports a non-empty playlist with this id.
                    loadIntent.send();
                    return;
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent falls through to the no-playlist error.
                    clearPendingPlay();
                }
            }
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        play(index, seekTo, title);
    }

    private void clearPendingPlay() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingSeekTo = -1;
        pendingTitle = null;
    }

    /**
     * Plays the track at index (an invalid index means the loaded or the playlist's current
     * track). A track that is already loaded resumes; any other is loaded and starts at seekTo,
     * or at its stored position when seekTo is negative.
     */
    private void play(int index, int seekTo, String title) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Fallback order: the loaded track's index, then the playlist's current index, then 0.
            // Example: the notification's Play sends no index, so with track 4 loaded, track 4
            // resumes.
            index = player != null && playlist.isValidIndex(playingIndex) ? playingIndex : playlist.getCurrentIndex();
            if (!playlist.isValidIndex(index)) {
                index = 0;
            }
        }
        AudioItem item = playlist.getItem(index);
        // A player already holds this URI, so it is not reloaded and its position is kept.
        if (player != null && item.isSameAs(currentItem)) {
            playingIndex = index;
            playlist.setCurrentIndex(index);
            playlist.playbackState = playbackState;
            if (title != null && title.length() > 0) {
                preferredTitle = title;
            }
            resume();
            return;
        }
        startTrack(index, seekTo, title);
    }

    private void resume() {
        if (!prepared) {
            // Not prepared yet: clearing the pending pause lets onPrepared start playback.
            pauseWhenPrepared = false;
            if (playbackState != PlaybackState.Preparing) {
                setPlaybackState(PlaybackState.Preparing);
            }
            enterForeground();
        } else if (playbackState != PlaybackState.Playing) {
            // Prepared but not playing: playback restarts from the player's current position.
            startPlayer();
        }
    }

    private void startTrack(int index, int seekTo, String title) {
        AudioItem item = playlist.getItem(index);
        if (player != null) {
            // Records the old track's position and idle state before currentItem changes.
            finishTrack();
        }
        // Computed before currentItem is replaced, so restarting the same track at the same index
        // sends no TRACK_CHANGED.
        boolean changed = playingIndex != index || !item.isSameAs(currentItem);
        currentItem = item;
        playingIndex = index;
        playlist.setCurrentIndex(index);
        preferredTitle = title;
        pauseWhenPrepared = false;
        // Example: seekTo -1 with a stored 45000 starts at 45 s. A live stream always starts at
        // its live point with no seek.
        pendingSeek = isLiveStream(item) ? -1 : (seekTo >= 0 ? seekTo : storedPosition(item));
        prepared = false;
        player = createPlayer();
        if (changed) {
            // Before the state, so a screen first switches to the track and then sees its state.
            broadcastTrackChanged();
            broadcastNowPlayingText();
        }
        try {
            // If setting the source or preparing throws, fail() releases the new player, reports
            // the track and sets Stopped, so Preparing is never entered.
            streaming = setDataSource(player, item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        setPlaybackState(PlaybackState.Preparing);
        enterForeground();
    }

    private MediaPlayer createPlayer() {
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // A partial wake lock keeps the CPU running during playback with the screen off; the app
        // needs the WAKE_LOCK permission for it.
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mp.setOnPreparedListener(preparedListener);
        mp.setOnCompletionListener(completionListener);
        mp.setOnErrorListener(errorListener);
        return mp;
    }

    /**
     * Returns true when the source is read from the network.
     */
    private boolean setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        if (item.isAsset()) {
            // Assets are looked up under the playlist's folder. Example: folder "audio" with uri
            // "a.mp3" opens "audio/a.mp3", and an empty folder opens "a.mp3".
            String path = playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                // The caller's descriptor is closed once setDataSource has returned, since the
                // player no longer needs it.
                descriptor.close();
            }
            return false;
        }
        // A downloaded copy wins over the network URI, so a cached remote track plays as a file
        // with streaming false.
        String localPath = localCopyOf(item);
        if (localPath != null) {
            mp.setDataSource(localPath);
            return false;
        }
        mp.setDataSource(item.uri);
        // A LOCAL item's URI is opened directly. Every other non-asset type (REMOTE, STREAM, FEED)
        // counts as streaming.
        return !item.isLocal();
    }

    private void startPlayer() {
        player.start();
        ticks = 0;
        // The recorded state tells whether this play reads from the network or from a file.
        writeCacheState(currentItem, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        setPlaybackState(PlaybackState.Playing);
        enterForeground();
        // Removed first, so resuming never leaves two tickers running.
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    private void pause() {
        if (player == null) {
            return;
        }
        // Only a prepared, playing player is paused directly. Its position is saved and broadcast
        // so the screens show where it stopped.
        if (playbackState == PlaybackState.Playing && prepared) {
            handler.removeCallbacks(positionTicker);
            player.pause();
            int position = player.getCurrentPosition();
            writePosition(currentItem, position);
            writeCacheState(currentItem, CacheItem.CacheState.PAUSED);
            setPlaybackState(PlaybackState.Paused);
            broadcastPosition(position);
            leaveForeground(false);
        } else if (playbackState == PlaybackState.Preparing) {
            // Still preparing, so there is nothing to pause yet; onPrepared is told to stay
            // paused.
            pauseWhenPrepared = true;
            writeCacheState(currentItem, CacheItem.CacheState.PAUSED);
            setPlaybackState(PlaybackState.Paused);
            leaveForeground(false);
        }
    }

    private void stop() {
        clearPendingPlay();
        // Already idle: STATE_CHANGED is not sent again, but the notification is still removed.
        boolean wasStopped = player == null && playbackState == PlaybackState.Stopped;
        if (player != null) {
            finishTrack();
        }
        pauseWhenPrepared = false;
        pendingSeek = -1;
        if (!wasStopped) {
            setPlaybackState(PlaybackState.Stopped);
        }
        leaveForeground(true);
    }

    /** Manual next or previous. Nothing happens at the end (or start) of a non-repeating list. */
    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // The playlist's cursor is set to the loaded track first, so next and previous count from
        // it.
        if (playlist.isValidIndex(playingIndex)) {
            playlist.setCurrentIndex(playingIndex);
        }
        boolean moved = forward ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous();
        int index = playlist.getCurrentIndex();
        if (moved && playlist.isValidIndex(index)) {
            // With -1, the chosen track starts at its stored position.
            startTrack(index, -1, null);
        }
    }

    /**
     * The finished track starts over next time. The playlist decides what follows (order and
     * repeat mode); at the end playback stops.
     */
    private void onTrackCompleted() {
        handler.removeCallbacks(positionTicker);
        AudioItem finished = currentItem;
        int finishedIndex = playingIndex;
        // The finished track's position is reset to 0 while it is still current.
        writePosition(finished, 0);
        writeCacheState(finished, idleStateOf(finished));
        releasePlayer();
        if (playlist.isValidIndex(finishedIndex)) {
            playlist.setCurrentIndex(finishedIndex);
        }
        if (playlist.next(Playlist.AdvanceReason.COMPLETED)
                && playlist.isValidIndex(playlist.getCurrentIndex())) {
            int next = playlist.getCurrentIndex();
            // When the playlist returns to the same index, 0 is passed explicitly; any other track
            // starts at its stored position.
            startTrack(next, next == finishedIndex ? 0 : -1, null);
            return;
        }
        setPlaybackState(PlaybackState.Stopped);
        leaveForeground(true);
        // stopSelf takes effect only once no screen is bound.
        stopSelf(lastStartId);
    }

    private void fail(String detail) {
        AudioItem failed = currentItem;
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        pauseWhenPrepared = false;
        pendingSeek = -1;
        writeCacheState(failed, CacheItem.CacheState.ERROR);
        setPlaybackState(PlaybackState.Stopped);
        leaveForeground(true);
        // failed is set here, because fail runs only after startTrack loaded a track. Example: a
        // track with title "" and uri "x.mp3" reports "x.mp3: timed out".
        String name = failed.title.length() > 0 ? failed.title : failed.uri;
        broadcastError(getString(R.string.error_message, name + ": " + detail));
    }

    private static String describeError(int what, int extra) {
        // extra carries the more specific cause, so it is checked first. Example: what 7 with
        // extra 3 matches nothing and gives "media error 7/3".
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                return "I/O error";
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                return "malformed media";
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                return "unsupported media";
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                return "timed out";
            default:
                break;
        }
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            return "media server died";
        }
        return "media error " + what + "/" + extra;
    }

    /** Leaves the loaded track: its position and idle state are recorded and the player released. */
    private void finishTrack() {
        handler.removeCallbacks(positionTicker);
        // The position is read only from a prepared player; an unprepared one leaves the stored
        // position as it was.
        if (prepared) {
            writePosition(currentItem, player.getCurrentPosition());
        }
        // Skipped when already stopped, so the state already recorded is kept.
        if (playbackState != PlaybackState.Stopped) {
            writeCacheState(currentItem, idleStateOf(currentItem));
        }
        releasePlayer();
    }

    private void releasePlayer() {
        MediaPlayer mp = player;
        // The field is cleared before release, so callbacks from the old player see mp != player.
        player = null;
        prepared = false;
        streaming = false;
        if (mp != null) {
            mp.release();
        }
    }

    private void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The playlist mirrors the state only while the loaded track belongs to it.
            playlist.playbackState = playlist.isValidIndex(playingIndex) ? state : PlaybackState.Stopped;
        }
        broadcastState();
    }

    private static boolean isLiveStream(AudioItem item) {
        return item != null && item.type.isLiveStream();
    }

    // ---------------------------------------------------------------------------------------------
    // Cache records

    /** The path of the track's downloaded copy, or null when there is none on storage. */
    private String localCopyOf(AudioItem item) {
        if (cacheService == null || !cacheService.hasLocalFile(item.uri)) {
            return null;
        }
        String path = cacheService.getLocalPath(item.uri);
        // The file is also checked on disk; a listed copy whose file is gone plays from the
        // network instead.
        return new File(path).exists() ? path : null;
    }

    private int storedPosition(AudioItem item) {
        if (cacheService == null || isLiveStream(item)) {
            return 0;
        }
        // Negative stored values are clamped to 0.
        return Math.max(0, cacheService.getProgress(item.uri));
    }

    private void writePosition(AudioItem item, int position) {
        // Live streams have no position to resume, so none is written.
        if (active && cacheService != null && item != null && !isLiveStream(item)) {
            cacheService.setProgress(item.uri, position);
        }
    }

    private void writeCacheState(AudioItem item, CacheItem.CacheState state) {
        if (active && cacheService != null && item != null) {
            cacheService.setState(item.uri, state);
        }
    }

    private CacheItem.CacheState idleStateOf(AudioItem item) {
        // After playing, a downloaded track returns to DOWNLOADED rather than STOPPED.
        return cacheService != null && item != null && cacheService.hasLocalFile(item.uri)
                ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.STOPPED;
    }

    // ---------------------------------------------------------------------------------------------
    // Broadcasts

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastState() {
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, playbackState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_TRACK_INDEX, playingIndex);
        if (currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        // EXTRA_FILE lets a screen ignore positions that belong to a track other than the one it
        // shows.
        intent.putExtra(EXTRA_FILE, currentItem != null ? currentItem.uri : "");
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        intent.putExtra(EXTRA_TRACK_INDEX, playingIndex);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, playingIndex);
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_TITLE, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    // ---------------------------------------------------------------------------------------------
    // Notification

    private void enterForeground() {
        Notification notification = buildNotification();
        try {
            startForeground(NOTIFICATION_ID, notification);
            foreground = true;
        } catch (RuntimeException e) {
            // Starting a foreground service from the background is refused on newer releases;
            // the notification is still shown.
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /** The notification stays (dismissible) unless removeNotification is set. */
    private void leaveForeground(boolean removeNotification) {
        // stopForeground runs only after a successful startForeground; the notify or cancel below
        // runs in either case.
        if (foreground) {
            stopForeground(removeNotification);
            foreground = false;
        }
        if (removeNotification) {
            notificationManager.cancel(NOTIFICATION_ID);
        } else {
            // Rebuilt so the button shows Play and the notification becomes dismissible.
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private void updateNotification() {
        // Without a loaded track there is nothing to show, and a removed notification is not
        // brought back.
        if (player != null) {
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        // playlist is non-null here, because every caller runs with a track loaded, which needs a
        // playlist.
        boolean playing = isPlaying();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.title)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(playing)
                .setContentIntent(buildContentIntent());
        // Each button has its own request code, so each gets a distinct PendingIntent.
        builder.addAction(android.R.drawable.ic_media_previous,
                getString(R.string.content_description_previous), servicePendingIntent(ACTION_PREVIOUS, 1));
        if (playing) {
            builder.addAction(android.R.drawable.ic_media_pause,
                    getString(R.string.audio_context_menu_pause), servicePendingIntent(ACTION_PAUSE, 2));
        } else {
            // Play sends no TRACK_INDEX, so play() falls back to the loaded track and resumes it.
            builder.addAction(android.R.drawable.ic_media_play,
                    getString(R.string.audio_context_menu_play), servicePendingIntent(ACTION_PLAY, 3));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
                getString(R.string.audio_context_menu_stop), servicePendingIntent(ACTION_STOP, 4));
        builder.addAction(android.R.drawable.ic_media_next,
                getString(R.string.content_description_next), servicePendingIntent(ACTION_NEXT, 5));
        return builder.build();
    }

    private PendingIntent servicePendingIntent(String action, int requestCode) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        // FLAG_IMMUTABLE is added where the platform has it (API 23 and later); newer releases
        // require a mutability flag.
        return PendingIntent.getService(this, requestCode, intent, immutableFlag());
    }

    /**
     * Opens the list screen named by the playlist's id ("Podcast28670/..."), which reads
     * fromNotification.
     */
    private PendingIntent buildContentIntent() {
        Intent intent = new Intent();
        // The screen's class name is built from the package name and the playlist's
        // activityClassPart.
        intent.setClassName(this, getPackageName() + "." + playlist.activityClassPart);
        // These extras use plain keys, unlike the EXTRA_* constants of the broadcasts.
        intent.putExtra("TRACK_INDEX", playingIndex);
        intent.putExtra("fromNotification", true);
        // CLEAR_TOP together with SINGLE_TOP reuses a running instance of the screen, which then
        // receives the intent in onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent with request code
        // 0, so the latest track index is sent.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
    }

    private static int immutableFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
}
