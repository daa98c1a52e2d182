/*
 * Shows a podcast's episode list in a RecyclerView, drives playback through a bound AudioService
 * and handles downloads through a bound AudioCacheService. onStart binds both services and
 * registers four local broadcast receivers. onStop saves the playlist, cancels the cache-state
 * task, unbinds and unregisters, so the service and receiver fields hold live objects only between
 * those two calls. The playlist is either built inline from resource arrays or, when expandable,
 * requested from the PlaylistManager service, whose LOADED and EXPANDED broadcasts swap in a new
 * playlist and hand it to the audio service. A background LoadCacheStateTask reconciles each
 * track's cache record with the files on disk and with what the service is playing. Context-menu
 * groups map to play, download, rewind, delete, share and set-as-sound actions, and track info is
 * fetched under progress dialog 3 and shown in dialog 2.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The adapter calls back into onItemClick and onCreateItemContextMenu through the two
 * PlaylistAdapter interfaces, and the transport buttons come in through onClick.
 */
public class Podcast28670 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener,
		PlaylistAdapter.PlaylistAdapterListener {
	/**
	 * Static, so it is shared by every instance of this screen; isParentReachable is its only
	 * caller here.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private LocalBroadcastManager localBroadcastManager;

	private static boolean cacheOptionsEnabled;
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	/**
	 * cacheBound turns true only when the connection reports in, while cacheBindRequested is set
	 * as soon as bindService is called. onStart checks both so it never binds twice while a
	 * connection is pending, and onStop unbinds if either is set.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheApi cacheStatusSource;
	private LoadCacheStateTask loadCacheStateTask;
	/**
	 * Created once in setRepeatMode and reused, so repeated taps on the repeat indicator replace
	 * the text of one toast instead of queuing several.
	 */
	private Toast toast = null;
	private int lastPlayedPosition = -536870913;
	private int lastAudioPosition = -536870913;

	/**
	 * Same bound/requested pair as the cache flags, for the audio service connection; playTrack
	 * also sets the requested flag when it has to bind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Gate the context-menu groups 1 to 4 (ringtone, notification, alarm, share).
	 * onContextItemSelected does nothing for a group whose flag is false, and share entries are
	 * only added when shareAllowed is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareMenuEnabled = false;
	/**
	 * True when the track list must be built by the PlaylistManager service. It decides whether
	 * onStop saves the playlist, whether onRestart reloads it, and whether the refresh action
	 * appears.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to play once both the service and the playlist are ready;
	 * onServiceConnected or refreshAdapter consumes it and clears it.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	/**
	 * Remembers a spinner request made before the menu exists; onCreateOptionsMenu applies it once
	 * refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is only set for expandable playlists and is
	 * saved across recreation.
	 */
	private boolean needRefreshAction;

	private MenuItem refreshItem;
	/**
	 * Toggled by blinkTimer. The view is given the current value and then the flag flips, so
	 * successive ticks alternate visible and invisible.
	 */
	private boolean timeViewVisible = false;
	private final Handler uiHandler = new Handler();
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(timeViewVisible ? View.VISIBLE : View.INVISIBLE);
				timeViewVisible = !timeViewVisible;
			}
		}
	});

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means no request,
	 * and it is reset to -1 once it has been handled.
	 */
	private int autoPlayTrack = -1;
	private int toolbarColor;
	/**
	 * Starts at -1 and is resolved once in onCreate; the share fallback text names the source
	 * through it.
	 */
	int sourceId = -1;
	/**
	 * The set-as-sound request held across permission dialogs and the settings screen: type 1
	 * ringtone, 2 notification, 3 alarm, plus the track index. -1 in both means nothing is
	 * pending, and every refusal or completion path resets them to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestTrack = -1;
	
	/**
	 * Track-info dialog state; all of these fields are written to the instance bundle and read
	 * back in onCreate so the dialog survives recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, 
			trackInfoShoutcast, trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask pendingTrackInfoTask;
	/**
	 * Volatile because the loader callback writes it. It holds the URI of the last stream whose
	 * status page was unusable, so isNewBadHtml skips querying it again.
	 */
	volatile String lastBadHtml;
	/**
	 * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
	 * read its scroll offset.
	 */
	private View trackInfoView;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// This assumes the binder is an AudioBinder whose serviceRef holds the AudioService.
			audioService = (AudioService) ((AudioBinder) binder).serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already holds a non-empty playlist, this screen adopts that
				// object only if it is the same playlist, so the rows show the service's live
				// current index. A different playlist stays playing untouched; an empty or missing
				// one is replaced by ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// Restarted now that audioService is known, so the pass can mark the current track
				// as playing, streaming or paused.
				startLoadCacheStateTask();
				// An explicit track from the intent wins over the generic request for track 0.
				// Both are cleared so autoplay runs only once per launch.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Rebuilding the menu re-runs onPrepareOptionsMenu, which shows or hides "go to
			// current track" now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((AudioBinder) binder).serviceRef.get();
			cacheBound = true;
			// Selects the shared cache file and preloads this screen's own one; onStart repeats
			// the pair when the binding is still alive, and the LOADED broadcast for either name
			// restarts the cache-state task.
			cacheService.switchFile("audio_cache.dat");
			cacheService.preloadFile("Podcast28670_cache.dat");
			// The audio service is only reactivated when it is playing this screen's playlist.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			// Gives the adapter the cache service so each row can show its download state.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			startLoadCacheStateTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the adapter's cache reference so rows stop reading from a service that went
			// away.
			cacheBound = false;
			cacheStatusSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};

	/**
	 * Reads the service position and reschedules itself once per second only while the service is
	 * playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int seekPos = audioService.getPosition();
				// getPosition returns -1 when there is no position; the bar is still given -1,
				// which ProgressBar clamps to 0, and the label shows 0:00.
				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(formatTime(seekPos));
				} else {
					seekBar.setProgress(seekPos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			}
		}
	};

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// -1 means no color was found, so the previous toolbar color is kept.
		if (primaryColor != -1) {
			this.toolbarColor = primaryColor;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.elmezo.abdulbasitabdessamadtajwid.R.string.Podcast28670_activity_title);

		recyclerView = (RecyclerView) findViewById(com.elmezo.abdulbasitabdessamadtajwid.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only on first use, so a value already present is kept.
		if (sourceId == -1) {
			sourceId = AppUtils.getSourceId(this);
		}

		boolean needNewPlaylist = false;
		// Restores the state written by onSaveInstanceState. A track-info request that was still
		// pending forces a fresh playlist load below, with max age 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys read here must match those written in onSaveInstanceState exactly, including
			// "LastBad7Html". "StartProgressWhenActionReady" holds startProgressWhenReady.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				needNewPlaylist = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Re-applies the saved title to the title view; setTrackTitle writes statusText back
			// to the same value.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		// Three paths: the manager idle and the playlist expandable sends a LOAD request and waits
		// for its broadcast; the manager idle and not expandable builds the list inline; the
		// manager busy starts nothing new and only recomputes the flags on a fresh launch.
		if (!Podcast28670_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
							com.elmezo.abdulbasitabdessamadtajwid.R.array.Podcast28670_track_types,
							com.elmezo.abdulbasitabdessamadtajwid.R.array.Podcast28670_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 0 is used when track info was showing or being fetched.
				loadPlaylist(showingTrackInfo || needNewPlaylist ? 0L
						: DateUtils.DAY_IN_MILLIS);
			} else {
				// Uses the same id, sort type, repeat mode and detail class as
				// loadPlaylistFromResources, so both ways of building the list produce matching
				// playlists.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Podcast28670/podcast_playlist_1";
				builder.addTracks(this,
						com.elmezo.abdulbasitabdessamadtajwid.R.array.Podcast28670_track_files,
						com.elmezo.abdulbasitabdessamadtajwid.R.array.Podcast28670_track_titles,
						com.elmezo.abdulbasitabdessamadtajwid.R.array.Podcast28670_track_descriptions,
						com.elmezo.abdulbasitabdessamadtajwid.R.array.Podcast28670_track_types);
				builder.sortType = Playlist.SortType.MANUAL;
				builder.order = getPlaylistOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailActivityClass = "com.elmezo.abdulbasitabdessamadtajwid.Podcast28670_Episode";
				// Built synchronously; refreshAdapter shows it at once, and its autoplay step only
				// acts if the audio service is already bound.
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// Only on a fresh launch; after recreation these flags already came from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						com.elmezo.abdulbasitabdessamadtajwid.R.array.Podcast28670_track_types,
						com.elmezo.abdulbasitabdessamadtajwid.R.array.Podcast28670_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Before the menu exists this only sets startProgressWhenReady, which
			// onCreateOptionsMenu turns into the spinner.
			if (Podcast28670_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this,
				(LinearLayout) findViewById(com.elmezo.abdulbasitabdessamadtajwid.R.id.contentAdLayout));

		// Records the screen rotation at creation time.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(com.elmezo.abdulbasitabdessamadtajwid.R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.elmezo.abdulbasitabdessamadtajwid.R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	/**
	 * Keeps the share item only when shareMenuEnabled is set and the refresh item only when
	 * needRefreshAction is set. refreshItem is captured here so showRefreshProgress can put a
	 * spinner on it later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.elmezo.abdulbasitabdessamadtajwid.R.menu.podcast_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(com.elmezo.abdulbasitabdessamadtajwid.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem
						.setIcon(com.elmezo.abdulbasitabdessamadtajwid.R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(com.elmezo.abdulbasitabdessamadtajwid.R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(com.elmezo.abdulbasitabdessamadtajwid.R.id.refresh);
			// A spinner requested before the menu existed is applied now.
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			// Nulled so that showRefreshProgress and hideRefreshProgress never touch an item that
			// was removed.
			refreshItem = null;
			menu.removeItem(com.elmezo.abdulbasitabdessamadtajwid.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Go to current track" is visible only when the service is playing this screen's playlist
		// and that playlist has a current index other than -1.
		MenuItem gotoCurrentItem = menu
				.findItem(com.elmezo.abdulbasitabdessamadtajwid.R.id.goto_current_track);
		if (gotoCurrentItem != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean isThisPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				enabled = isThisPlaylist && (currentTrack != -1);
			}
			gotoCurrentItem.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * An intent for another screen is collected in launchIntent and started after the switch;
	 * anything not handled here falls through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent launchIntent = null;
		switch (item.getItemId()) {
		case com.elmezo.abdulbasitabdessamadtajwid.R.id.shuffle_mode_off:
		case com.elmezo.abdulbasitabdessamadtajwid.R.id.shuffle_mode_on: {
			break;
		}

		case com.elmezo.abdulbasitabdessamadtajwid.R.id.repeat_mode_off:
		case com.elmezo.abdulbasitabdessamadtajwid.R.id.repeat_mode_single:
		case com.elmezo.abdulbasitabdessamadtajwid.R.id.repeat_mode_all: {
			// Maps the three menu ids to OFF, ONE_TRACK and ALL_TRACKS; the choice only counts as
			// handled when a playlist exists.
			Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
			if (item.getItemId() == com.elmezo.abdulbasitabdessamadtajwid.R.id.repeat_mode_single) {
				mode = Playlist.RepeatMode.ONE_TRACK;
			} else if (item.getItemId() == com.elmezo.abdulbasitabdessamadtajwid.R.id.repeat_mode_all) {
				mode = Playlist.RepeatMode.ALL_TRACKS;
			}
			if (playlist != null) {
				// A null message makes setRepeatMode skip its toast.
				setRepeatMode(mode, null);
				handled = true;
			}
			break;
		}

		case com.elmezo.abdulbasitabdessamadtajwid.R.id.goto_current_track: {
			handled = true;
			if (playlist != null && audioService != null) {
				boolean isThisPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isThisPlaylist && currentTrack != -1) {
					// CLEAR_TOP reuses an episode screen already on the stack, and setLastPlaylist
					// hands it the same playlist object so TRACK_INDEX refers to the same list.
					launchIntent = new Intent(this,
							Podcast28670_Episode.class);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					launchIntent.putExtra("TRACK_INDEX", currentTrack);
					Podcast28670_PlaylistManager.setLastPlaylist(playlist);
				} else {
					Toast.makeText(this,
							com.elmezo.abdulbasitabdessamadtajwid.R.string.no_current_track, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this,
						com.elmezo.abdulbasitabdessamadtajwid.R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
			}
			break;
		}

		case com.elmezo.abdulbasitabdessamadtajwid.R.id.share: {
			String nowPlaying = "";
			// For a live stream the text is "listening to" plus the stream title, followed by a
			// space and the stream URI. A title equal to the "no track" string is ignored, leaving
			// just the URI.
			if (audioService != null && audioService.isPlayingLiveStream()) {
				String streamTitle = audioService.getNowPlayingText();
				if (streamTitle != null && streamTitle.length() > 0
						&& !streamTitle
								.equals(getString(com.elmezo.abdulbasitabdessamadtajwid.R.string.no_track))) {
					nowPlaying = getString(com.elmezo.abdulbasitabdessamadtajwid.R.string.listening_to,
							streamTitle);
				}
				AudioItem streamItem = audioService.getCurrentItem();
				if (streamItem != null) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += streamItem.uri;
				}
			} else if (playlist != null) {
				// Otherwise the current item of this playlist is shared, if it has one.
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					nowPlaying = buildNowPlayingText(playlist
							.getCurrentItem());
				}
			}

			// With nothing to share, the fallback text names the app through getSourceName.
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(
						com.elmezo.abdulbasitabdessamadtajwid.R.string.listening_to,
						AppUtils.getSourceName(this, sourceId));
			}

			// A plain-text ACTION_SEND is started directly, without a chooser wrapper.
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
			handled = true;
			break;
		}

		case com.elmezo.abdulbasitabdessamadtajwid.R.id.preferences: {
			handled = true;
			launchIntent = new Intent(this, PodcastPreferences.class);
			break;
		}

		case com.elmezo.abdulbasitabdessamadtajwid.R.id.stop: {
			handled = true;
			if (audioService != null) {
				// Stop is sent as a start command carrying the service's own stop action, so the
				// service handles it like any other command.
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			break;
		}

		case com.elmezo.abdulbasitabdessamadtajwid.R.id.refresh: {
			handled = true;
			// The scroll position is saved first so refreshAdapter can restore the same spot after
			// the reloaded list arrives.
			saveScrollState();
			loadPlaylistFromResources();
			break;
		}
		}

		if (launchIntent != null) {
			startActivity(launchIntent);
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View clickedView) {
		if (clickedView == null) {
			return;
		}

		int id = clickedView.getId();
		Intent intent = null;

		if (id == com.elmezo.abdulbasitabdessamadtajwid.R.id.play) {
			if (audioService != null) {
				// Play hands this screen's playlist to the service, replacing whatever it held,
				// and starts at the current index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra(
						"com.elmezo.abdulbasitabdessamadtajwid.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(
						"com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYER_TYPE",
						2);
				startService(intent);
			}
		} else if (id == com.elmezo.abdulbasitabdessamadtajwid.R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == com.elmezo.abdulbasitabdessamadtajwid.R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == com.elmezo.abdulbasitabdessamadtajwid.R.id.prev) {
			// When the service plays this playlist the command goes to the service; otherwise only
			// the local current index moves and the list is redrawn, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.elmezo.abdulbasitabdessamadtajwid.R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else if (id == com.elmezo.abdulbasitabdessamadtajwid.R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.elmezo.abdulbasitabdessamadtajwid.R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else if (id == com.elmezo.abdulbasitabdessamadtajwid.R.id.indicator_shuffle) {
		} else if (id == com.elmezo.abdulbasitabdessamadtajwid.R.id.indicator_repeat) {
			// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
			// new mode.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(com.elmezo.abdulbasitabdessamadtajwid.R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(com.elmezo.abdulbasitabdessamadtajwid.R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(com.elmezo.abdulbasitabdessamadtajwid.R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored; RecyclerView reports -1 when a row has no adapter
		// position.
		if (position >= 0) {

			Intent episodeSelectedIntent = new Intent(this,
					Podcast28670_Episode.class);
			episodeSelectedIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			episodeSelectedIntent.putExtra("TRACK_INDEX", position);
			// The episode screen reads the playlist from the manager, so it is stored before the
			// interstitial; StartActivityAction opens the episode once the ad step is done.
			Podcast28670_PlaylistManager.setLastPlaylist(playlist);
			AdLoader.showInterstitial(
					this,
					new StartActivityAction(this,
							episodeSelectedIntent));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Item ids are track positions and group ids are actions, as set by
		// onCreateItemContextMenu; an id of -1 is left to the superclass.
		int id = menuItem.getItemId();

		if (id != -1) {
			Intent intent = null;

			switch (menuItem.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					// Groups 1 to 3 need the write-settings permission first. Without it the
					// request is parked and the system settings screen opens; onActivityResult
					// with code 50 resumes at the storage step.
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
				}
				break;

			case 4:
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem selectedItem = playlist
								.getItem(id);
						if (selectedItem != null) {
							// Shares the selected track's text, not the currently playing one; the
							// same fallback as the options-menu share is used when the text is
							// empty.
							String nowPlaying = buildNowPlayingText(selectedItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(
										com.elmezo.abdulbasitabdessamadtajwid.R.string.listening_to,
										AppUtils.getSourceName(this, sourceId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT,
									nowPlaying);
						} else {
							Toast.makeText(
									this,
									com.elmezo.abdulbasitabdessamadtajwid.R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								com.elmezo.abdulbasitabdessamadtajwid.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case PlaylistAdapter.GROUP_TRACK_DETAILS:
				if (playlist != null) {
					AudioItem itemToShow = playlist.getItem(id);
					if (itemToShow != null) {
						// The item is stored before showDialog(3), because onPrepareDialog reads
						// pendingTrackInfoItem to pick a loader.
						pendingTrackInfoItem = itemToShow;
						showDialog(3);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem itemToCache = playlist.getItem(id);
					if (itemToCache != null && itemToCache.isRemote()) {
						if (!itemToCache.type.isLiveStream()) {
							// PendingIntent.getService treats intents that differ only in extras
							// as equal, so each request code here keeps one track's play intent
							// from overwriting another's extras.
							int requestCode = RequestCodes
									.next();
							PendingIntent pendingIntent = buildPlayPendingIntent(
									this, playlist, id, itemToCache.title,
									requestCode);
							if (pendingIntent != null) {
								if (cacheService != null) {
									cacheService.downloadFile(itemToCache.uri,
											false, true, pendingIntent);
								} else {
									// With the cache service unbound, the same download-and-play
									// request goes out as a DOWNLOAD start command carrying the
									// URI, AUTOPLAY true and the pending intent to fire.
									intent = new Intent(
											"com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI",
											itemToCache.uri);
									intent.putExtra(
											"com.elmezo.abdulbasitabdessamadtajwid.extra.AUTOPLAY",
											true);
									intent.putExtra(
											"com.elmezo.abdulbasitabdessamadtajwid.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(intent);
								}
							} else {
								Toast.makeText(
										this,
										com.elmezo.abdulbasitabdessamadtajwid.R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					// Download only: like group 11 but with AUTOPLAY false and no pending intent.
					AudioItem itemToCache = playlist.getItem(id);
					if (itemToCache != null && itemToCache.isRemote()) {
						if (!itemToCache.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(itemToCache.uri, false);
							} else {
								intent = new Intent(
										"com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI",
										itemToCache.uri);
								intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
				}
				break;

			case 13:
				if (playlist != null) {
					// Cancelling needs the bound service; nothing is sent when it is unbound.
					if (cacheService != null) {
						AudioItem itemToCache = playlist
								.getItem(id);
						if (itemToCache != null) {
							cacheService.cancelDownload(itemToCache.uri);
						}
					}
				}
				break;

			case 14:
			case 15:
				// Stream and play both go through playTrack, which resumes from the cache's stored
				// progress for that URI.
				playTrack(id);
				break;

			case 16:
				// Pause and stop only act when the chosen row is the service's current track in
				// this playlist.
				if (audioService != null && playlist != null
						&& playlist
								.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist
								.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case 18:
				if (audioService != null && playlist != null) {
					boolean doRefresh = false;
					// For the current track both the live player and the stored progress go back
					// to 0; for any other track only the stored progress is reset. The list is
					// redrawn only when something changed.
					if (playlist
							.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						// Both the live player and the stored cache seek position are reset.
						// playTrack reads getProgress, so leaving the stored value would
						// resume from the old spot on the next play.
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id),
									0);
						}
						doRefresh = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id),
									0);
							doRefresh = true;
						}
					}

					if (doRefresh) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem itemToCache = playlist.getItem(id);
					if (itemToCache != null) {
						if (cacheService != null) {
							// Without a bound service the deletion is sent as a DELETE start
							// command to the cache service.
							cacheService.deleteCachedFile(itemToCache.uri);
						} else {
							intent = new Intent(
									"com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI",
									itemToCache.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
			}
		} else {
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem clickedItem = playlist.getItem(position);
			if (clickedItem != null) {
				menu.setHeaderTitle(clickedItem.title);
			} else {
				menu.setHeaderTitle(com.elmezo.abdulbasitabdessamadtajwid.R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				if (clickedItem != null && clickedItem.isRemote()
						&& !clickedItem.isLocal()
						&& !cacheService.hasLocalFile(clickedItem.uri)) {
					if (cacheOptionsEnabled) {
						String fromUri = clickedItem.uri;
						boolean canDownload = false;
						if (cacheService != null) {
							CacheItem.CacheState currentState = cacheService.getState(fromUri);
							// Download is offered unless the track is already queued, downloading,
							// downloaded or playing; download-and-play is also hidden while it
							// streams.
							canDownload = currentState != CacheItem.CacheState.QUEUED
									&& currentState != CacheItem.CacheState.DOWNLOADING
									&& currentState != CacheItem.CacheState.DOWNLOADED
									&& currentState != CacheItem.CacheState.PLAYING;
						}
						if (canDownload) {
							if (cacheService.getState(clickedItem.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(
										11,
										position,
										Menu.NONE,
										com.elmezo.abdulbasitabdessamadtajwid.R.string.audio_context_menu_download_and_play);
							}
							menu.add(
									12,
									position,
									Menu.NONE,
									com.elmezo.abdulbasitabdessamadtajwid.R.string.audio_context_menu_download);
						}
					}
					String fromUri = clickedItem.uri;
					boolean downloading = false;
					if (cacheService != null) {
						downloading = cacheService.getState(fromUri) == CacheItem.CacheState.DOWNLOADING;
					}
					if (downloading) {
						menu.add(
								13,
								position,
								Menu.NONE,
								com.elmezo.abdulbasitabdessamadtajwid.R.string.audio_context_menu_cancel_download);
					}
					boolean canStream = false;
					if (cacheService != null) {
						CacheItem.CacheState currentState = cacheService.getState(fromUri);
						// Streaming is offered unless the track is already streaming, downloading,
						// downloaded or playing.
						canStream = currentState != CacheItem.CacheState.STREAMING
								&& currentState != CacheItem.CacheState.DOWNLOADING
								&& currentState != CacheItem.CacheState.DOWNLOADED
								&& currentState != CacheItem.CacheState.PLAYING;
					}
					if (canStream) {
						menu.add(14, position, Menu.NONE,
								com.elmezo.abdulbasitabdessamadtajwid.R.string.audio_context_menu_stream);
					}
					// Current means the service plays this playlist and this row holds its current
					// index.
					boolean isCurrentTrack = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(
								16,
								position,
								Menu.NONE,
								com.elmezo.abdulbasitabdessamadtajwid.R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(
								17,
								position,
								Menu.NONE,
								com.elmezo.abdulbasitabdessamadtajwid.R.string.audio_context_menu_stop);
						// Rewind is offered for the current track only when its position is past
						// 0; for other tracks, when the cache has a stored progress above 0.
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(
									18,
									position,
									Menu.NONE,
									com.elmezo.abdulbasitabdessamadtajwid.R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(clickedItem.uri) > 0) {
						menu.add(
								18,
								position,
								Menu.NONE,
								com.elmezo.abdulbasitabdessamadtajwid.R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isCurrentTrack = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					// The playlist's playbackState is copied from the service in
					// syncServicePlaylist.
					AudioService.PlaybackState state = playlist.playbackState;
					// Play is offered unless this row is the current track and already Playing.
					if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
						menu.add(15, position, Menu.NONE,
								com.elmezo.abdulbasitabdessamadtajwid.R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing) {
							menu.add(
									16,
									position,
									Menu.NONE,
									com.elmezo.abdulbasitabdessamadtajwid.R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(
									17,
									position,
									Menu.NONE,
									com.elmezo.abdulbasitabdessamadtajwid.R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(
									18,
									position,
									Menu.NONE,
									com.elmezo.abdulbasitabdessamadtajwid.R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(clickedItem.uri) > 0) {
						menu.add(
								18,
								position,
								Menu.NONE,
								com.elmezo.abdulbasitabdessamadtajwid.R.string.audio_context_menu_rewind);
					}
					// Delete only appears when the cache holds a local file for this URI.
					if (clickedItem != null
							&& cacheService
									.hasLocalFile(clickedItem.uri)) {
						menu.add(19, position, Menu.NONE,
								com.elmezo.abdulbasitabdessamadtajwid.R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareAllowed) {
				menu.add(4, position, Menu.NONE,
						com.elmezo.abdulbasitabdessamadtajwid.R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed here: EXPANDED status re-expands from resources,
		// SAVED reloads the saved file with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdLoader.reset();
			
			PlaylistStatus status = Podcast28670_PlaylistManager
					.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				loadPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS); 
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			// Request 50 is the write-settings screen. If writing is now allowed the parked
			// request moves on to the storage-permission step; otherwise it is dropped.
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestTrack != -1) {
					requestStoragePermissionAndSet(pendingRequestType,
							pendingRequestTrack);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		// Request codes 1 to 3 are the sound types, since requestPermissions is passed the type as
		// its code. The pending request is cleared after any result, including codes passed to the
		// superclass.
		switch (requestCode) {
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
				setAsSound(pendingRequestTrack,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestTrack,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestTrack,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause so refreshAdapter can restore it later.
		saveScrollState();
		configChanging = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		// Cancelling the loader keeps its listener from calling showTrackInfo for this destroyed
		// instance.
		if (pendingTrackInfoTask != null) {
			pendingTrackInfoTask.cancel(true);
			pendingTrackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle stateBundle) {
		super.onSaveInstanceState(stateBundle);
		// Keys here must match the ones read in onCreate.
		if (pendingTrackInfoItem != null) {
			stateBundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		stateBundle.putString("LastBad7Html", lastBadHtml);
		stateBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view only while the info dialog is
		// showing; otherwise the last stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(com.elmezo.abdulbasitabdessamadtajwid.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				stateBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		stateBundle.putString("TrackInfoTitle", trackInfoTitle);
		stateBundle.putString("TrackInfoAlbum", trackInfoAlbum);
		stateBundle.putString("TrackInfoArtist", trackInfoArtist);
		stateBundle.putString("TrackInfoYear", trackInfoYear);
		stateBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		stateBundle.putString("TrackInfoDescription", trackInfoDescription);
		stateBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		stateBundle.putBoolean("NeedRefreshAction", needRefreshAction);
		stateBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		stateBundle.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playMode = PodcastPreferences
				.getPlayMode(this);

		// Binding with a START action and player type 2; serviceBindRequested blocks a second bind
		// while the connection is pending.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent(
					"com.elmezo.abdulbasitabdessamadtajwid.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra(
					"com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYER_TYPE",
					2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// Started as well as bound, so the cache service keeps running after onStop unbinds
			// it.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE
					| Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService
					.switchFile("audio_cache.dat");
			cacheService.preloadFile("Podcast28670_cache.dat");
		}

		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters and nulls it, so each onStart/onStop pair registers each receiver once.
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver,
						intentFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.elmezo.abdulbasitabdessamadtajwid.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.elmezo.abdulbasitabdessamadtajwid.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.elmezo.abdulbasitabdessamadtajwid.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.elmezo.abdulbasitabdessamadtajwid.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.elmezo.abdulbasitabdessamadtajwid.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.elmezo.abdulbasitabdessamadtajwid.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.elmezo.abdulbasitabdessamadtajwid.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver,
						intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.elmezo.abdulbasitabdessamadtajwid.Podcast28670.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.elmezo.abdulbasitabdessamadtajwid.Podcast28670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.elmezo.abdulbasitabdessamadtajwid.Podcast28670.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.elmezo.abdulbasitabdessamadtajwid.Podcast28670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.elmezo.abdulbasitabdessamadtajwid.Podcast28670.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saved only for expandable playlists and only while the manager is not already saving or
		// expanding.
		if (playlistExpandable
				&& !Podcast28670_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The cache-state task is cancelled before cacheService is cleared below, so its
		// background loop stops using the service.
		if (loadCacheStateTask != null) {
			loadCacheStateTask.cancel(true);
			loadCacheStateTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);

			serviceBound = false;
			serviceBindRequested = false;
		}

		// The adapter drops its cache reference before the service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}

		// The save request goes out before unbinding, while cacheService may still be set.
		AudioCacheService.sendSaveRequest(this, cacheService);
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);

			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped view references are found again lazily by setTrackTitle and by the code that
		// sets them.
		trackTitleView = null;
		seekBar = null;

		// This also clears startProgressWhenReady, so a stop does not leave a spinner pending for
		// the next menu build.
		hideRefreshProgress();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner again into the same layout once the delayed ad load fires.
		AdLoader.loadBanner(this,
				(LinearLayout) findViewById(com.elmezo.abdulbasitabdessamadtajwid.R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.elmezo.abdulbasitabdessamadtajwid.R.string.Podcast28670_activity_title);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void loadPlaylistFromResources() {
		// Stores a playlist with this screen's id and settings as the manager's last playlist,
		// then asks the manager to EXPAND the four resource arrays and save the result to the json
		// file. The PLAYLIST_EXPANDED broadcast later picks up the manager's last playlist.
		Intent intent = new Intent(
				"com.elmezo.abdulbasitabdessamadtajwid.Podcast28670.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Podcast28670_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Podcast28670/podcast_playlist_1";
		builder.sortType = Playlist.SortType.MANUAL;
		builder.order = getPlaylistOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClass = "com.elmezo.abdulbasitabdessamadtajwid.Podcast28670_Episode";
		Podcast28670_PlaylistManager.setLastPlaylist(builder.build());
		intent.putExtra(
				"com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.FILES_RES_ID",
				com.elmezo.abdulbasitabdessamadtajwid.R.array.Podcast28670_track_files);
		intent.putExtra(
				"com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.TITLES_RES_ID",
				com.elmezo.abdulbasitabdessamadtajwid.R.array.Podcast28670_track_titles);
		intent.putExtra(
				"com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.elmezo.abdulbasitabdessamadtajwid.R.array.Podcast28670_track_descriptions);
		intent.putExtra(
				"com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.elmezo.abdulbasitabdessamadtajwid.R.array.Podcast28670_track_types);
		intent.putExtra(
				"com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.FILENAME",
				"Podcast28670_playlist.json");
		intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshProgress();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist and cache, then
	 * restores the scroll position and handles any pending autoplay.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, cacheService,
					com.elmezo.abdulbasitabdessamadtajwid.R.layout.podcast_list_row_podcast28670);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCache(cacheService);
				}
			}
			
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isThisPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				// Autoplay only starts when the service is stopped, or paused on a different
				// playlist, so a track already playing is never interrupted. autoPlayTrack is
				// cleared even when nothing was started.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With neither autoplay request there is nothing more to do; autoPlayPending is
				// left as it is.
				if (!autoPlayPending) {
					return;
				}
				boolean isThisPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isThisPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Dialog 3 is the indeterminate "getting track info" progress; dialog 2 is the info view.
		// Both of dialog 2's exits clear showingTrackInfo.
		switch (id) {
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog
					.setMessage(getString(com.elmezo.abdulbasitabdessamadtajwid.R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Only an active loader is cancelled; if the loader has already
							// finished, showTrackInfo removes the dialog instead.
							if (pendingTrackInfoTask != null) {
								pendingTrackInfoTask.cancel(true);
								pendingTrackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
							}
						}
					});
			break;
		}

		case 2: {
			// The inflated view is kept in trackInfoView for onPrepareDialog and
			// onSaveInstanceState.
			trackInfoView = LayoutInflater.from(this).inflate(
					com.elmezo.abdulbasitabdessamadtajwid.R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(com.elmezo.abdulbasitabdessamadtajwid.R.string.track_info_dialog_title)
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
					}).create();
			
					break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2: {
			// Each row (artist, album, year, status, description) is shown only when its text is
			// non-empty and hidden with GONE otherwise; the title falls back to the "no title"
			// string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(com.elmezo.abdulbasitabdessamadtajwid.R.id.title_text);
				if (titleText != null) {
					titleText
							.setText(trackInfoTitle != null
									&& trackInfoTitle.length() > 0 ? trackInfoTitle
									: getString(com.elmezo.abdulbasitabdessamadtajwid.R.string.track_has_no_title));
				}
				View artistHead = trackInfoView
						.findViewById(com.elmezo.abdulbasitabdessamadtajwid.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.elmezo.abdulbasitabdessamadtajwid.R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(com.elmezo.abdulbasitabdessamadtajwid.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHead != null) {
						artistHead.setVisibility(android.view.View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(android.view.View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText
								.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					if (artistHead != null) {
						artistHead.setVisibility(android.view.View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(android.view.View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(android.view.View.GONE);
					}
				}
				View albumHead = trackInfoView.findViewById(com.elmezo.abdulbasitabdessamadtajwid.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.elmezo.abdulbasitabdessamadtajwid.R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(com.elmezo.abdulbasitabdessamadtajwid.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHead != null) {
						albumHead.setVisibility(android.view.View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(android.view.View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					if (albumHead != null) {
						albumHead.setVisibility(android.view.View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(android.view.View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(android.view.View.GONE);
					}
				}
				View yearHead = trackInfoView.findViewById(com.elmezo.abdulbasitabdessamadtajwid.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.elmezo.abdulbasitabdessamadtajwid.R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(com.elmezo.abdulbasitabdessamadtajwid.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHead != null) {
						yearHead.setVisibility(android.view.View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(android.view.View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					if (yearHead != null) {
						yearHead.setVisibility(android.view.View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(android.view.View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(android.view.View.GONE);
					}
				}
				View shoutcastHead = trackInfoView
						.findViewById(com.elmezo.abdulbasitabdessamadtajwid.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(com.elmezo.abdulbasitabdessamadtajwid.R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(com.elmezo.abdulbasitabdessamadtajwid.R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHead != null) {
						shoutcastHead
								.setVisibility(android.view.View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine
								.setVisibility(android.view.View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText
								.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					if (shoutcastHead != null) {
						shoutcastHead.setVisibility(android.view.View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(android.view.View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(android.view.View.GONE);
					}
				}
				View descriptionHead = trackInfoView
						.findViewById(com.elmezo.abdulbasitabdessamadtajwid.R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(com.elmezo.abdulbasitabdessamadtajwid.R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(com.elmezo.abdulbasitabdessamadtajwid.R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHead != null) {
						descriptionHead
								.setVisibility(android.view.View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine
								.setVisibility(android.view.View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText
								.setVisibility(android.view.View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(com.elmezo.abdulbasitabdessamadtajwid.R.id.scrollview);
						if (scrollView != null) {
							// Posted so scrollTo runs after layout, when the description has its
							// height and the saved offset can be reached.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHead != null) {
						descriptionHead
								.setVisibility(android.view.View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine
								.setVisibility(android.view.View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(android.view.View.GONE);
					}
				}
			}
			break;
		}

		case 3: {
			// Picks a loader: a live stream uses TrackLoader unless its URI is the remembered bad
			// one, an asset uses AssetInfoLoader on its file descriptor, and anything else uses
			// RemoteInfoLoader. Every path ends in showTrackInfo.
			final AudioItem item = pendingTrackInfoItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						LoadListener loadListener = new LoadListener() {
							@Override
							public void onInfoLoaded(int code, LoadResult result) {
								// These codes mean an unusable status page. The stream's URI is
								// kept in lastBadHtml, so isNewBadHtml skips the query next time.
								if (code == LoadListener.ERROR_BAD_STATUS_PAGE
										|| code == LoadListener.ERROR_NO_STATUS_PAGE) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, result);
							}
						};

						TrackLoader trackLoader = new TrackLoader(loadListener);
						pendingTrackInfoTask = trackLoader;
						trackLoader.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, LoadResult.none());
					}
				} else {
					LoadListener loadListener = new LoadListener() {
						@Override
						public void onInfoLoaded(int requestId, LoadResult result) {
							showTrackInfo(item, result);
						}
					};

					if (item.isAsset()) {
						AssetInfoLoader assetLoader = new AssetInfoLoader(loadListener);
						pendingTrackInfoTask = assetLoader;
						try {
							String path = item.uri;
							String folder = playlist.folder;
							// For example folder "audio" and uri "ep1.mp3" open the asset
							// "audio/ep1.mp3"; a null or empty folder leaves the uri as it is.
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" +path;
							}
							assetLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							pendingTrackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showTrackInfo(item, LoadResult.none());
									}
								});
							}
						}
					} else {
						RemoteInfoLoader remoteLoader = new RemoteInfoLoader(loadListener);
						pendingTrackInfoTask = remoteLoader;
						remoteLoader.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item, nothing is loaded. The progress dialog is removed on the
				// next message loop, and a toast says the track info could not be loaded.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Podcast28670.this,
									com.elmezo.abdulbasitabdessamadtajwid.R.string.unable_to_get_track_info,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		}
		}
	}

	/**
	 * Clears the pending task and item at once, so a cancel arriving later finds nothing to
	 * cancel. The dialog switch is posted to uiHandler, whose callbacks run on the thread that
	 * created the activity.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		pendingTrackInfoTask = null;
		pendingTrackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog opens, and the scroll
					// offset goes back to the top for the new track.
					removeDialog(3);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, LoadResult result) {
		// With a real result the stream title is added after a blank line, for example "Ep 1", a
		// blank line, then "Song". Artist, album and year are cleared every time, and the
		// description comes from the item.
		if (result != null && result != LoadResult.none()) {
			String nl = System.getProperty("line.separator");
			trackInfoTitle = (result.getStreamTitle().length() > 0 ? item.title + nl
					+ nl + result.getStreamTitle() : item.title);

			StringBuilder status = new StringBuilder();

			// Any online value other than 0 counts as online.
			status.append(
					getString(result.online != 0 ? com.elmezo.abdulbasitabdessamadtajwid.R.string.metadata_status_online
							: com.elmezo.abdulbasitabdessamadtajwid.R.string.metadata_status_offline))
					.append(nl);

			status.append(
					getString(
							com.elmezo.abdulbasitabdessamadtajwid.R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners)).append(
					nl);

			status.append(
					getString(
							com.elmezo.abdulbasitabdessamadtajwid.R.string.metadata_peak_listeners,
							result.peakListeners)).append(nl);

			status.append(
					getString(
							com.elmezo.abdulbasitabdessamadtajwid.R.string.metadata_max_listeners,
							result.maxListeners)).append(nl);

			status.append(
					getString(com.elmezo.abdulbasitabdessamadtajwid.R.string.metadata_bitrate,
							result.bitrate));

			// Only a live stream has a status; a file's result gives its title alone.
			trackInfoShoutcast = item.type.isLiveStream() ? status.toString() : "";
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Applies the mode to the service and to the playlist, then stores its enum name under
	 * REPEAT_MODE; commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.elmezo.abdulbasitabdessamadtajwid.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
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
	 * statusText is what onSaveInstanceState stores; the view is looked up lazily because onStop
	 * and playTrack null it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.elmezo.abdulbasitabdessamadtajwid.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.elmezo.abdulbasitabdessamadtajwid.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String formatTime(int position) {
		return TimeFormat.formatMillis(position);
	}

	private boolean cachedFileExists(String fileName) {
		// This is false when the service is missing or the name is null or empty, so a record with
		// no file name counts as missing. The field is read once, as the cache-state task calls
		// this on its worker thread while onStop may null it.
		final AudioCacheService cacheService = this.cacheService;
		// Checks for the file inside the cache service's directory by name.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheDirectory(), fileName).exists();
	}

	private void startLoadCacheStateTask() {
		// The pass before is cancelled, so onStop's cancel reaches every pass still running.
		if (loadCacheStateTask != null) {
			loadCacheStateTask.cancel(true);
		}
		loadCacheStateTask = new LoadCacheStateTask();
		if (loadCacheStateTask != null) {
			loadCacheStateTask.execute();
		}
	}

	// Keeps the playing position of the service's playlist when the same playlist is reloaded.
	private void syncServicePlaylist(Playlist source) {
		// Only touches the service when it and the new source both exist. When the service holds a
		// different playlist that is not the same as the source, it returns without handing the
		// source over, so other playback is left alone.
		if (audioService != null && source != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(source)) {
						return;
					}
					// The service's index is kept if it still points at its current item;
					// otherwise that item is looked up in the source, first as an item and then by
					// URI. For example an episode at index 4 that moved to 5 after a reload is
					// found at 5.
					int pos = current.getCurrentIndex();
					if (pos == -1
							|| !AudioItem.same(current.getItem(pos),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							pos = source.indexOf(item);
							if (pos == -1) {
								pos = source.indexOfUri(item.uri);
							}
						} else {
							pos = -1;
						}
					}
					if (source.isValidIndex(pos)) {
						source.setCurrentIndex(pos);
					}
				}
				// The playback state is copied even when the index was not remapped, so context
				// menus built from playlist.playbackState match the service.
				source.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(source);
			audioService.playerType = 2;
		}
	}

	/**
	 * Returns SEQUENTIAL; loaders give new playlists this order and reloaded playlists have theirs
	 * overwritten with it.
	 */
	private Playlist.Order getPlaylistOrder() {
		Playlist.Order result = Playlist.Order.SEQUENTIAL;

		if (result == null) {
			if (playlist != null) {
				result = playlist.order;
			} else if (audioService != null) {
				result = audioService.getOrder();
			} else {
				result = Playlist.Order.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * The max age is sent with the LOAD request. 0 asks for the newest data, and
	 * DateUtils.DAY_IN_MILLIS allows a file up to one day old.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		// The manager replies through broadcasts handled by PlaylistManagerReceiver; a NOT_LOADED
		// reply falls back to expanding from resources.
		Intent intent = new Intent(
				"com.elmezo.abdulbasitabdessamadtajwid.Podcast28670.PlaylistManager.action.LOAD", null, this,
				Podcast28670_PlaylistManager.class);
		intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.FILENAME",
				"Podcast28670_playlist.json");
		intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeInMilliseconds);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.elmezo.abdulbasitabdessamadtajwid.Podcast28670.PlaylistManager.action.SAVE", null, this,
				Podcast28670_PlaylistManager.class);
		intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.FILENAME",
				"Podcast28670_playlist.json");
		// The playlist to save is passed through the manager's static last-playlist slot before
		// the SAVE request is sent.
		Podcast28670_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	private void saveScrollState() {
		if (layoutManager != null) {
			// -1 (an empty list or no fully visible row) is stored as 0. The playback state and
			// current index are stored too, in the activity's own preferences.
			int position = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString(
								"playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * False for null and for the URI remembered in lastBadHtml, so the status query is skipped
	 * only for that one stream.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Parks the request, then either acts at once when storage access is already granted or asks
	 * for it. The permission request code is the type, which onRequestPermissionsResult maps back
	 * to ringtone, notification or alarm.
	 */
	private void requestStoragePermissionAndSet(final int type,
			final int trackIndex) {
		pendingRequestType = type;
		pendingRequestTrack = trackIndex;

		int hasPermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasPermission != PackageManager.PERMISSION_GRANTED) {
			boolean shouldShowReason = ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE);

			// A choice other than BUTTON_POSITIVE, or a cancel, drops the pending action.
			if (shouldShowReason) {
				String message = getString(com.elmezo.abdulbasitabdessamadtajwid.R.string.file_save_permission_request);

				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							
							ActivityCompat
									.requestPermissions(
											Podcast28670.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestType);
							}
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingRequestType = -1;
							pendingRequestTrack = -1;
							break;
						}
						}
					}
				};

				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				};

				showPermissionDialog(message, onClick, onCancel);

			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								type);
			}
		} else {
			// Granted already: types 1, 2 and 3 map to the ringtone, notification and alarm types,
			// and the pending request is cleared.
			switch (type) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}
	}

	/**
	 * Parks the request and asks the user to open the system write-settings screen for this
	 * package; the result comes back as request 50 in onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int type,
			final int trackIndex) {
		pendingRequestType = type;
		pendingRequestTrack = trackIndex;

		String message = getString(
				com.elmezo.abdulbasitabdessamadtajwid.R.string.write_settings_permission_request);

		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.elmezo.abdulbasitabdessamadtajwid"));
					startActivityForResult(intent, 50);
					break;
				}

				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestType = -1;
					pendingRequestTrack = -1;
					break;

				default:
					pendingRequestType = -1;
					pendingRequestTrack = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		};

		showPermissionDialog(message, onClick, onCancel);
	}

	private boolean canWriteSettings() {
		boolean result = true;

		// Before Android M this permission is granted at install, so the check only runs from M
		// on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * One listener serves both buttons and tells them apart through its which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick,
			DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel)
				.create().show();
	}

	/**
	 * True when there is no TelephonyManager or the device reports a phone type other than NONE.
	 */
	private boolean isDevicePhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null
				|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and a ringtone is only set on a phone. Each failure shows its
	 * own toast; otherwise SetRingtoneService gets the item, folder and type.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist
						.isValidIndex(trackIndex) ? playlist
						.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						boolean allowed = isDevicePhone()
								|| ringtoneType != RingtoneManager.TYPE_RINGTONE;
						if (allowed) {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);

							startService(intent);
						} else {
							Toast.makeText(
									this,
									com.elmezo.abdulbasitabdessamadtajwid.R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this,
								getString(
										com.elmezo.abdulbasitabdessamadtajwid.R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(
							this,
							com.elmezo.abdulbasitabdessamadtajwid.R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						com.elmezo.abdulbasitabdessamadtajwid.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							com.elmezo.abdulbasitabdessamadtajwid.R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any type other than the three RingtoneManager constants that setAsSound is called
	 * with.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String name = null;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(com.elmezo.abdulbasitabdessamadtajwid.R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(com.elmezo.abdulbasitabdessamadtajwid.R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			name = getString(com.elmezo.abdulbasitabdessamadtajwid.R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: "
					+ String.valueOf(ringtoneType));
		}

		return name;
	}

	/**
	 * The local current index is set even when the service is missing. The play command carries
	 * the index and, when the cache has a stored progress of 0 or more for the URI, a SEEK_TO so
	 * playback resumes there.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter
				.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra(
					"com.elmezo.abdulbasitabdessamadtajwid.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null) {
				int seekTo = cacheService.getProgress(audioItem.uri);
				if (seekTo >= 0) {
					intent.putExtra(
							"com.elmezo.abdulbasitabdessamadtajwid.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);

			trackTitleView = null;
			// When not yet bound, binds with the same intent so the connection callback can finish
			// setting up this screen.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds the explicit PLAY command for AudioService with index, player type, playlist id,
	 * manager prefix and an optional title. It also carries a PendingIntent the service can fire
	 * to load the playlist from the json file, with its own request code.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist,
			int trackIndex, String preferredTitle) {
		Intent intent = new Intent(
				"com.elmezo.abdulbasitabdessamadtajwid.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra(
				"com.elmezo.abdulbasitabdessamadtajwid.extra.TRACK_INDEX", trackIndex);
		intent.putExtra(
				"com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYER_TYPE",
				2);
		if (playlist != null) {
			intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYLIST_ID",
					playlist.id);
		}
		intent.putExtra(
				"com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast28670_PlaylistManager
						.getActionPrefix());
		if (preferredTitle != null && !preferredTitle.isEmpty()) {
			intent.putExtra(
					"com.elmezo.abdulbasitabdessamadtajwid.extra.TITLE",
					preferredTitle);
		}
		Intent loadIntent = Podcast28670_PlaylistManager.createLoadIntent(context,
				"Podcast28670_playlist.json");
		intent.putExtra(
				"com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(
						context,
						RequestCodes.next(),
						loadIntent,
						0));

		return intent;
	}

	/**
	 * Wraps the play command so the cache service can start playback once a download finishes.
	 */
	static PendingIntent buildPlayPendingIntent(Context context,
			Playlist playlist, int trackIndex, String preferredTitle,
			int requestCode) {
		return PendingIntent.getService(
				context,
				requestCode,
				buildPlayIntent(context, playlist, trackIndex, preferredTitle),
				0);
	}

	/**
	 * Builds "title (artist, album, date) uri" with only the parts that are present. For example
	 * title "Ep 1", artist "Host", no album or date and uri "u" gives "Ep 1 (Host) u"; with no
	 * title the URI alone is used. The result is always wrapped in the "listening to" string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							Date date = DateParser.parse(year);
							title += ", "
									+ DateUtils
											.formatDateTime(
													this,
													date.getTime(),
													DateUtils.FORMAT_ABBREV_ALL
															| DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							Date date = DateParser.parse(year);
							title += ", "
									+ DateUtils
											.formatDateTime(
													this,
													date.getTime(),
													DateUtils.FORMAT_ABBREV_ALL
															| DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(year);
						title += DateUtils
								.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_ABBREV_ALL
												| DateUtils.FORMAT_SHOW_DATE);
					}
					title += ")";
				}
				if (title.length() > 0) {
					nowPlaying = title;
					nowPlaying += " ";
				} else {
					nowPlaying = title;
				}
				nowPlaying += audioItem.uri;
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}

		return getString(
				com.elmezo.abdulbasitabdessamadtajwid.R.string.listening_to,
				nowPlaying);
	}

	private void showRefreshProgress() {
		// Before the menu exists, the request is remembered in startProgressWhenReady and applied by
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, com.elmezo.abdulbasitabdessamadtajwid.R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears startProgressWhenReady, so no spinner request is left for the next menu build.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Acts only while the service plays this screen's playlist: STATE_CHANGED redraws the rows,
	 * POSITION_CHANGED moves the seek bar and time label, and ERROR shows the message as the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.elmezo.abdulbasitabdessamadtajwid.broadcast.STATE_CHANGED".equals(action)) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.elmezo.abdulbasitabdessamadtajwid.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						int seekPos = intent
								.getIntExtra(
										"com.elmezo.abdulbasitabdessamadtajwid.extra.SEEK_POSITION",
										0);
						seekBar.setProgress(seekPos);
						setCurrentTimeText(formatTime(seekPos));
					}
				} else if ("com.elmezo.abdulbasitabdessamadtajwid.broadcast.ERROR".equals(action)) {
					String message = intent
							.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Each pass walks the playlist, stopping early when cancelled. A downloaded record whose file
	 * is gone or whose storage is unmounted loses its ready flag; a DOWNLOADED record not yet
	 * marked downloaded becomes ready if its file exists, or goes back to NONE. Any change
	 * triggers a redraw in onPostExecute on the UI thread.
	 */
	final class LoadCacheStateTask extends
			AsyncTask<Void, Void, Boolean> {
		public LoadCacheStateTask() {
			super();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			// Read once: onStop nulls the field while this pass may still be running.
			final AudioCacheService cacheService = Podcast28670.this.cacheService;
			if (playlist != null && cacheService != null) {
				boolean storageMounted = NetworkUtils.isExternalStorageAvailable();
				boolean networkAvailable = NetworkUtils.isAvailable();
				if (audioService != null) {
					boolean isThisPlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist AudioItem.empty() is used as the
					// current track, and isThisTrack is only acted on together with
					// isThisPlaylist.
					AudioItem currentTrack = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isThisTrack = item.isSameAs(currentTrack);
							if (cacheService.isInCache(fromUri)) {
								CacheItem cacheItem = cacheService.getItem(fromUri);
								if (cacheItem.downloaded) {
									if (!(storageMounted && cachedFileExists(cacheItem.fileName))) {
										cacheService.setReady(fromUri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (storageMounted && cachedFileExists(cacheItem.fileName)) {
											cacheService.setReady(fromUri, true);
										} else {
											cacheService.setState(fromUri,
													CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With the network up, queued remote non-live tracks are sent to
								// download again. PLAYING or STREAMING marks left on tracks the
								// service is not playing become STOPPED.
								if (networkAvailable
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote()) {
										if (!item.type.isLiveStream()) {
											cacheService.download(item.uri, false);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									if (!isThisPlaylist || !isThisTrack) {
										cacheService.setState(fromUri,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current track is marked STREAMING or PLAYING while it
							// plays and PAUSED while paused.
							if (isThisPlaylist && isThisTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setState(fromUri,
												CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setState(fromUri,
												CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									cacheService.setState(fromUri,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; no state is derived from
					// playback.
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (cacheService.isInCache(fromUri)) {
								CacheItem cacheItem = cacheService.getItem(fromUri);
								if (cacheItem.downloaded) {
									if (!(storageMounted && cachedFileExists(cacheItem.fileName))) {
										cacheService.setReady(fromUri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (storageMounted && cachedFileExists(cacheItem.fileName)) {
											cacheService.setReady(fromUri, true);
										} else {
											cacheService.setState(fromUri,
													CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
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
		protected void onPostExecute(Boolean changed) {
			// A cancelled pass does not redraw, even if it changed records before stopping.
			if (!isCancelled() && changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// STATUS_CHANGE redraws the list. DELETED shows a toast only for URIs in this
			// playlist, and LOADED restarts the cache-state pass for the two cache files this
			// screen uses.
			if ("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| "com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				// The STATUS_CHANGE broadcast redraws the list.
			} else if ("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent
						.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI");
				if (url != null && url.length() > 0 && playlist != null
						&& playlist.indexOfUri(url) != -1) {
					Toast.makeText(
							Podcast28670.this,
							com.elmezo.abdulbasitabdessamadtajwid.R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FILENAME");
				if (filename != null
						&& (filename
								.equals("audio_cache.dat") || filename
								.equals("Podcast28670_cache.dat"))) {
					startLoadCacheStateTask();

					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (!"com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.CANCELLED"
					.equals(action)
					&& "com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast28670.this, message,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// LOADED and EXPANDED both adopt the manager's last playlist, keeping the old repeat
			// mode, sync it with the service and redraw. LOADED also saves it, and EXPANDED hides
			// the spinner.
			if ("com.elmezo.abdulbasitabdessamadtajwid.Podcast28670.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed against the old playlist before it is replaced; it is also true when
				// the service holds no playlist, so the new list is then handed to the service.
				boolean isThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));
				// A reloaded playlist keeps the repeat mode of the one it replaces and takes the
				// order returned by getPlaylistOrder.
				Playlist.RepeatMode oldMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.Order oldOrder = getPlaylistOrder();
				Playlist source = Podcast28670_PlaylistManager.getLastPlaylist();
				if (source != null) {
					playlist = source;
					playlist.repeatMode = oldMode;
					playlist.order = oldOrder;
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (isThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.elmezo.abdulbasitabdessamadtajwid.Podcast28670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				loadPlaylistFromResources();
			} else if ("com.elmezo.abdulbasitabdessamadtajwid.Podcast28670.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode oldMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.Order oldOrder = getPlaylistOrder();
				Playlist source = Podcast28670_PlaylistManager.getLastPlaylist();
				if (source != null) {
					playlist = source;
					playlist.repeatMode = oldMode;
					playlist.order = oldOrder;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (isThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			} else if (!"com.elmezo.abdulbasitabdessamadtajwid.Podcast28670.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.elmezo.abdulbasitabdessamadtajwid.Podcast28670.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				String error = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.STATUS");
				if (error != null) {
					// valueOf throws IllegalArgumentException for a status name the enum does not
					// define.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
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

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
