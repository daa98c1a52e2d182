/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and cache
 * state. In onStart the activity binds to AudioService for playback and to AudioCacheService for
 * downloaded files and saved positions. In onStop it drops both bindings and its three local
 * broadcast receivers. Service callbacks and broadcasts feed into loadTrack, updateSeekBar,
 * showCacheStatus and updateMenuItems, which redraw the text, seek bar, play/pause buttons and
 * menu items for the track at trackIndex. Button, context-menu and options-menu actions call a
 * bound service directly, or send it an Intent when it is not bound.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast28669_Episode extends AndromoActivity {

    /**
     * Shared by all instances; in the shown code it is used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Stays -1 until onCreate looks up the source id for this podcast.
     */
    int podcastId = -1;
    /**
     * Static flag read by onCreateContextMenu and onPrepareOptionsMenu; while it is false, neither
     * the download context entries nor the download, cancel and delete options are offered.
     */
    private static boolean downloadsEnabled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Index into playlist of the episode on screen, where -1 means none is loaded. Only loadTrack
     * assigns it from a lookup, and only after the playlist returns an item for that index. It is
     * saved and restored through the "Track" key.
     */
    private int trackIndex = -1;
    private int toolbarColor;
    private boolean shareEnabled = false;
    /**
     * Mode used by the play button and context item 15. onStart replaces it with the value from
     * PodcastPreferences on every start.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Created on the activity's thread; it runs the delayed status refresh after a cached file is
     * deleted.
     */
    private final Handler handler = new Handler();
    /**
     * ARGB tint for the control icons and labels; applyAccentColor overwrites it.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Captured in onCreateOptionsMenu and null until the menu is first built, so every method that
     * changes their visibility checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Views below are looked up lazily with findViewById and cached. onStop clears statusText and
     * seekBar so they are looked up again after a restart.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;

    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private View buttonsView;

    /**
     * May be swapped for the service's own instance when both describe the same playlist, so
     * current-index reads follow the service.
     */
    private Playlist playlist;
    /**
     * Set before bindService is called, so a second onStart does not bind again before the
     * connection callback arrives. onStop resets both flags.
     */
    private boolean audioBindRequested;
    private boolean audioServiceConnected;
    private AudioService audioService;

    /**
     * cacheBound is set by the connection callback and cacheStartRequested before binding;
     * together they keep onStart from starting and binding the cache service twice.
     */
    private boolean cacheBound;
    private boolean cacheStartRequested;
    private AudioCacheService cacheService;

    /**
     * Visibility that the next blink tick will apply to the current-time label.
     */
    private boolean timeBlinkVisible;

    // Toggles the visibility of the current time label on each tick.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeText != null) {
                currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * The click listeners and both service connections are built here because they are inner
     * objects that need this activity instance.
     */
    public Podcast28669_Episode() {
        super();

        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
        // On connect, the activity reconciles its playlist with the one the service already holds
        // before any UI refresh that depends on it.
        audioConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                audioService = (AudioService) ((AudioBinder)service).serviceRef.get();
                // The binder holds a reference that can come back null; the activity then stays
                // unconnected and keeps using Intents.
                if(audioService == null) return;

                audioServiceConnected = true;
                // Draws duration and position once the service is reachable, before playlists are
                // reconciled.
                updateSeekBar();

                if(playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();

                    // The service holds nothing, so it is given this playlist and marked with
                    // player type 2, the type every PLAY intent here carries.
                    if(currentPlaylist == null || currentPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;

                    }
                    else if(playlist.isSamePlaylist(currentPlaylist)) {
                        // Same playlist: the service's instance is adopted, so later
                        // getCurrentIndex calls report the index the service is on.
                        playlist = currentPlaylist;
                    }
                    else if(currentPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            currentPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {

                        // A different playlist is replaced only while it is idle. During
                        // Preparing, Playing or Paused it is left in place, so this screen never
                        // interrupts other audio.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // The goto-current-track item depends on whether the playlist is now shared
                    // with the service, so the menu is rebuilt.
                    Podcast28669_Episode.this.supportInvalidateOptionsMenu();

                    // When the service is paused on the shown track, the time label is held steady
                    // instead of blinking.
                    if(audioService != null && playlist.getCurrentIndex() == trackIndex &&
                            audioService.playbackState == AudioService.PlaybackState.Paused) {

                        AudioItem currentItem = playlist.getCurrentItem();

                        if(currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }
                else {
                    // Opened without a playlist: the service's playlist is adopted only if it is
                    // non-empty, came from player type 2, and its recorded activity class equals
                    // this class name or is contained in it.
                    Playlist currentPlaylist = audioService.getPlaylist();

                    if(currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String className = Podcast28669_Episode.this.getClass().getName();

                        if(className.equals(currentPlaylist.activityClass) ||
                                className.contains(currentPlaylist.activityClassPart)) {

                            playlist = currentPlaylist;

                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

            // Clearing the reference sends later actions down the Intent paths.
            public void onServiceDisconnected(ComponentName name) {
                audioServiceConnected = false;
                audioService = null;
            }
        };
        // On connect, the cache service is pointed at its data files, and the shown track's
        // status, saved position and menu items are refreshed.
        cacheConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                cacheService = (AudioCacheService) ((AudioBinder)service).serviceRef.get();
                cacheBound = true;

                if(cacheService != null) {
                    // switchFile is called before preloadFile; the LOADED broadcast for either
                    // name triggers updateMenuItems.
                    cacheService.switchFile("audio_cache.dat");
                    cacheService.preloadFile("Podcast28669_cache.dat");

                    if(playlist != null) {
                        AudioItem currentAudioItem = playlist.getItem(trackIndex);

                        if(currentAudioItem != null) {
                            updateStatus(currentAudioItem.uri);

                            // The saved position is restored only when the service is not already
                            // playing this track; otherwise updateSeekBar shows the live position.
                            boolean playingThisTrack = audioService != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.playingIndex == trackIndex;

                            if(!playingThisTrack) {
                                restoreCachedProgress(currentAudioItem.uri);
                            }
                        }

                        updateMenuItems();
                    }
                }

            }
            // Clearing the reference makes menu and download actions fall back to Intents sent to
            // AudioCacheService.
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheService = null;
            }
        };
    }

    /**
     * Reads playbackMode at click time, so a preference change picked up in onStart applies to the
     * next click.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {

            playEpisode(Podcast28669_Episode.this.playbackMode);
        }
    }

    private PlayClickListener playClickListener;

    /**
     * Delegates to pausePlayback, which does nothing unless the service is playing the shown
     * track.
     */
    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener;

    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    /**
     * Reacts to AudioService broadcasts: state changes, position ticks, track changes and errors.
     * NOW_PLAYING_TEXT_CHANGED is registered in onStart but matches no branch here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.elmezo.abdulbasitabdessamadtajwid.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.STATE");
                int playerType = intent.getIntExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.CURRENT_ITEM");
                boolean isCurrentFile = false;

                // A state change counts for this screen only when it comes from player type 2, the
                // playlist's current index equals trackIndex, and the broadcast item matches the
                // playlist's current item.
                if(playerType == 2 && playlist != null && currentItem != null) {
                    if (playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                        isCurrentFile = true;
                    }
                }

                if(isCurrentFile) {
                    // The STATE extra must be the exact name of a PlaybackState constant; valueOf
                    // throws for any other string, including null.
                    AudioService.PlaybackState playbackState =
                            AudioService.PlaybackState.valueOf(state);

                    showPlayingControls(playbackState == AudioService.PlaybackState.Playing);

                    CacheItem.CacheState cacheState;

                    if(playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();

                        // resolveStatus prefers the state the cache records, so a downloaded
                        // episode shows its cache state rather than a plain PLAYING.
                        cacheState = resolveStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING);
                    }
                    else if(playbackState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        // Pausing stops the blink and leaves the label steady at the paused
                        // position.
                        cacheState = CacheItem.CacheState.PAUSED;
                    }
                    else if(playbackState == AudioService.PlaybackState.Stopped) {
                        // Stopped zeroes the seek bar and time label before the status is shown.
                        resetProgress();
                        startBlinking();

                        cacheState = resolveStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED);
                    }
                    else {
                        // Preparing, like any unlisted state, returns before showCacheStatus. A
                        // remote item with no local copy then reads "buffering" until the next
                        // state arrives.
                        if(playbackState == AudioService.PlaybackState.Preparing) {
                            startBlinking();

                            if(playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);

                                if(audioItem != null && audioItem.isRemote()) {
                                    if(cacheService == null || !cacheService.hasLocalFile(audioItem.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }

                        return;
                    }

                    showCacheStatus(cacheState);

                    // Only a Playing state refreshes the goto-current-track menu item.
                    if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoCurrentItem();
                    }
                }
                else {
                    // Audio for another track or player: controls go back to the play button with
                    // zero progress.
                    resetProgress();
                    showPlayingControls(false);
                    startBlinking();
                }
            }
            else if("com.elmezo.abdulbasitabdessamadtajwid.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FILE");

                // Position ticks for the shown file move the seek bar and are saved to the cache,
                // so loadTrack can restore them later.
                if(isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.formatMillis(seekPosition));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(file, seekPosition);
                    }
                }
            }
            else if("com.elmezo.abdulbasitabdessamadtajwid.broadcast.TRACK_CHANGED".equals(action)) {
                // Defaults to -1, which loadTrack rejects because the playlist returns no item for
                // it.
                int newTrackIndex = intent.getIntExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.TRACK_INDEX", -1);

                // Follows the service to its next track only when it differs from the one on
                // screen.
                if (newTrackIndex != trackIndex) {
                    loadTrack(newTrackIndex);
                }
            }
            else if("com.elmezo.abdulbasitabdessamadtajwid.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if(audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);

                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Reacts to FileDownloader broadcasts for the current URL only; the non-empty check means an
     * empty URI from getCurrentUrl never matches.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI");

                if(uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.TOTAL_BYTES", 0);

                    // With a known total, the status reads "x of y" and the progress bar is shown.
                    // The bar hides once the scaled progress is no longer below the scaled total.
                    if(totalBytes > 0) {
                        setStatusMessage(TimeFormat.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        // ProgressBar takes int values, so both byte counts go through the same
                        // TimeFormat.toProgressValue scaling before use.
                        int progress = TimeFormat.toProgressValue(progressBytes);
                        int total = TimeFormat.toProgressValue(totalBytes);

                        if(downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if(downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        // A total of 0 or less is treated as unknown, so only the bytes received
                        // so far are shown.
                        setStatusMessage(TimeFormat.formatSize(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            }
            else if("com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI");

                if(uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    // A cancelled download shows the CANCELLED label and removes the progress bar.
                    showCacheStatus(CacheItem.CacheState.CANCELLED);

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if("com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI");

                if(uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    String message = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.ERROR_MESSAGE");

                    // A non-empty message from the downloader is shown verbatim; otherwise the
                    // generic ERROR label is used.
                    if(message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to AudioCacheService broadcasts. Most branches act only when the broadcast URI equals
     * the shown track's URL.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.LOADED".equals(action)) {
                String fileIdentifier = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FILENAME");

                // LOADED matters only for the two cache files named in the connection callback and
                // onStart, because menu visibility depends on their contents.
                if(fileIdentifier != null &&
                        (fileIdentifier.equals("audio_cache.dat") ||
                        fileIdentifier.equals("Podcast28669_cache.dat"))) {

                    updateMenuItems();
                }
            }
            else if("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI");

                // A download starting for this track changes which of download, cancel and delete
                // apply.
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    updateMenuItems();
                }
            }
            else if("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the progress bar is
                // hidden and the DOWNLOADED status is shown.
                String uri = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI");

                if(uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();

                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                    // Records the finished download in the cache. With the audio service on this
                    // track its current position is stored alongside; otherwise only the state
                    // changes.
                    if(cacheService != null && playlist != null) {
                        // -1 means no live position is available, because the service is not
                        // playing this track.
                        int progress = -1;

                        if(isPlayingThisTrack()) {
                            progress = audioService.getPosition();
                        }

                        if (progress != -1) {
                            cacheService.setProgressWithState(uri, progress, CacheItem.CacheState.DOWNLOADED);
                        }
                        else {
                            cacheService.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI");

                if(uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    // The "deleted" message stays for 4500 ms. After that the status falls back to
                    // the live playback state, or to the cache's state when nothing is playing or
                    // paused.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getState(getCurrentUrl()));
                                    }
                                } else if (cacheService != null) {
                                    showCacheStatus(cacheService.getState(getCurrentUrl()));
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // A long toast confirms the deletion alongside the temporary status text.
                    Toast.makeText(Podcast28669_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI");

                if(uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    // A cancelled cache download shows CANCELLED and refreshes the menu items.
                    showCacheStatus(CacheItem.CacheState.CANCELLED);

                    updateMenuItems();
                }
            }
            else if("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI");

                if(uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    String message = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.ERROR_MESSAGE");

                    // A non-empty message from the service is shown verbatim; otherwise the
                    // generic ERROR label is used.
                    if(message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }

                    updateMenuItems();
                }
            }
            else if("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FILE");

                // This broadcast names the file in FILE, not FROM_URI. STATUS must be a CacheState
                // constant name, because valueOf throws for any other non-null string.
                if(file != null && file.length() > 0 && file.equals(getCurrentUrl())) {
                    String statusText = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.STATUS");

                    if(statusText != null) {
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusText);

                        showCacheStatus(state);

                        updateMenuItems();
                    }
                }
            }
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Returns null when the layout has no seek bar. After a non-null result, callers use the
     * seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Uses the cache's state unless it is NONE or the cache is unbound; then defaultState is used.
     * Example: cache DOWNLOADED with default PLAYING gives DOWNLOADED, and cache NONE gives
     * PLAYING.
     */
    private CacheItem.CacheState resolveStatus(String url, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;

        if(cacheService != null) {
            state = cacheService.getState(url);
        }

        if(state == CacheItem.CacheState.NONE) {
            state = defaultState;
        }

        return state;
    }

    /**
     * A color of -1 means take the color from the toolbar theme. If that theme attribute
     * does not resolve, tintColor keeps its previous value.
     */
    private void applyAccentColor(int color) {
        // If the theme attribute does not resolve, tintColor keeps its previous value.
        if(color == -1) {
            int styleId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);

            if (styleId != 0) {
                Context themedContext = ThemeUtils.createThemedContext(this, styleId);
                color = ThemeUtils.getTextColor(themedContext);
                tintColor = color;
            }
        }
        else {
            tintColor = color;
        }

        // SRC_IN keeps each icon's shape and alpha but replaces its colours with tintColor. The
        // time, status, track and date labels get the same colour.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setTextColor(tintColor);
        }

        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if(statusTextView != null) {
            statusTextView.setTextColor(tintColor);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null) {
            totalTimeView.setTextColor(tintColor);
        }

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if(trackTextView != null) {
            trackTextView.setTextColor(tintColor);
        }

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if(dateTextView != null) {
            dateTextView.setTextColor(tintColor);
        }
    }

    /**
     * startService keeps the service running after this activity unbinds. Binding happens only
     * when not yet connected; when already connected no callback will follow, so the seek bar is
     * refreshed here.
     */
    private void launchService(Intent intent) {
        startService(intent);

        if(!audioServiceConnected) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Skips ids already in the menu, so no entry is added twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if(menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    /**
     * STOPPED and READY show an empty status line; every other state shows its label.
     */
    private void showCacheStatus(CacheItem.CacheState state) {
        if(statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if(statusText != null) {
            if(state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Plays the shown track through the audio service. Remote, non-live items are routed through
     * the cache: play a local copy, stream, or start a download according to playMode.
     */
    private void playEpisode(PlayMode playMode) {
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            // The playlist goes to the service first, so the TRACK_INDEX in the PLAY intent refers
            // to this playlist.
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);

            if(audioItem != null) {
                // Assets and local files skip this block and play directly below.
                if(!audioItem.isAsset() && !audioItem.isLocal()) {
                    if(!audioItem.type.isLiveStream() && audioItem.isRemote()) {
                        if(cacheService != null) {
                            // A cached local copy takes priority over the play mode.
                            if(cacheService.hasLocalFile(audioItem.uri)) {
                                Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                                intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYER_TYPE", 2);

                                int seekTo = getSeekProgress();
                                intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.SEEK_TO", seekTo);

                                cacheService.setProgress(audioItem.uri, seekTo);
                                // The status reads STREAMING only if the service is already on
                                // this file and streaming; otherwise it reads PLAYING.
                                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                                launchService(intent);
                            }
                            else if(playMode == PlayMode.STREAM) {
                                Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                                intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYER_TYPE", 2);

                                int seekTo = getSeekProgress();
                                intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.SEEK_TO", seekTo);

                                cacheService.setProgress(audioItem.uri, seekTo);
                                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal() ?
                                        CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);

                                launchService(intent);
                            }
                            else if(canDownload(audioItem.uri)) {
                                String from = audioItem.uri;

                                if(from != null && from.length() > 0) {
                                    // Without external storage, only an error toast is shown.
                                    if(NetworkUtils.isExternalStorageAvailable()) {
                                        int seekTo = getSeekProgress();
                                        // The seek position is saved first, so playback after the
                                        // download starts where the bar was left.
                                        cacheService.setProgress(audioItem.uri, seekTo);

                                        // The PendingIntent plays the track once it is downloaded;
                                        // downloadFile returns false when it cannot start.
                                        PendingIntent autoplayIntent = Podcast28669.buildPlayPendingIntent(this, playlist,
                                                trackIndex, audioItem.title, RequestCodes.next());
                                        if (!cacheService.downloadFile(from, false, true, autoplayIntent)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        else {
                            // A remote track cannot be handled while the cache service is unbound,
                            // so only an error toast is shown.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }

                    // Every item that is neither an asset nor a local file ends here, whichever
                    // branch above ran.
                    return;
                }

                // Assets and local files play at the seek bar's position. That position is also
                // saved to the cache when the cache is bound.
                Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYER_TYPE", 2);

                int seekTo = getSeekProgress();
                intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.SEEK_TO", seekTo);

                if(cacheService != null) {
                    cacheService.setProgress(audioItem.uri, seekTo);
                }
                showCacheStatus(CacheItem.CacheState.PLAYING);

                launchService(intent);
            }
        }
    }

    /**
     * Shows either play or pause, never both. The buttons container's click toggles with them, so
     * a click on it pauses while playing and plays otherwise.
     */
    private void showPlayingControls(boolean playing) {
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if(buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if(playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false when the cache is unbound or the URL is queued, downloading, downloaded or
     * playing. Example: NONE gives true and DOWNLOADING gives false.
     */
    private boolean canDownload(String uri) {
        if(cacheService == null) {
            return false;
        }

        CacheItem.CacheState state = cacheService.getState(uri);

        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * An index with no item, including -1, leaves the screen and trackIndex unchanged.
     */
    private void loadTrack(int index) {
        if(playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);

        if(audioItem == null) {
            return;
        }

        trackIndex = index;

        String title = audioItem.title;
        String description = audioItem.description;
        String date = "";
        String track = "";
        String artist = "";

        // A parseable date is shown as a relative time span; a date that cannot be parsed is shown
        // as the raw string.
        if(audioItem.date != null && audioItem.date.length() > 0) {
            Date pubDate = DateParser.parse(audioItem.date);
            Date today = new Date();

            if(pubDate != null) {
                CharSequence pubDateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                date = pubDateText.toString();
            }
            else {
                date = audioItem.date;
            }
        }

        TextView titleView = (TextView)findViewById(R.id.title_text);
        if(titleView != null) {
            titleView.setText(title);
        }

        TextView trackView = (TextView) findViewById(R.id.track_text);

        // Example: trackIndex 0 in a 12-item playlist passes 1 and 12 to the "x of y" string.
        if(trackIndex != -1 && playlist != null) {
            track = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

            if(trackView != null) {
                trackView.setText(track);
                trackView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if(trackView != null) {
                trackView.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if(date != null && date.length() > 0) {
            if(dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if(dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

        TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
        if(descriptionTextView != null) {
            // A null description shows the no-description text instead.
            descriptionTextView.setText(description == null ?
                    getString(R.string.no_description) :
                    description);
        }

        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistSubheading = (TextView)findViewById(R.id.artist_text);
        if(artist.length() > 0) {
            if(artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }

            if(artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }

            if(artistSubheading != null) {
                artistSubheading.setText(artist);
                artistSubheading.setVisibility(View.VISIBLE);
            }
        }
        else {
            if(artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }

            if(artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }

            if(artistSubheading != null) {
                artistSubheading.setVisibility(View.GONE);
            }
        }

        // Refreshes in this order: cache status, progress bar (kept only while downloading), saved
        // position, then duration.
        updateStatus(audioItem.uri);

        if(getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        restoreCachedProgress(audioItem.uri);

        // Duration is in seconds and the seek bar works in milliseconds. Example: 90 s gives a max
        // of 90000 and a total label formatted from 90.
        if(audioItem.duration > 0) {
            setTotalTime(TimeFormat.formatSeconds(audioItem.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }

        // Menu items and the playback state come last because they read the trackIndex assigned
        // above.
        updateGotoCurrentItem();
        updateMenuItems();
        refreshPlaybackState();
    }

    /**
     * True when the bound service holds this same playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String uri) {
        if(cacheService == null) {
            return false;
        }

        CacheItem.CacheState state = cacheService.getState(uri);

        return state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's current index, which follows the service once the instance is
     * shared, with the shown track.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Used for the cancel entries in the context and options menus, so a queued download can also
     * be cancelled.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if(cacheService == null) {
            return false;
        }

        CacheItem.CacheState state = cacheService.getState(uri);

        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistActive: the service's playing index must also equal the shown track.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.playingIndex == trackIndex;
    }

    /**
     * Null or empty input gives false, so broadcasts without a file never match.
     */
    private boolean isCurrentFile(String file) {
        if(file != null && file.length() > 0) {
            return file.equals(getCurrentUrl());
        }

        return false;
    }

    /**
     * NONE when the cache service is unbound.
     */
    private CacheItem.CacheState getCacheStatus(String uri) {
        CacheItem.CacheState cacheStatus = CacheItem.CacheState.NONE;

        if(cacheService != null) {
            cacheStatus = cacheService.getState(uri);
        }

        return cacheStatus;
    }

    /**
     * Pauses only when the service is on the shown track. The cache is marked PAUSED before the
     * PAUSE intent goes out.
     */
    private void pausePlayback() {
        if(audioService != null && playlist != null) {
            boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.playingIndex == trackIndex;

            if(playingThisTrack) {
                if(cacheService != null) {
                    cacheService.setState(getCurrentUrl(), CacheItem.CacheState.PAUSED);
                }

                Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    private void setStatusMessage(String message) {
        if(statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if(statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns "" when nothing is loaded; every receiver requires a non-empty URI, so "" never
     * matches a broadcast.
     */
    private String getCurrentUrl() {
        if(playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if(audioItem != null) {
                return audioItem.uri;
            }
        }

        return "";
    }

    /**
     * Does nothing while the cache is unbound, so the status line keeps its previous text.
     */
    private void updateStatus(String uri) {
        if(cacheService != null) {
            showCacheStatus(cacheService.getState(uri));
        }
    }

    private void hideDownloadProgress() {
        if(downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if(downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive saved position is applied; 0 leaves the seek bar and time label as they
     * were.
     */
    private void restoreCachedProgress(String uri) {
        if(cacheService != null) {
            int cachedProgress = cacheService.getProgress(uri);
            if (cachedProgress > 0 && getSeekBar() != null) {
                seekBar.setProgress(cachedProgress);
                setCurrentTime(TimeFormat.formatMillis(cachedProgress));
            }
        }
    }

    /**
     * Visible when the service is bound, a track is shown, the playlist is shared with the
     * service, and the service's current track is a different one. The menu is rebuilt only when
     * visibility flips.
     */
    private void updateGotoCurrentItem() {
        if(gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();

            if(visible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String value) {
        if(totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeText != null) {
            totalTimeText.setText(value);
        }
    }

    /**
     * Tracks whether any item changed so the menu is rebuilt only then. The rebuild runs
     * onPrepareOptionsMenu, whose own rules set the final visibility, including the
     * downloadsEnabled gate.
     */
    private void updateMenuItems() {
        boolean updated = false;

        if(cacheService != null && playlist != null) {
            String from = getCurrentUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);

            // Downloadable means remote with no local copy yet. Delete requires the opposite: a
            // remote item that has a local copy.
            boolean downloadable = (audioItem != null && audioItem.isRemote()) &&
                    !cacheService.hasLocalFile(from);

            if(downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = downloadable && canDownload(from);

                if(visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    updated = true;
                }
            }

            if(cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = downloadable && isDownloading(from);

                if(visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    updated = true;
                }
            }

            if(deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = (audioItem != null && audioItem.isRemote()) && cacheService.hasLocalFile(getCurrentUrl());

                if(visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    updated = true;
                }
            }
        }
        else {
            // Without a cache or playlist, all three items are hidden.
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updated = true;
            }

            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updated = true;
            }

            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updated = true;
            }
        }

        if(updated) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String value) {
        if(currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeText != null) {
           currentTimeText.setText(value);
        }
    }

    /**
     * Applies the same state mapping as the STATE_CHANGED broadcast, but reads the bound service
     * directly. loadTrack calls it so a freshly shown track gets correct controls.
     */
    private void refreshPlaybackState() {
        if(audioService != null) {
            showPlayingControls(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlaybackState();

            CacheItem.CacheState cacheState;

            if(state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();

                cacheState = resolveStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING);
            }
            else if(state == AudioService.PlaybackState.Paused ) {
                stopBlinking();
                cacheState = CacheItem.CacheState.PAUSED;
            }
            else if(state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlinking();

                cacheState = resolveStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED);
            }
            else {
                if(state == AudioService.PlaybackState.Preparing) {
                    startBlinking();

                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if(audioItem != null && audioItem.isRemote()) {
                            if(cacheService == null || !cacheService.hasLocalFile(audioItem.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                return;
            }

            showCacheStatus(cacheState);
        }
    }

    /**
     * Zeroes the seek bar when present and always resets the current-time label.
     */
    private void resetProgress() {
        if(getSeekBar() != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Looks up the seek bar every time, so a view recreated after onStop is picked up.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playingThisTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.playingIndex == trackIndex;

            // When the service is prepared on this track, live duration and position in
            // milliseconds drive the bar. While playing, progressUpdater is scheduled one second
            // later.
            if(audioService.isPrepared() && playingThisTrack) {
                seekBar.setMax(audioService.getDuration());

                String time = "0:00";

                int position = audioService.getPosition();
                if(position > 0) {
                    seekBar.setProgress(position);
                    time = TimeFormat.formatMillis(position);
                }
                else {
                    seekBar.setProgress(0);
                }

                setCurrentTime(time);

                int duration = audioService.getDuration();

                time = "0:00";
                // A duration of 0 or less shows "0:00" as the total.
                if(duration > 0) {
                    time = TimeFormat.formatMillis(duration);
                }

                setTotalTime(time);

                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
            else {
                // Otherwise the cache's saved position for the shown track is shown; without one,
                // the bar is zeroed.
                AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;

                if(cacheService != null && audioItem != null) {
                    int cachedProgress = cacheService.getProgress(audioItem.uri);
                    String currentTime = "0:00";

                    if (cachedProgress > 0) {
                        seekBar.setProgress(cachedProgress);
                        currentTime = TimeFormat.formatMillis(cachedProgress);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(currentTime);
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener is attached on each call. A user drag seeks the service only when it
            // is on this track, but the position is saved to the cache either way, so the next
            // play starts there.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void  onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean playingThisTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.playingIndex == trackIndex;

                        if (playingThisTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormat.formatMillis(progress));

                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }
                public void  onStartTrackingTouch(SeekBar seekBar) {}
                public void  onStopTrackingTouch(SeekBar seekBar)  {}
            });

            // Shows pause only when the service is playing this very track.
            showPlayingControls(audioService.isPlaying() && playingThisTrack);
        }
    }

    /**
     * Reposts itself every second while the service plays. Once paused it runs one more update and
     * stops; stopped playback ends it without an update.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                if (((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        audioService.playingIndex == trackIndex)) {
                    String currentTime;

                    int position = audioService.getPosition();

                    if (position > 0) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.formatMillis(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTime(currentTime);
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * The label is left shown, whichever way the last tick turned it.
     */
    private void stopBlinking() {
        if(blinkController != null) {
            blinkController.stop();
        }

        if(currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blinking needs currentTimeText already resolved by setCurrentTime; before that, start does
     * nothing.
     */
    private void startBlinking() {
        if(blinkController != null && currentTimeText != null) {
            blinkController.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens' class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ids match those added in onCreateContextMenu: 11 download and play, 12 download, 13
        // cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
        switch (item.getItemId()) {
            case 14: {
                // Stream forces STREAM mode whatever the preference says.
                playEpisode(PlayMode.STREAM);
                return true;
            }
            case 15: {
                // Play uses the preferred mode, so it may stream, play a local copy or start a
                // download.
                playEpisode(playbackMode);
            }
            return true;
            case 16: {
                if(isPlayingThisTrack()) {
                    pausePlayback();
                }

                return true;
            }
            case 17: {
                if (isPlaylistActive()) {
                    // STOP is sent only when the service holds this playlist.
                    Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            }
            case 18: {
                if (isPlaylistActive()) {
                    // Seeks whatever track the service is on within this playlist and clears that
                    // track's saved position. The bar is reset only if that track is the one
                    // shown.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        PendingIntent autoplayIntent =
                                Podcast28669.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.next());

                        if (cacheService != null) {
                            // When bound, the download starts with autoplay through the
                            // PendingIntent. Otherwise the same request is sent as a DOWNLOAD
                            // intent.
                            cacheService.downloadFile(getCurrentUrl(), false, true, autoplayIntent);
                        } else {
                            Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.AUTOPLAY", true);
                            intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.AUTOPLAY_INTENT", autoplayIntent);

                            startService(intent);
                        }
                    }
                }

                return true;
            }
            case 12: {
                if(cacheService != null) {
                    // Plain download without autoplay, by direct call or by Intent.
                    cacheService.download(getCurrentUrl(), false);
                }
                else {
                    Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.AUTOPLAY", false);

                    startService(intent);
                }

                return true;
            }
            case 13: {
                if(cacheService != null) {
                    // Cancel needs the bound service; with no binding nothing happens.
                    cacheService.cancelDownload(getCurrentUrl());
                }

                return true;
            }
            case 19: {
                if(cacheService != null) {
                    // Delete works by direct call or, when unbound, by a DELETE intent.
                    cacheService.deleteCachedFile(getCurrentUrl());
                }
                else {
                    Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }

                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three receivers in onStart are registered with this local manager, so they hear only
        // in-app broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28669_activity_title);

        // The stub is replaced by the episode control layout; if nothing is inflated the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if(stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);

                if(stub.inflate() == null) {
                    stub.setVisibility(View.GONE);
                }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the buttons area opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if(podcastId == -1) {
            podcastId = AppUtils.getSourceId(this, "com.elmezo.abdulbasitabdessamadtajwid.Podcast28669");
        }

        // For a new instance the playlist is not yet assigned here. onStart then loads the
        // playlist and the restored trackIndex.
        if(savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if(playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if(intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast28669_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // -1 asks for the toolbar theme's text colour as the tint.
        applyAccentColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if(menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a bound cache and a playlist, the menu shows only its header.
        if(cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            boolean downloadable = (audioItem != null && audioItem.isRemote()) &&
                    !cacheService.hasLocalFile(getCurrentUrl());

            // A remote track not yet cached offers download, cancel, stream, pause and stop as
            // they apply.
            if (downloadable) {
                if (downloadsEnabled && canDownload(getCurrentUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState cacheState = getCacheStatus(getCurrentUrl());

                // Stream is offered only when the track is not already streaming, downloading,
                // downloaded, playing or paused.
                if (!(cacheState == CacheItem.CacheState.STREAMING ||
                        cacheState == CacheItem.CacheState.DOWNLOADING ||
                        cacheState == CacheItem.CacheState.DOWNLOADED ||
                        cacheState == CacheItem.CacheState.PLAYING ||
                        cacheState == CacheItem.CacheState.PAUSED)) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if(audioService == null) {
                    if(!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if(!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isPlayingThisTrack() && (audioService.isPlaying())) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears only when the seek bar is past 0.
            if(seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete appears for any track with a local copy, in either branch.
            if(cacheService.hasLocalFile(getCurrentUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references let updateMenuItems and updateGotoCurrentItem change visibility later
        // without rebuilding the menu.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // shareEnabled starts false, so the share item is removed unless that flag is set.
        if(!shareEnabled) {
            menu.removeItem(R.id.share);
        }
        else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Keeps the new intent for later getIntent calls. The manager's playlist wins when
        // present, and a missing TRACK_INDEX (-1) keeps the current track.
        if(intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast28669_PlaylistManager.getCurrentPlaylist();

            if(currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);

            if(index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.stop:
                if (isPlaylistActive()) {
                    // Same as context item 17: STOP is sent only while the service holds this
                    // playlist.
                    Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            case R.id.rewind:
                // Same as context item 18: the service's current track is rewound and its saved
                // position cleared.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            case R.id.download: {
                if(cacheService != null) {
                    // Plain download without autoplay; with the cache unbound the request goes as
                    // a DOWNLOAD intent.
                    cacheService.download(getCurrentUrl(), false);
                }
                else {
                    Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.AUTOPLAY", false);

                    startService(intent);
                }

                return true;
            }
            case R.id.cancel_download: {
                if(cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }

                return true;
            }
            case R.id.delete: {
                if(cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUrl());
                }
                else {
                    Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }

                return true;
            }
            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                return true;
            case R.id.goto_current_track: {
                int messageId;

                // Jumps to the service's current track, or shows a toast when there is none or no
                // playlist.
                if(playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if(index != -1) {
                        loadTrack(index);
                        return true;
                    }

                    messageId = R.string.no_current_track;
                }
                else {
                    messageId = R.string.error_no_playlist;
                }

                Toast.makeText(Podcast28669_Episode.this, messageId, Toast.LENGTH_LONG).show();

                return true;
            }
            case R.id.share: {
                // Builds "title (artist, album, date) uri" from whichever parts exist. Example:
                // title "Ep 5" with only album "S2" gives "Ep 5 (S2)" followed by a space and the
                // URI.
                String shareText = "";
                String detailTitle = getTitle().toString();

                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if(audioItem != null) {
                        String itemTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if(hasArtist || hasAlbum || hasDate) {
                            itemTitle += " (";

                            if(hasArtist) {
                                itemTitle += artist;

                                if(hasAlbum) {
                                    itemTitle += ", " + album;
                                }

                                if(hasDate) {
                                    Date published = DateParser.parse(date);

                                    if(published != null) {
                                        // A date that cannot be parsed is left out. With only such
                                        // a date, the title ends in " ()".
                                        itemTitle += ", " + DateUtils.formatDateTime(this, published.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if(hasAlbum) {
                                itemTitle += album;

                                if(hasDate) {
                                    Date published = DateParser.parse(date);

                                    if(published != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, published.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if(hasDate) {
                                Date published = DateParser.parse(date);

                                if(published != null) {
                                    itemTitle += DateUtils.formatDateTime(this, published.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            itemTitle += ")";
                        }

                        shareText = itemTitle + " " + audioItem.uri;
                    }

                    // With a playlist, the shared text replaces the window title. If no item is at
                    // trackIndex, the shared text is empty.
                    detailTitle = shareText;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");

                // Sent through a plain-text ACTION_SEND intent with no chooser.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, detailTitle));

                startActivity(shareIntent);

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto-current-track shows only when the service shares this playlist and its current
        // index is set and differs from the shown track.
        if(gotoCurrentTrackItem != null) {
            if(playlist != null && audioService != null) {
                boolean playingCustomPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(playingCustomPlaylist && currentIndex != -1 && currentIndex != trackIndex);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download, cancel and delete show only when downloadsEnabled is set and the cache and
        // playlist are available; cancel also covers queued downloads.
        if(Podcast28669_Episode.downloadsEnabled && cacheService != null && playlist != null) {
            String from = getCurrentUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);

            boolean downloadable = (audioItem != null && audioItem.isRemote()) &&
                !cacheService.hasLocalFile(from);

            if(downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(from));
            }

            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(from));
            }

            if(deleteItem != null) {
                deleteItem.setVisible((audioItem != null && audioItem.isRemote()) && cacheService.hasLocalFile(getCurrentUrl()));
            }
        }
        else {
            if(downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if(deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate under the same "Track" key.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Order: playlist and track, preferred play mode, audio binding, cache start and binding,
     * receivers, then the seek bar. The seek bar draws the saved position before the services
     * connect.
     */
    @Override
    public void onStart() {
        super.onStart();

        if(playlist == null) {
            playlist = Podcast28669_PlaylistManager.getCurrentPlaylist();
        }

        if(playlist != null) {
            int startTrackIndex;

            // A restored or earlier trackIndex wins over the intent's TRACK_INDEX.
            if(trackIndex != -1) {
                startTrackIndex = trackIndex;

                loadTrack(startTrackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    startTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (startTrackIndex != -1) {
                        loadTrack(startTrackIndex);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here; it is started on the first play through
        // launchService.
        if(!audioServiceConnected && !audioBindRequested) {
            audioBindRequested = true;

            Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. When it is already
        // bound, it is pointed at the same two files again.
        if(!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;

            Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
            if(cacheBound && cacheService != null) {
                cacheService.switchFile("audio_cache.dat");
                cacheService.preloadFile("Podcast28669_cache.dat");
            }
        }

        // Receivers are created once per start; onStop unregisters them and sets them to null so
        // the next onStart registers them again.
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elmezo.abdulbasitabdessamadtajwid.broadcast.STATE_CHANGED");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.broadcast.POSITION_CHANGED");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.broadcast.TRACK_CHANGED");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.LOADED");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.DELETED");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if(cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The save request goes out before the service reference is cleared below.
        AudioCacheService.sendSaveRequest(this, cacheService);

        // Unbinding also happens when only the request is pending, because bindService has already
        // been called.
        if(audioServiceConnected || audioBindRequested) {
            unbindService(audioConnection);

            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if(cacheBound || cacheStartRequested) {
            unbindService(cacheConnection);

            cacheBound = false;
            cacheStartRequested = false;
            cacheService = null;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28669_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // A primary colour of -1 leaves the control and header backgrounds as they are; the accent
        // is still applied.
        if(primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeaderView = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderView != null) {
                episodeHeaderView.setBackgroundColor(toolbarColor);
            }
        }

        applyAccentColor(accentColor);
    }

    @Override
    protected void setContentView() {
        // Both the control stub and the header looked up elsewhere are expected to be in this
        // layout.
        setContentView(R.layout.audio_episode_main);
    }
}
