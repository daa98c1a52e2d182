/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stream, download,
 * rewind, delete or share it. The activity binds to AudioService for playback and to
 * AudioCacheService for downloads, cached files and saved playback positions, and hears both
 * through local broadcasts. onStart loads the playlist, shows the track, binds both services and
 * registers three receivers; onStop saves the cache, unbinds and unregisters. Each connection
 * callback reconciles the activity's playlist with the one the service holds. trackIndex, playlist
 * and the two service references are shared by every handler, and most checks compare trackIndex
 * with the service's playingIndex for the same playlist.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

/**
 * trackIndex is the episode on screen and can differ from the one the service plays. "Playing this
 * track" therefore always needs both isSamePlaylist and playingIndex == trackIndex.
 */
public class Podcast28670_Episode extends AndromoActivity
		  {

	// Context menu item ids
	private static final int MENUID_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Each MENUID_ value here and the one above is added in onCreateContextMenu and matched in
	 * onContextItemSelected; any other id goes to the superclass.
	 */
	private static final int MENUID_DOWNLOAD = 12;
	private static final int MENUID_CANCEL_DOWNLOAD = 13;
	private static final int MENUID_STREAM = 14;
	private static final int MENUID_PLAY = 15;
	private static final int MENUID_PAUSE = 16;
	private static final int MENUID_STOP = 17;
	private static final int MENUID_REWIND = 18;
	private static final int MENUID_DELETE = 19;

	/**
	 * Static, so every instance shares it; it is only used by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Read by onPrepareOptionsMenu and onCreateContextMenu. While false, the download, cancel and
	 * delete options items are hidden and the context menu offers no download entries.
	 */
	private static boolean downloadsAllowed;
	/**
	 * Set before bindService so a second onStart does not bind again while the connection is
	 * pending; onStop uses it to unbind a bind that never connected.
	 */
	private boolean cacheBindRequested;
	private boolean serviceBindRequested;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareEnabled = false;
	private boolean cacheBound;
	private boolean timeBlinkVisible;
	private boolean serviceConnected;
	/**
	 * Color.WHITE is 0xFFFFFFFF, so the mask gives 0xDFFFFFFF: white with alpha 0xDF (223 of 255).
	 * applyAccentColor replaces it once a theme or swatch color is known.
	 */
	private int accentColor = Color.WHITE & 0xDFFFFFFF;

	/**
	 * Stored only when onToolbarSwatchReady gets a non-white primary color.
	 */
	private int toolbarColor;
	/**
	 * -1 means no track is shown. It is saved under "Track" in onSaveInstanceState and passed to
	 * showTrack in onStart.
	 */
	private int trackIndex = -1;
	/**
	 * Each tick flips visibility. timeBlinkVisible starts false, so after startBlinking the first
	 * tick hides the text and the next shows it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				// Toggle the current time text to make it blink
				if (timeBlinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Created on the thread that builds the activity. It is used only to delay restoring the
	 * status label after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private ImageButton pauseButton;
	private ImageButton playButton;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These MenuItem references are null until onCreateOptionsMenu runs, so every user checks them
	 * first.
	 */
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem downloadItem;
	private MenuItem gotoTrackItem;
	/**
	 * Comes from Podcast28670_PlaylistManager.getLastPlaylist. When the service reports the same
	 * playlist, it is replaced by the service's own instance so getCurrentIndex follows playback.
	 */
	private Playlist playlist;
	/**
	 * Only the default; onStart overwrites it from PodcastPreferences on every start.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private TextView currentTimeText;
	private TextView statusText;
	private TextView totalTimeText;
	private View buttons;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * -1 means not yet looked up; onCreate fills it from AppUtils.getSourceId.
	 */
	int podcastId = -1;
	/**
	 * One instance of each listener is shared between the buttons and the buttons container;
	 * updatePlayButtons swaps which one the container uses.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Plays with the preferred playerMode, so a tap on a remote file that is not cached either
	 * streams it or downloads it first.
	 */
	private class PlayClickListener
			implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playTrack(playerMode);
		}
	}

	/**
	 * pausePlayback does nothing unless the service is playing this exact track.
	 */
	private class PauseClickListener
			implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}
	
	/**
	 * On connect, the activity either hands its playlist to the service or adopts the service's
	 * playlist. Playback started elsewhere then drives this screen.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override 
		public void onServiceConnected(ComponentName className,
									   IBinder binder) {
			// A null from serviceRef returns early. serviceConnected stays false, so
			// startAudioIntent will bind again.
			audioService = (AudioService)((AudioBinder)binder).serviceRef.get();
			if (audioService == null) {
				return;
			}
			serviceConnected = true;
			// Runs before the playlists are reconciled. If they are not yet the same instance,
			// playingThisTrack comes out false and the saved cache position is shown.
			syncSeekBar();
			// Either the activity already has a playlist to reconcile, or it tries to pick up the
			// one the service is playing.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// With the same playlist, the service's instance is adopted. With a different
					// one, ours is pushed only if the service is not Preparing, Playing or Paused,
					// so active playback of another playlist is never replaced.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					}
					else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
							 servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
							 servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
						// Service is not playing another playlist, use ours
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				else {
					// The service has no playlist or an empty one, so ours is installed
					// unconditionally.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				// If the shown track is the service's current track and it is paused, the time
				// text is left steady instead of blinking.
				if (audioService != null) {
					if (playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null) {
							if (item.isSameAs(audioService.getCurrentItem())) {
								stopBlinking();
							}
						}
					}
				}
			}
			else {
				// Check which playlist (if any) is playing
				Playlist servicePlaylist = audioService.getPlaylist();
				// Without a playlist of its own, the activity adopts the service's non-empty
				// playlist only if it was started with player type 2. activityClass must equal
				// this class name, or the name must contain activityClassPart.
				if (servicePlaylist != null &&
					servicePlaylist.size() > 0 &&
					audioService.getPlayerType() == 2) {
					// For example, if activityClassPart holds the package plus
					// "Podcast28670_Episode", the contains test matches this class.
					String cls = getClass().getName();
					if (cls.equals(servicePlaylist.activityClass) || cls.contains(servicePlaylist.activityClassPart)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		} 

		@Override 
		public void onServiceDisconnected(ComponentName className) {
			serviceConnected = false;
			audioService = null;
		} 
	};

	/**
	 * The cache connection selects the cache files, then restores the shown track's status and
	 * saved position.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder binder) {
			audioCacheService = (AudioCacheService)((AudioBinder)binder).serviceRef.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// switchFile comes before preloadFile. AudioCacheServiceReceiver refreshes the
				// menus when a LOADED broadcast names either file.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast28670_cache.dat");
				if (playlist != null) {
					// Uses trackIndex rather than the playlist's current index, because the label
					// and position belong to the episode on screen.
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFor(item.uri);
						boolean restoreComplete = false;
						if (audioService != null) {
							Playlist servicePlaylist = audioService.getPlaylist();
							if (playlist.isSamePlaylist(servicePlaylist)) {
								// Player is playing our playlist
								if (audioService.playingIndex == trackIndex) {
									// The player already has the position
									restoreComplete = true;
								}
							}
						}
						// When the service is already on this track, syncSeekBar and
						// progressUpdater supply the live position. Restoring the saved one would
						// overwrite it.
						if (!restoreComplete) {
							restoreCacheProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Looked up lazily because onStop clears seekBar.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * A real cache state takes priority; NONE, or an unbound cache service, falls back to the
	 * caller's default. Example: playing a file the cache reports as DOWNLOADED labels it
	 * DOWNLOADED, not PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(String filename,
													CacheItem.CacheState defaultStatus) {
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getState(filename);
		}
		if (status == CacheItem.CacheState.NONE) {
			status = defaultStatus;
		}
		return status;
	}

	/**
	 * White is treated as "no color given": the text color of the toolbar theme is used instead.
	 * If the theme attribute resolves to 0, accentColor keeps its previous value.
	 */
	private void applyAccentColor(int color) {
		int themeId = 0;
		if (color == Color.WHITE) {
			themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
				accentColor = color;
			}
		}
		else {
			accentColor = color;
		}
		// SRC_IN keeps each icon's shape and paints it entirely in accentColor.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * startService keeps the service running independently of the binding. The bind follows only
	 * if no connection exists yet.
	 */
	private void startAudioIntent(Intent intent) {
		startService(intent);
		// When already connected, onServiceConnected will not fire again, so the seek bar is
		// synced here instead.
		if (!serviceConnected) {
			serviceBindRequested = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			syncSeekBar();
		}
	}

	/**
	 * Skips an id that is already in the menu, so no entry appears twice.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
		}
	}

	/**
	 * STOPPED and READY clear the label. Every other state shows its own label text.
	 */
	private void setStatusText(CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {			
			if (state == CacheItem.CacheState.STOPPED ||
				state == CacheItem.CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Chooses how to play the shown track. Assets and local files play directly. For remote,
	 * non-live items: a cached copy plays locally, STREAM mode streams, and otherwise the file is
	 * downloaded and played when done. Remote live streams match neither branch and send nothing.
	 */
	private void playTrack(PlayMode mode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		// The playlist goes to the service first, because the TRACK_INDEX extra is an index into
		// that playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		// Every PLAY intent below carries the track index, player type 2 and the seek bar
		// position. The service can start where the user left the bar.
		if (item.isAsset() || item.isLocal()) {
			// Play the item directly
			Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYER_TYPE", 2);
			// The same position is stored as cache progress, so it survives until the next play or
			// restore.
			int seekTo = getSeekPosition();
			intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.SEEK_TO", seekTo);
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, seekTo);
			}
			setStatusText(CacheItem.CacheState.PLAYING);
			startAudioIntent(intent);
		}
		else if (!item.type.isLiveStream() && item.isRemote()) {
			// Remote playback needs the cache service; without it, the last branch shows an error
			// toast.
			if (audioCacheService != null) {
				if (audioCacheService.hasLocalFile(item.uri)) {
					// Play from cache
					Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.SEEK_TO", seekTo);
					audioCacheService.setProgress(item.uri, seekTo);
					// The label defaults to PLAYING for a cached file. It becomes STREAMING only
					// if the service is already streaming this same URL.
					CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
					if (audioService != null) {
						if (isCurrentFile(audioService.getCurrentItem().uri)) {
							if (audioService.isStreaming()) {
								state = CacheItem.CacheState.STREAMING;
							}
						}
					}
					setStatusText(state);
					startAudioIntent(intent);
				}
				else if (mode == PlayMode.STREAM) {
					// Streaming mode for a file with no cached copy; the label rule is the reverse
					// of the cached case.
					Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.SEEK_TO", seekTo);
					audioCacheService.setProgress(item.uri, seekTo);
					CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
					if (audioService != null) {
						if (isCurrentFile(audioService.getCurrentItem().uri)) {
							if (audioService.isPlayingLocal()) {
								state = CacheItem.CacheState.PLAYING;
							}
						}
					}
					setStatusText(state);
					startAudioIntent(intent);
				}
				else {
					// Download the file first
					if (isDownloadable(item.uri)) {
						String fromUri = item.uri;
						if (fromUri != null && fromUri.length() > 0) {
							if (NetworkUtils.isExternalStorageAvailable()) {
								// Save playback position for when the download completes
								audioCacheService.setProgress(item.uri, getSeekPosition());
								// Store the position first, so playback that starts after the
								// download begins where the user left off.
								// The PendingIntent plays the track once it is downloaded.
								PendingIntent playIntent = Podcast28670.buildPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next());
								// Any failure to start the download, reported by downloadFile
								// returning false, becomes a toast. The saved position is kept.
								if (!audioCacheService.downloadFile(fromUri, false, true, playIntent)) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
			else {
				// Reached for any remote, non-live item while the cache service is unbound,
				// whatever the play mode.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Shows exactly one of play or pause. The container's click action is swapped to match, so
	 * tapping anywhere in it toggles.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttons == null) {
			buttons = findViewById(R.id.buttons);
		}
		if (buttons != null) {
			// While playing, a tap on the container pauses; otherwise it plays.
			buttons.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false with no cache service, so no download option is offered before the bind
	 * completes.
	 */
	private boolean isDownloadable(String filename) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getState(filename);
		return (status != CacheItem.CacheState.QUEUED &&
				status != CacheItem.CacheState.DOWNLOADING &&
				status != CacheItem.CacheState.DOWNLOADED &&
				status != CacheItem.CacheState.PLAYING);
	}

	/**
	 * Also true while paused, because playingIndex is compared regardless of playback state.
	 */
	private boolean isPlayingCurrentTrack() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.playingIndex == trackIndex);
	}

	private boolean isDownloading(String filename) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getState(filename);
		return (status == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * Used for the cancel entries, so a queued download can be cancelled before it starts.
	 */
	private boolean isQueuedOrDownloading(String filename) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getState(filename);
		return (status == CacheItem.CacheState.QUEUED ||
				status == CacheItem.CacheState.DOWNLOADING);
	}

	private CacheItem.CacheState getCacheStatus(String filename) {
		if (audioCacheService != null) {
			return audioCacheService.getState(filename);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * A null or empty name never matches. The "" that getCurrentFileUrl returns when nothing is
	 * shown cannot match an empty broadcast extra.
	 */
	private boolean isCurrentFile(String filename) {
		return (filename != null && filename.length() > 0 &&
				filename.equals(getCurrentFileUrl()));
	}

	/**
	 * Returns "" rather than null when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFileUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	private void showStatusMessage(String statusMessage) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(statusMessage);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Pauses only when the service is on this playlist and on the shown index. The cache is marked
	 * PAUSED before the PAUSE intent is sent, which needs no binding.
	 */
	private void pausePlayback() {
		// Same file playing?
		boolean pause = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(servicePlaylist) &&
					audioService.playingIndex == trackIndex) {
				pause = true;
			}
			if (pause) {
				if (audioCacheService != null) {
					audioCacheService.setState(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
				}
				// Pause the player
				Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Gives the position in milliseconds, since the seek bar's max is set from durations in
	 * milliseconds. Returns 0 when no seek bar is found.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * The blink state is left alone; callers start or stop blinking themselves.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Re-posts itself every second while the service is playing, and stops after one last update
	 * once it pauses or stops. Positions are written only when the service is on this track.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				// With the service neither playing nor paused, no update is made and the loop
				// ends.
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean playingThisTrack = false;
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						playingThisTrack = (audioService.playingIndex == trackIndex);
					}
					if (playingThisTrack) {
						int progressPos = audioService.getPosition();
						// A zero or negative position shows as 0 and "0:00".
						if (progressPos > 0) {
							seekBar.setProgress(progressPos);
							setCurrentTimeText(TimeFormat.formatMillis(progressPos));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					// Keeps rescheduling while the service plays, even a different track, so
					// updates resume if playback returns to this track.
					if (audioService.isPlaying()) {
						// Update the progress every second
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	/**
	 * Always re-finds the seek bar. If the service has this track prepared, it shows the live
	 * duration and position; otherwise it shows the cache's saved position. It then installs a new
	 * listener and sets the buttons.
	 */
	private void syncSeekBar() {
		// Its service-dependent part waits until audioService is set. Before the bind completes,
		// only the view lookup happens.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean playingThisTrack = false;
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				playingThisTrack = (audioService.playingIndex == trackIndex);
			}
			// Prepared on this track: the max is the real duration in milliseconds. Example:
			// 185000 ms gives max 185000, and the total time is formatted from the same number.
			if (audioService.isPrepared() && playingThisTrack) {
				seekBar.setMax(audioService.getDuration());
				int progressPos = audioService.getPosition();
				if (progressPos > 0) {
					seekBar.setProgress(progressPos);
					setCurrentTimeText(TimeFormat.formatMillis(progressPos));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTimeText(TimeFormat.formatMillis(duration));
				}
				else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// Update the progress every second
					seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			}
			else {
				// Not playing this track: the position saved in the cache is shown instead.
				int seekPosition = 0;
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && item != null) {
					seekPosition = audioCacheService.getProgress(item.uri);
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.formatMillis(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else {
					// With no cache service or no item, the bar goes to 0 but the time text is not
					// changed.
					seekBar.setProgress(0);
				}
			}
			// Replaced on every call, so only one listener is active at a time.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean playingThisTrack = false;
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
							playingThisTrack = (audioService.playingIndex == trackIndex);
						}
						// The service seeks only if it is on the shown track. Otherwise the drag
						// just sets the position that the next playTrack sends as SEEK_TO.
						if (playingThisTrack) {
							audioService.seekTo(progress);
						}
						// The drag position is saved to the cache whether or not the service
						// seeks, so it survives until the next play.
						setCurrentTimeText(TimeFormat.formatMillis(progress));
						// Save the last position
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileUrl(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// The pause button shows only when the service is playing and this is its track.
			updatePlayButtons(audioService.isPlaying() ? playingThisTrack : false);
		}
	}

	/**
	 * Needs currentTimeText to have been found already, through setCurrentTimeText. Until then no
	 * blinking starts.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			if (currentTimeText != null) {
				blinkTimer.start();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}		
	}

	/**
	 * Stops the timer first so no tick can hide the text after it is made visible.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		// Whichever way the last tick turned it, the text is left shown.
		if (currentTimeText != null) {
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Maps the service's playback state to the buttons, the blinking and the status label.
	 * STATE_CHANGED broadcasts apply the same mapping.
	 */
	private void refreshFromService() {
		if (audioService == null) {
			return;
		}
		updatePlayButtons(audioService.isPlaying());
		AudioService.PlaybackState state = audioService.getPlaybackState();
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		// Playing: live position, blinking time, and the cache state in preference to PLAYING.
		if (state == AudioService.PlaybackState.Playing) {
			syncSeekBar();
			startBlinking();
			status = CacheItem.CacheState.PLAYING;
			status = resolveCacheStatus(getCurrentFileUrl(), status);
			setStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Paused) {
			stopBlinking();
			status = CacheItem.CacheState.PAUSED;
			setStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			startBlinking();
			status = CacheItem.CacheState.STOPPED;
			status = resolveCacheStatus(getCurrentFileUrl(), status);
			setStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Preparing) {
			// Preparing shows "buffering" only for a remote file with no cached copy; for cached
			// or local files the label is left as it was.
			startBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.isRemote()) {
						if (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)) {
							showStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Lazily finds the view. The field stays null until a call finds it, which startBlinking and
	 * stopBlinking depend on.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * Does nothing while the cache service is unbound.
	 */
	private void updateStatusFor(String filename) {
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getState(filename);
			setStatusText(status);
		}
	}

	/**
	 * A saved position of 0 or less leaves the seek bar untouched.
	 */
	private void restoreCacheProgress(String filename) {
		if (audioCacheService != null) {
			int seekPosition = audioCacheService.getProgress(filename);
			if (seekPosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.formatMillis(seekPosition));
				}
			}
		}
	}

	/**
	 * Makes index the shown track and fills every view from its item. If getItem gives null, it
	 * returns before trackIndex changes.
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		trackIndex = index;
		String title = item.title;
		String description = item.description;
		String artist = "";
		String date = "";
		// Dates that parse are shown relative to now, in minutes at the finest. Dates that do not
		// parse are shown as stored, and a missing date hides the view.
		if (item.date != null && item.date.length() > 0) {
			Date parsedPubDate = DateParser.parse(item.date);
			Date dateNow = new Date();
			if (parsedPubDate != null) {
				date = DateUtils.getRelativeTimeSpanString(parsedPubDate.getTime(), dateNow.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				date = item.date;
			}
		}
		TextView titleTextView = (TextView)findViewById(R.id.title_text);
		if (titleTextView != null) {
			titleTextView.setText(title);
		}
		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		String trackText = "";
		if (trackIndex != -1 && playlist != null) {
			// The format gets a 1-based position; index 0 in a playlist of 12 passes 1 and 12.
			trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackTextView != null) {
				trackTextView.setText(trackText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		}
		else if (trackTextView != null) {
			trackTextView.setVisibility(View.GONE);
		}
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}
		TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
		if (descriptionTextView != null) {
			// Only null gets the placeholder; an empty description is shown as empty.
			if (description == null) {
				descriptionTextView.setText(getString(R.string.no_description));
			}
			else {
				descriptionTextView.setText(description);
			}
		}
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistHeadingLine = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView)findViewById(R.id.artist_text);
		// artist is always "" here, so this takes the else branch and the artist views are hidden.
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistHeadingLine != null) {
				artistHeadingLine.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null) {
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistHeadingLine != null) {
				artistHeadingLine.setVisibility(View.GONE);
			}
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}
		// Order: cache label, then the progress bar hidden unless downloading, then the saved
		// position. Then duration and menus, and finally refreshFromService, which overrides these
		// with live service state when connected.
		updateStatusFor(item.uri);
		if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		restoreCacheProgress(item.uri);
		// item.duration is in seconds. 125 gives a max of 125000 ms, matching the millisecond
		// positions used elsewhere; 0 or less keeps the previous max and total text.
		if (item.duration > 0) {
			setTotalTimeText(TimeFormat.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		// The goto-track item depends on trackIndex, so it is refreshed after the index changes.
		updateGotoTrackItem();
		updateMenuItems();
		refreshFromService();
	}

	/**
	 * Changes only items whose visibility is wrong, and invalidates the menu at most once. That
	 * triggers onPrepareOptionsMenu, which recomputes the same items under its own rules.
	 */
	private void updateMenuItems() {
		boolean needInvalidate = false;
		// Without the cache service or a playlist, every download, cancel and delete item is
		// hidden.
		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					needInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					needInvalidate = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					needInvalidate = true;
				}
			}
		}
		else {
			String filename = getCurrentFileUrl();
			boolean downloadable = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Only remote items without a cached copy count as downloadable; local files never
				// show these items.
				downloadable = (item.isRemote() && !audioCacheService.hasLocalFile(filename));
			}
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean shouldBeVisible = downloadable && isDownloadable(filename);
				if (isVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					needInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = downloadable && isDownloading(filename);
				if (isVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					needInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean shouldBeVisible = item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentFileUrl());
				if (isVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					needInvalidate = true;
				}
			}
		}
		// Skipping needless invalidations avoids rebuilding the menu on every download progress
		// broadcast.
		if (needInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * True for any track of this playlist in any playback state; used by stop and rewind.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null &&
				playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Returning false leaves window coloring to onToolbarSwatchReady.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Only trackIndex is saved; the playlist is fetched again from the playlist manager in
	 * onStart.
	 */
	@Override
	public void onSaveInstanceState(
		Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(
		Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Inflates the controls and registers the long-press menus. The shown track and the service
	 * binds are set up in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// broadcastManager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast28670_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// View.NO_ID makes the inflated root keep the id from its own layout.
			// onToolbarSwatchReady later finds it as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play, pause and the container are all registered, so a long press on any of them opens
		// the same context menu.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttons == null) {
			buttons = findViewById(R.id.buttons);
		}
		if (buttons != null) {
			registerForContextMenu(buttons);
		}
		if (podcastId == -1) {
			podcastId = AppUtils.getSourceId(this, "com.elmezo.abdulbasitabdessamadtajwid.Podcast28670");
		}
		// The restored index is shown in onStart, which loads the playlist and calls showTrack
		// when trackIndex is not -1.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast28670_PlaylistManager.getLastPlaylist();
				showTrack(index);
			}
		}
		// The banner load is repeated in onDelayedAdLoad.
		LinearLayout placeholder = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, placeholder);
		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// White is resolved to the toolbar theme's text color until onToolbarSwatchReady supplies
		// a swatch.
		applyAccentColor(Color.WHITE);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	/**
	 * A new intent reuses this instance and always takes the latest playlist from the manager. A
	 * missing TRACK_INDEX, read as -1, keeps the current track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast28670_PlaylistManager.getLastPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	/**
	 * Builds the long-press menu. Downloadable remote files get download and stream choices;
	 * everything else gets play, pause and stop by playback state. Rewind and delete are added in
	 * both cases.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			boolean downloadable = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				downloadable = (item.isRemote() && !audioCacheService.hasLocalFile(getCurrentFileUrl()));
			}
			if (!downloadable) {
				// With no service, isPlayingCurrentTrack is false, so the first operand is true
				// and isPlaying is never called; PLAY is added.
				if (audioService == null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, MENUID_PLAY, R.string.audio_context_menu_play);
					}
				}
				else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, MENUID_PLAY, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, MENUID_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, MENUID_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			else {
				// Download entries also need downloadsAllowed and a state that isDownloadable
				// accepts.
				if (downloadsAllowed && isDownloadable(getCurrentFileUrl())) {
					addMenuItemIfMissing(menu, MENUID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, MENUID_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItemIfMissing(menu, MENUID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheState status = getCacheStatus(getCurrentFileUrl());
				// Stream is hidden once the file is streaming, downloading, downloaded, playing or
				// paused. Example: DOWNLOADING hides Stream, QUEUED still shows it.
				boolean canStream =
					(status != CacheItem.CacheState.STREAMING &&
					 status != CacheItem.CacheState.DOWNLOADING &&
					 status != CacheItem.CacheState.DOWNLOADED &&
					 status != CacheItem.CacheState.PLAYING &&
					 status != CacheItem.CacheState.PAUSED);
				if (canStream) {
					addMenuItemIfMissing(menu, MENUID_STREAM, R.string.audio_context_menu_stream);
				}
				// audioService is dereferenced only after isPlayingCurrentTrack is true, which
				// needs it non-null.
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, MENUID_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, MENUID_STOP, R.string.audio_context_menu_stop);
				}
			}
			// Rewind is offered only when the seek bar shows a position above 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfMissing(menu, MENUID_REWIND, R.string.audio_context_menu_rewind);
			}
			// Delete follows the presence of a cached copy, independent of the downloadable
			// branch.
			if (audioCacheService.hasLocalFile(getCurrentFileUrl())) {
				addMenuItemIfMissing(menu, MENUID_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * DOWNLOAD_AND_PLAY, STREAM and PLAY break to the final return true. The other handled ids
	 * return true from their own case.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		// Cases that return go no further.
		switch (item.getItemId()) {
		// Builds a PendingIntent that plays this track once the download finishes. With a missing
		// playlist or item, the selection is consumed without doing anything.
		case MENUID_DOWNLOAD_AND_PLAY:
		{
			if (playlist == null) {
				return true;
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem == null) {
				return true;
			}
			PendingIntent intentOnDownload = Podcast28670.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.next());
			// With the cache service bound it is called directly. Otherwise the same request goes
			// as a DOWNLOAD intent with the autoplay extras, and the service is started to handle
			// it.
			if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentFileUrl(), false, true, intentOnDownload);
			}
			else {
				intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.AUTOPLAY", true);
				intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.AUTOPLAY_INTENT", intentOnDownload);
				startService(intent);
			}
			break;
		}
		// Download only: the unbound path sends AUTOPLAY false and no pending intent.
		case MENUID_DOWNLOAD:
		{
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUrl(), false);
			}
			else {
				intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		}
		// Cancel works only while the cache service is bound; otherwise nothing is sent.
		case MENUID_CANCEL_DOWNLOAD:
		{
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;
		}
		// Forces streaming whatever the preferred mode; a cached copy still plays locally, since
		// playTrack checks the cache first.
		case MENUID_STREAM:
		{
			playTrack(PlayMode.STREAM);
			break;
		}
		case MENUID_PLAY:
		{
			playTrack(playerMode);
			break;
		}
		case MENUID_PAUSE:
		{
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			return true;
		}
		// STOP is sent whenever the service holds this playlist, even if it is playing a different
		// track.
		case MENUID_STOP:
		{
			if (isPlaylistPlaying()) {
				intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		}
		// Seeks the service to 0 and clears the saved position of the playlist's current item,
		// which may not be the shown one. The bar is reset only if the shown track is the playing
		// one.
		case MENUID_REWIND:
		{
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentTrack = playlist.getCurrentItem();
					if (currentTrack != null) {
						audioCacheService.setProgress(currentTrack.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;
		}
		case MENUID_DELETE:
		{
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUrl());
			}
			else {
				intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);
			}
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor,
										int accentColor) {
		// A white primary color leaves the backgrounds unchanged. The accent color always goes to
		// applyAccentColor, where white means taking the text color from the toolbar theme.
		if (primaryColor != Color.WHITE) {
			toolbarColor = primaryColor;
			// music_controls is the inflated controls root and keeps that id because of
			// setInflatedId(View.NO_ID) in onCreate.
			LinearLayout linear = (LinearLayout)findViewById(R.id.music_controls);
			if (linear != null) {
				linear.setBackgroundColor(toolbarColor);
			}
			linear = (LinearLayout)findViewById(R.id.episode_header);
			if (linear != null) {
				linear.setBackgroundColor(toolbarColor);
			}
		}
		applyAccentColor(accentColor);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28670_activity_title);
	}

	/**
	 * Keeps references to the items that updateMenuItems and onPrepareOptionsMenu toggle later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// Share is pinned to the bar with its icon when enabled, and removed from the menu when
		// not.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Shows "go to current track" when the service holds this playlist and its current index
	 * differs from the shown track. Example: service on index 3, screen on 1, so the item is
	 * shown.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			boolean shouldBeVisible = (audioService != null &&
									   this.trackIndex != -1 &&
									   isPlaylistPlaying() &&
									   !isCurrentTrack());
			// Invalidates only on a change, so repeated calls do not rebuild the menu.
			if (isVisible != shouldBeVisible) {
				gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Compares with the playlist's current index, which follows the service once the service's
	 * playlist instance has been adopted.
	 */
	private boolean isCurrentTrack() {
		if (playlist != null) {
			return (playlist.getCurrentIndex() == trackIndex);
		}
		return false;
	}

	/**
	 * Options menu download, cancel, stop, rewind and delete work like the matching context menu
	 * entries.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.download:
			{
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUrl(), false);
				}
				else {
					Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download:
			{
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			}
			case R.id.stop:
			{
				if (isPlaylistPlaying()) {
					Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case R.id.rewind:
			{
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentTrack = playlist.getCurrentItem();
						if (currentTrack != null) {
							audioCacheService.setProgress(currentTrack.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			}
			case R.id.delete:
			{
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileUrl());
				}
				else {
					Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				return true;
			}
			// Jumps to the playlist's current index, with toasts when there is no current track or
			// no playlist.
			case R.id.goto_current_track:
			{
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			// Shares "title (author, album, date) uri" as plain text inside the listening_to
			// string. Example: title "Ep", author "A", no album, a parseable date, uri U gives "Ep
			// (A, <date>) U".
			case R.id.share:
			{
				// The activity title is used only when there is no playlist.
				String subject = getTitle().toString();
				String body = "";
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String title = currentItem.title;
						String author = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.date;
						boolean hasAuthor = (author != null && author.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						// The brackets appear if any of author, album or date is present. A date
						// that fails to parse adds nothing, so "Ep (" + ")" can be left as "Ep
						// ()".
						if ((hasAuthor) || (hasAlbum) || (hasDate)) {
							title += " (";
							if (hasAuthor) {
								title += author;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasDate) {
									Date parsedPubDate = DateParser.parse(date);
									if (parsedPubDate != null) {
										title += ", " + DateUtils.formatDateTime(this, parsedPubDate.getTime(),
																				 DateUtils.FORMAT_ABBREV_ALL |
																				 DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasAlbum) {
								title += album;
								if (hasDate) {
									Date parsedPubDate = DateParser.parse(date);
									if (parsedPubDate != null) {
										title += ", " + DateUtils.formatDateTime(this, parsedPubDate.getTime(),
																				 DateUtils.FORMAT_ABBREV_ALL |
																				 DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasDate) {
								Date parsedPubDate = DateParser.parse(date);
								if (parsedPubDate != null) {
									title += DateUtils.formatDateTime(this, parsedPubDate.getTime(),
																	  DateUtils.FORMAT_ABBREV_ALL |
																	  DateUtils.FORMAT_SHOW_DATE);
								}
							}
							title += ")";
						}
						body = title;
						body += " ";
						body += currentItem.uri;
					}
					// With a playlist but no item at trackIndex, body is still "", so the shared
					// subject is empty.
					subject = body;
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
				startActivity(intent);
				return true;
			}
			// Opens the podcast preferences; playerMode picks up changes at the next onStart.
			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Runs on every invalidate and sets visibility unconditionally, so its rules decide what the
	 * menu finally shows.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist == null || audioService == null) {
				gotoTrackItem.setVisible(false);
			}
			else {				
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				// Needs the service on this playlist, a valid current index, and a current index
				// that differs from the shown track.
				gotoTrackItem.setVisible(isThisPlaylist && currentTrack != -1 && currentTrack != trackIndex);
			}
		}
		// While downloadsAllowed is false, download, cancel and delete are all hidden, even for a
		// cached file.
		if (!downloadsAllowed || audioCacheService == null || playlist == null) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		else {
			String filename = getCurrentFileUrl();
			boolean downloadable = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				downloadable = (item.isRemote() && !audioCacheService.hasLocalFile(filename));
			}
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && isDownloadable(filename));
			}
			if (cancelDownloadItem != null) {
				// Cancel stays visible for queued as well as active downloads.
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(filename));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentFileUrl()));
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	//======================================================
	// Lifecycle
	//======================================================

	@Override
	public void onStart() {
		// Order: load the playlist and show a track, read the play mode, bind both services, then
		// register receivers. Receivers registered here catch broadcasts sent while the binds are
		// still pending.
		super.onStart();
		if (playlist == null) {
			playlist = Podcast28670_PlaylistManager.getLastPlaylist();
		}
		if (playlist != null) {
			int index;
			// An index already shown or restored takes priority over the launching intent's
			// TRACK_INDEX.
			if (trackIndex != -1) {
				index = trackIndex;
				showTrack(index);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		// Read on every start, so a change made in the preferences screen applies on return.
		playerMode = PodcastPreferences.getPlayMode(this);
		// Binds without starting the service; a later startAudioIntent starts it when playback
		// begins.
		if (serviceConnected == false) {
			if (serviceBindRequested == false) {
				serviceBindRequested = true;
				Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.audio.action.START", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYER_TYPE", 2);
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service is both started and bound. BIND_IMPORTANT asks the system to treat it
		// as important as this foreground activity.
		if (cacheBound == false) {
			if (cacheBindRequested == false) {
				cacheBindRequested = true;
				Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				startService(intent);
				bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		}
		else {
			// Already bound, so the cache file selection is repeated here, because no connection
			// callback will do it.
			if (audioCacheService != null) {
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast28670_cache.dat");
			}
		}
		IntentFilter filter;
		// Each receiver is registered once per start; onStop unregisters it and nulls the field so
		// the next start registers a new one.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.elmezo.abdulbasitabdessamadtajwid.broadcast.STATE_CHANGED");
			filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.broadcast.POSITION_CHANGED");
			filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.broadcast.TRACK_CHANGED");
			filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			filter = new IntentFilter("com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			filter = new IntentFilter("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.LOADED");
			filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.DELETED");
			filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		// Re-finds the seek bar that onStop cleared; its service part runs only once audioService
		// is set.
		syncSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * The save request goes out before unbinding, while the cache service reference is still held.
	 */
	@Override
	public void onStop() {
		super.onStop();
		AudioCacheService.sendSaveRequest(this, audioCacheService);
		// A bind still waiting for its connection is released as well. The references are cleared
		// so no later callback uses a stale service.
		if (serviceConnected == true || serviceBindRequested == true) {
			unbindService(serviceConnection);
			serviceConnected = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheBound == true || cacheBindRequested == true) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// These views are re-found lazily on the next use, through getSeekBar, setStatusText or
		// showStatusMessage.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * finish() runs before the default back handling.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Retries the banner into the same placeholder as onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout placeholder = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, placeholder);
	}

	//======================================================
	// Receivers
	//======================================================

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles state, position, track and error broadcasts from the audio service;
			// now-playing text is received and ignored.
			String action = intent.getAction();
			if ("com.elmezo.abdulbasitabdessamadtajwid.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.STATE");
				// A missing PLAYER_TYPE reads as 0 and fails the check below, so the update is
				// treated as belonging to another item.
				int playerType = intent.getIntExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.CURRENT_ITEM");
				// Verify the current item (is it the same as our item?)
				if (playerType != 2 || playlist == null || item == null ||
					playlist.getCurrentIndex() != trackIndex ||
					item.isSameAs(playlist.getCurrentItem()) == false) {
					// State updates are for another item
					// Just refresh the player state, minus sync and status
					resetSeekBar();
					updatePlayButtons(false);
					startBlinking();
					return;
				}
				else {
					// valueOf throws on a null or unknown name, so STATE must be an exact
					// PlaybackState constant name.
					AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(state);
					{
						// Same mapping as refreshFromService, but driven by the broadcast state
						// rather than a query to the service.
						updatePlayButtons(stateValue == AudioService.PlaybackState.Playing);
						CacheItem.CacheState status = CacheItem.CacheState.NONE;
						if (stateValue == AudioService.PlaybackState.Playing) {
							syncSeekBar();
							startBlinking();
							status = CacheItem.CacheState.PLAYING;
							status = resolveCacheStatus(getCurrentFileUrl(), status);
							setStatusText(status);
						}
						else if (stateValue == AudioService.PlaybackState.Paused) {
							stopBlinking();
							status = CacheItem.CacheState.PAUSED;
							setStatusText(status);
						}
						else if (stateValue == AudioService.PlaybackState.Stopped) {
							resetSeekBar();
							startBlinking();
							status = CacheItem.CacheState.STOPPED;
							status = resolveCacheStatus(getCurrentFileUrl(), status);
							setStatusText(status);
						}
						else if (stateValue == AudioService.PlaybackState.Preparing) {
							startBlinking();
							if (playlist != null) {
								item = playlist.getItem(trackIndex);
								if (item != null) {
									if (item.isRemote()) {
										if (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)) {
											showStatusMessage(getString(R.string.buffering));
										}
									}
								}
							}
						}
					}
					// Only a switch to Playing can change which track is current, so the goto item
					// is refreshed just then.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();							
					}
				}
			}
			else if ("com.elmezo.abdulbasitabdessamadtajwid.broadcast.POSITION_CHANGED".equals(action)) {
				// Applies position updates only for the shown file, and saves each one in the
				// cache so it survives a restart.
				String filename = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FILE");
				if (isCurrentFile(filename)) {
					int position = intent.getIntExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.formatMillis(position));
					}
					// Save the last position
					if (audioCacheService != null) {
						audioCacheService.setProgress(filename, position);
					}
				}
			}
			else if ("com.elmezo.abdulbasitabdessamadtajwid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Ignored
			}
			else if ("com.elmezo.abdulbasitabdessamadtajwid.broadcast.TRACK_CHANGED".equals(action)) {
				// The local trackIndex shadows the field, hence the qualified name. Only a real
				// change of track rebuilds the screen.
				int trackIndex = intent.getIntExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast28670_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
			}
			else if ("com.elmezo.abdulbasitabdessamadtajwid.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Turns downloader progress, cancel and error broadcasts for the shown file into the label,
	 * progress bar and menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String filename = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI");
				if (filename != null &&
					filename.length() > 0 &&
					filename.equals(getCurrentFileUrl())) {
					long totalBytes = 0, progress = 0;
					progress = intent.getLongExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.PROGRESS_BYTES", 0);
					totalBytes = intent.getLongExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.TOTAL_BYTES", 0);
					// With a known total, the byte counts are converted to int progress values.
					// The bar hides once progress reaches the total; with an unknown total, only
					// the downloaded size is shown.
					if (totalBytes > 0) {
						String statusMessage = TimeFormat.formatProgress(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						showStatusMessage(statusMessage);
						int iprogress = TimeFormat.toProgressValue(progress);
						int itotal = TimeFormat.toProgressValue(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(itotal);
							downloadProgress.setProgress(iprogress);
							// Visible only while iprogress is below itotal; equal values, as at
							// completion, hide the bar.
							downloadProgress.setVisibility((iprogress < itotal) ? View.VISIBLE : View.GONE);
						}
					}
					else {
						String statusMessage = TimeFormat.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize));
						showStatusMessage(statusMessage);
					}
					// Refreshes the menus on every progress broadcast, which keeps the cancel item
					// current while a download runs.
					updateMenuItems();
				}
			}
			else if ("com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Cancellation clears the progress bar and switches the menus back to the download
				// choices.
				String fromUri = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.broadcast.ERROR".equals(action)) {
				// A message from the downloader is shown as is; without one, the generic ERROR
				// label is used.
				String fromUri = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					String message = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						showStatusMessage(context.getString(R.string.error_message, message));
					}
					else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Follows cache service events for the shown file, and cache file loads, to keep the label and
	 * menus current.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FILENAME");
				if (filename != null) {
					// Reacts only to the two files selected by switchFile and preloadFile.
					if (filename.equals("audio_cache.dat") ||
							filename.equals("Podcast28670_cache.dat")) {
						updateMenuItems();
					}
				}
			}
			else if ("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					updateMenuItems();
				}
			}
			else if ("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Already-cached is handled like a finished download: progress hidden, menus
				// refreshed, label DOWNLOADED.
				String fromUri = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheState.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						int pos = 0;
						// If the service is on this track, its position is saved together with the
						// DOWNLOADED state. A position of -1 saves only the state.
						if (isPlayingCurrentTrack()) {
							pos = audioService.getPosition();
							if (pos != -1) {
								audioCacheService.setProgressWithState(fromUri, pos, CacheItem.CacheState.DOWNLOADED);
							}
							else {
								audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
						else {
							audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					// Show status message
					showStatusMessage(context.getString(R.string.status_deleted));
					// The "deleted" message stays for 1000 * 4 + 500 = 4500 ms. The label then
					// returns to PLAYING or PAUSED from the service, or to the cache state.
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);
									}
									else if (audioCacheService != null) {
										setStatusText(audioCacheService.getState(getCurrentFileUrl()));
									}
								}
								else if (audioCacheService != null) {
									setStatusText(audioCacheService.getState(getCurrentFileUrl()));
								}
								updateMenuItems();
							}
						}, 1000 * 4 + 500);
					}
					// The toast appears at once, while the label reverts only after the delay.
					Toast.makeText(Podcast28670_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.CANCELLED".equals(action)) {
				// A cache-level cancel updates the label and menus but, unlike the downloader's
				// CANCELLED, leaves the progress bar as it is.
				String fromUri = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					String message = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						showStatusMessage(context.getString(R.string.error_message, message));
					}
					else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Forwards cache state changes for the shown file only; valueOf throws unless
				// STATUS is an exact CacheState name.
				String filename = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl())) {
					String stateName = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.STATUS");
					if (stateName != null) {
						// Forward state to status label
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateName);
						setStatusText(state);
						updateMenuItems();
					}
				}
			}
		}
	}
}
