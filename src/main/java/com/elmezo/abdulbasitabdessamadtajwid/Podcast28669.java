/*
 * Shows a podcast's tracks in a list and lets the user play, download, stream, rewind, delete,
 * share or set them as phone sounds, by driving a bound playback service and a bound
 * download-cache service. onCreate either builds the playlist from resource arrays or asks the
 * playlist manager service to load or expand it. Those results come back as local broadcasts to
 * PlaylistManagerReceiver, which swaps in the new playlist, syncs it into the playback service and
 * refreshes the adapter. onStart binds both services and registers four receivers, and onStop
 * saves state and undoes all of it, so every binding and registration lives between those two
 * calls. The playlist, both service references and the CacheRefreshTask pass are shared state that
 * the connections, receivers and menus all read.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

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
 * Acts as the list adapter's click and context-menu listener, so row taps come back through
 * onItemClick and long presses through onCreateItemContextMenu, both keyed by track index.
 */
public class Podcast28669 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener,
                   PlaylistAdapter.PlaylistAdapterListener
{

    // ---------------------------------------------------------------------------------------------

    private static boolean downloadOptionsEnabled;

    /**
     * Shared by every instance of the screen; here only isParentReachable calls it.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Last text passed to setTrackTitle. It is saved and restored with the instance state, so the
     * title line survives a rotation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound turns true only when the connection reports in, while cacheBindRequested is set
     * as soon as bindService is called. Together they stop onStart from binding twice while a bind
     * is pending, and tell onStop to unbind in either case.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The one cache reconciliation pass in flight. startCacheRefresh replaces it and onStop
     * cancels it.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Content view of the track-info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * find its child views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description. onSaveInstanceState saves it, onPrepareDialog
     * reapplies it after layout, and showTrackInfo resets it to 0 for each newly fetched track.
     */
    int scrollY;
    /**
     * Texts shown by the track-info dialog, where a null or empty field hides its section.
     * setTrackInfo fills them, and they are saved with the instance state so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up, or null when no fetch is
     * pending. Loader callbacks compare their item's URI against it and drop results for a request
     * that was cancelled or replaced.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info loader. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask currentTask;
    /**
     * Stream URL whose status page last came back bad or missing. isNewHtml skips a fresh query
     * for that same URL, and the value is kept in the saved instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need expanding by the playlist manager service. In that case the
     * playlist is loaded from and saved to a JSON file instead of being built in place.
     */
    private boolean playlistIsExpandable;
    /**
     * Asks for track 0 to start once both a playlist and the audio service are present. Both
     * places that act on it clear it afterwards.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands its state to a new configuration, and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set, and null again when that
     * item is removed. showRefreshProgress and hideRefreshProgress check it before touching the
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the refresh item existed, so onCreateOptionsMenu
     * can show it once the menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is only set true for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. Its OK button and cancel clear it,
     * and the instance state carries it across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. The service connection may replace it with the service's own
     * instance when that one isSamePlaylist, after which cursor and state changes made through
     * either reference are seen by both.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    /**
     * Read by progressUpdater and by the position receiver, which do nothing while it is null.
     * onStop sets it back to null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Stays -1 until onCreate looks it up. It is only used for the fallback share text.
     */
    int sourceId = -1;
    /**
     * The pending sound request while a permission dialog or the system settings screen is up: the
     * code (1 ringtone, 2 notification, 3 alarm) and the track index. -1 in both means nothing is
     * pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Read from the podcast preferences on each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Reused by setRepeatMode, so repeated taps replace the message on screen instead of queueing
     * new toasts.
     */
    private Toast toast = null;
    private int textColor = -536870913;
    private int backgroundColor = -536870913;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share actions. The context-menu
     * handler checks them again before acting, not only when building the menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuShown = false;
    private boolean timeViewVisible = false;
    /**
     * A Handler built with no looper argument binds to the thread that creates the activity, so
     * runnables posted to it touch the dialogs on that same thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate. It stays -1 when no default display is available.
     */
    private int rotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none. It
     * is consumed once, by whichever of the service connection or refreshAdapter first finds both
     * a playlist and a service.
     */
    private int autoPlayTrack = -1;

    // ---------------------------------------------------------------------------------------------

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // Called on the main thread once the bind succeeds. If the service already holds a
        // non-empty playlist that isSamePlaylist with ours, the activity adopts the service's
        // object so its current index and state show in the list. A missing or empty service
        // playlist is replaced by ours, and a different non-empty one is left alone.
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            audioService = (AudioService) ((AudioBinder) binder).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(isCacheEnabled());

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                }

                // A new pass runs because the playing item, and with it the PLAYING or STREAMING
                // marks, may differ now that the service is known.
                startCacheRefresh();

                // A specific requested track wins over the generic pending start. Both flags are
                // cleared so playback starts only once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the menu so goto-current-track reflects the service's state.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // Only the flag is cleared, so audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            // Selects the shared cache index and preloads this podcast's own index file. It then
            // marks the playback service active if it plays this playlist, gives the adapter the
            // cache so rows can show download states, and starts a reconciliation pass.
            audioCacheService = (AudioCacheService) ((AudioBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast28669_cache.dat");

            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setActive(true);
            }

            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache(audioCacheService);
            }

            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            cacheBound = false;
            // Rows stop reading cache states until the service connects again.
            cacheApi = null;

            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache(null);
            }
        }
    };

    // Toggles the visibility of the current time view
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Applies the current flag and then flips it, so successive runs alternate. Starting from
        // false, the first run hides the time text and the next one shows it.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (timeViewVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeViewVisible = !timeViewVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        // Does work only when a service and a seek bar are both present. A position of -1 shows
        // 0:00. It reschedules itself one second later while playback continues, so the loop ends
        // when playback stops until something posts it again.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatCurrentTime(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                    return;
                }
            }
        }
    };

    // ---------------------------------------------------------------------------------------------

    static PendingIntent buildPlayPendingIntent(final Context context,
                                                final Playlist playlist,
                                                final int trackIndex,
                                                final String title, final int requestCode)
    {
        // The system treats PendingIntents that differ only in extras as the same, so callers pass
        // a fresh requestCode to keep each track's play intent separate. With flags 0 an existing
        // match is returned as it is, old extras included.
        return PendingIntent.getService(context, requestCode,
                buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    private static Intent buildPlayIntent(final Context context, final Playlist playlist,
                                          final int trackIndex, final String title)
    {
        // Builds a PLAY command for the audio service carrying the track index, player type 2, the
        // playlist id when there is a playlist, and the manager's action prefix. A null or empty
        // title is left out.
        final Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.audio.action.PLAY", null, context,
                AudioService.class);

        intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYER_TYPE", 2);

        if (playlist != null)
        {
            intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast28669_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
        {
            intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.TITLE", title);
        }

        // Lets the service reload this playlist
        final Intent loadIntent =
                Podcast28669_PlaylistManager.createLoadIntent(context, "Podcast28669_playlist.json");
        // Wrapped in its own PendingIntent with a new code from RequestCodes, so the service can
        // send the load request itself and it doesn't collide with other pending intents for the
        // same component.
        intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return intent;
    }

    // ---------------------------------------------------------------------------------------------

    private String buildNowPlayingText(final AudioItem item)
    {
        // Joins the title with album, artist and formatted date in parentheses, appends the URI,
        // and wraps the result in the listening_to string. For example, title "Ep 1", no album,
        // artist "Ann" and a date give "Ep 1 (Ann, <date>) " followed by the URI. With no title
        // the URI is used alone, and with neither title nor URI an empty string is wrapped.
        String trackTitle = "";

        if (item != null)
        {
            String title = item.title;
            final String url = item.uri;

            if (title != null && title.length() > 0)
            {
                final String album = item.album;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final String artist = item.artist;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final String year = item.date;
                final boolean hasYear = (year != null && year.length() > 0);

                // Parts are comma-separated in the order album, artist, date. With only a date,
                // the date sits alone inside the parentheses.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            // The date is formatted with FORMAT_SHOW_DATE and FORMAT_ABBREV_ALL,
                            // so it shows the date only, with abbreviated names, in the device's
                            // locale.
                            final Date date = DateParser.parse(year);
                            title += ", " +
                                     DateUtils.formatDateTime(this, date.getTime(),
                                             DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            final Date date = DateParser.parse(year);
                            title += ", " +
                                     DateUtils.formatDateTime(this, date.getTime(),
                                             DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear)
                    {
                        final Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                if (title.length() > 0)
                {
                    trackTitle = title + " ";
                }

                trackTitle += item.uri;
            }
            else if (url != null && url.length() > 0)
            {
                trackTitle = item.uri;
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    private void requestStoragePermissionAndSet(final int requestCode, final int trackIndex)
    {
        // The code and index are stored first because the permission result arrives later in
        // onRequestPermissionsResult, which reads them back. When the permission is already held,
        // the sound is set at once and the pending pair is cleared.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED)
        {
            // The platform reports that an explanation is due when the user refused before. The
            // app's dialog explains, and only its OK button leads to the system request, while
            // cancel or dismissal drops the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast28669.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(final DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }
            // Used on a first request, or when the user chose not to be asked again. Either way
            // the outcome goes to onRequestPermissionsResult with this code.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Codes 1, 2 and 3 map to RingtoneManager types, and any other code just clears the
        // pending pair.
        switch (requestCode)
        {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    private void loadPlaylist(final long maxAge)
    {
        // Asks the playlist manager service to read the saved JSON playlist, passing maxAge in
        // milliseconds as the file's maximum age. The outcome comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast.
        final Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.Podcast28669.PlaylistManager.action.LOAD",
                null, this, Podcast28669_PlaylistManager.class);
        intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.FILENAME",
                "Podcast28669_playlist.json");
        intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final LoadResult trackInfo)
    {
        // The pending fetch is cleared before posting, so another callback for the same request no
        // longer matches gettingTrackInfo. The posted work removes the progress dialog, fills the
        // text fields, starts the description at the top and shows the info dialog, which
        // onPrepareDialog fills from those fields.
        currentTask = null;
        gettingTrackInfo = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, trackInfo);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
    {
        // Applies the mode to both the service and the playlist and persists its enum name under
        // REPEAT_MODE. The message is shown only when one is given, so menu selections passing
        // null stay silent while the repeat button shows a toast.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences sharedPreferences =
                getSharedPreferences("com.elmezo.abdulbasitabdessamadtajwid.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the value is stored before this method returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackInfo(final AudioItem item, final LoadResult trackInfo)
    {
        // For a result other than the none marker, the stream's current title goes two lines below
        // the item title. The status block lists online or offline, current and unique listeners,
        // peak, maximum and bitrate, one per line.
        final String shoutcastText;
        // Compared by reference, so only the very object returned by LoadResult.none() counts as
        // no data.
        if (trackInfo != null && trackInfo != LoadResult.none())
        {
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getStreamTitle()
                    : item.title;
            shoutcastText = getString(trackInfo.online != 0
                                      ? R.string.metadata_status_online
                                      : R.string.metadata_status_offline)
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners,
                                    trackInfo.currentListeners, trackInfo.uniqueListeners)
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        // Only a live stream has a status; a file's result gives its title alone.
        trackInfoShoutcast = item.type.isLiveStream() ? shoutcastText : "";
        // Artist, album and year are always cleared, so onPrepareDialog hides those sections and
        // only the title, status and description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one click listener, which tells them apart by the button constant.
        // Dismissal by back or an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean cachedFileExists(final String fileName)
    {
        // False when no cache service is bound or the name is null or empty. Otherwise the file
        // system is asked whether the cache's path for that name exists. The field is read once,
        // as the cache pass calls this on its worker thread while onStop may null it.
        final AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && fileName != null && fileName.length() > 0
               && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    private boolean isNewHtml(final String url)
    {
        // False for a null URL or for the URL that last gave a bad or missing status page, and
        // true otherwise, including when nothing has failed yet.
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatCurrentTime(final int position)
    {
        // The position is passed to TimeFormat.formatMillis, so it is taken as milliseconds.
        return TimeFormat.formatMillis(position);
    }

    private void requestWriteSettings(final int requestCode, final int trackIndex)
    {
        // On Android 6.0 and later, writing system settings needs the user's consent on a system
        // screen. Its result comes back to onActivityResult as code 50, which retries
        // requestStoragePermissionAndSet with the stored code and index. Refusing or cancelling the
        // explanation drops the pending request.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app directly,
                                // instead of the list of all apps.
                                intent.setData(Uri.parse("package:com.elmezo.abdulbasitabdessamadtajwid"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    // Hands the new playlist to the service, keeping the track it is playing
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Does nothing without a bound service or a new list. If the service holds no playlist,
        // the new one is handed over as it is. If the service plays a list that neither matches
        // the playlist field nor isSamePlaylist with newPlaylist, the method returns and leaves the
        // service alone. Callers have already set the playlist field to newPlaylist.
        if (audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the service's list matches the activity's playlist field, its cursor
                // already fits newPlaylist, so the index recovery below is skipped and only the
                // state is copied.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service playlist's index is trusted when it still points at the item the
                    // service is playing. Otherwise that item is looked up in the new list, first
                    // with indexOf and then by URI. For example, a service item whose URI sits at
                    // position 7 in newPlaylist gives index 7, while -1 or any invalid index
                    // leaves the new list's cursor as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so rows show the right
                // play and pause marks.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void setTrackTitle(final String text)
    {
        // The view is looked up lazily and cached. playTrack and onStop reset the cache, so the
        // next call finds the view again.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void playTrack(final int index)
    {
        // The cursor moves even when nothing plays, so the list highlights the chosen row.
        // Playback also needs an adapter item at that index and a service, and then the service
        // gets this playlist and a play command for the index.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item;
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }
        else
        {
            item = null;
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.TRACK_INDEX", index);
            if (audioCacheService != null)
            {
                // Resumes from the position the cache saved for this URI. A negative value adds no
                // seek, so the track starts from its beginning.
                final int position = audioCacheService.getProgress(item.uri);
                if (position >= 0)
                {
                    intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            trackTitleView = null;

            // Binding with the same play intent lets BIND_AUTO_CREATE create the service if
            // needed, and onServiceConnected follows once it is up.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setAsRingtone(final int index, final int ringtoneType)
    {
        // Checks run in order: storage mounted, a playlist present, a valid index with an item,
        // not a live stream, and a phone radio when the type is ringtone. Each failure shows a
        // long toast and stops. On success the item, the playlist's folder and the type go to
        // SetRingtoneService.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        final AudioItem item;
        if (playlist.isValidIndex(index))
        {
            item = playlist.getItem(index);
        }
        else
        {
            item = null;
        }

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs telephony, so notification and alarm sounds can still be
        // set on devices without a phone.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private static boolean isCacheEnabled()
    {
        // Constant true, so each setActive(isCacheEnabled()) call activates the service.
        return true;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // OFF while there is no playlist yet.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    private String getRingtoneTypeName(final int ringtoneType)
    {
        final int resId;
        // Alarm is tested first, then ringtone and notification. Any other type throws
        // IllegalArgumentException.
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void loadPlaylistFromFiles()
    {
        // Publishes a playlist with this screen's id, order and repeat settings but no tracks
        // through the manager's static holder. It then asks the manager to expand the four
        // resource arrays into it and save the result to the JSON file. The list updates when
        // PLAYLIST_EXPANDED arrives, and until then the refresh item shows progress.
        final Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.Podcast28669.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast28669_PlaylistManager.class);

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Podcast28669/podcast_playlist_0";
        builder.sortType = Playlist.SortType.MANUAL;
        builder.order = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClass = "com.elmezo.abdulbasitabdessamadtajwid.Podcast28669_Episode";
        Podcast28669_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast28669_track_files);
        intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast28669_track_titles);
        intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast28669_track_descriptions);
        intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast28669_track_types);
        intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.FILENAME",
                "Podcast28669_playlist.json");
        intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    private void refreshAdapter()
    {
        // The adapter is created on first use with the current playlist and cache. After that the
        // existing adapter only gets the playlist and, when bound, the cache swapped in.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast28669));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        // Scrolls back to the row stored by savePlaybackState.
        restoreListPosition();

        // Autoplay runs only with both a playlist and a service. Otherwise the request waits for
        // the service connection, which checks the same fields.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Because && binds tighter than ||, this reads as stopped, or paused on another
                // playlist. A paused track from this same list is therefore left paused rather
                // than restarted.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                // The request is dropped even when nothing was played, so it isn't tried again.
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private Playlist.Order getPlaylistOrder()
    {
        // The starting value is SEQUENTIAL, which is what this method returns.
        Playlist.Order order = Playlist.Order.SEQUENTIAL;
        if (order == null)
        {
            if (playlist != null)
            {
                order = playlist.order;
            }
            else if (audioService != null)
            {
                order = audioService.getOrder();
            }
            else
            {
                order = Playlist.Order.SEQUENTIAL;
            }
        }
        return order;
    }

    private void restoreListPosition()
    {
        // Uses the activity's own private preferences, and a missing entry scrolls to the top.
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            final int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void setCurrentTimeText(final String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void savePlaybackState()
    {
        // Runs only with a layout manager. When no row is fully visible, for example with an empty
        // list, 0 is stored as the list index.
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }

            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        // The playback state's enum name and the cursor index are stored with it,
                        // but only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only with a bound service whose playlist isSamePlaylist with this activity's.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 this permission is granted at install time, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void startCacheRefresh()
    {
        // Each call cancels the pass before it and starts a new task in its place, so onStop's
        // cancel reaches every pass. AsyncTask.execute runs tasks one after another on the shared
        // serial executor, so passes don't overlap.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheRefreshTask();
        if (cacheTask != null)
        {
            cacheTask.execute();
        }
    }

    private boolean hasTelephony()
    {
        // A missing telephony service counts as having a phone, and only an explicit
        // PHONE_TYPE_NONE means no telephony.
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
               || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only the MEDIA_MOUNTED state counts, which is the read-write mount, so a read-only mount
        // fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshProgress()
    {
        // Shows a spinner in place of the refresh icon. Before the options menu exists there is no
        // item, so the request is remembered and replayed by onCreateOptionsMenu.
        final boolean pending;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        else
        {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void hideRefreshProgress()
    {
        // Restores the refresh icon and drops any remembered progress request.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist()
    {
        final Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.Podcast28669.PlaylistManager.action.SAVE",
                null, this, Podcast28669_PlaylistManager.class);
        intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.FILENAME",
                "Podcast28669_playlist.json");
        Podcast28669_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public final void onItemClick(final int trackIndex)
    {
        // Negative indexes are ignored. The episode screen receives only the index; the playlist
        // reaches it through the manager's static holder. CLEAR_TOP brings back an existing
        // episode screen instead of stacking another. The launch waits for the interstitial ad
        // through StartActivityAction.
        if (trackIndex < 0)
        {
            return;
        }

        final Intent intent = new Intent(this, Podcast28669_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);

        Podcast28669_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new StartActivityAction(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index)
    {
        // Each added entry uses the action as its group id and the track index as its item id,
        // which onContextItemSelected reads back. An invalid index gets no entries at all.
        if (playlist != null && playlist.isValidIndex(index))
        {
            final AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache, only the header and, when allowed, share are offered.
            if (audioCacheService != null)
            {
                // Downloadable means a remote, non-local item with no local file in the cache.
                // Such items get the download, cancel, stream, pause, stop and rewind choices, and
                // everything else takes the play branch below.
                final boolean downloadable =
                        item != null
                        && item.isRemote()
                        && !item.isLocal()
                        && !audioCacheService.hasLocalFile(item.uri);

                if (downloadable)
                {
                    if (downloadOptionsEnabled)
                    {
                        final CacheItem.CacheState status = audioCacheService != null
                                ? audioCacheService.getState(item.uri) : null;
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. While the item streams, download-and-play is withheld but
                        // plain download is still offered.
                        final boolean canDownload = audioCacheService != null
                                && status != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING;

                        if (canDownload)
                        {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    final boolean canCancel = audioCacheService != null
                            && audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;

                    if (canCancel)
                    {
                        menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }

                    final CacheItem.CacheState streamStatus = audioCacheService != null
                            ? audioCacheService.getState(item.uri) : null;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    final boolean canStream = audioCacheService != null
                            && streamStatus != CacheItem.CacheState.STREAMING
                            && streamStatus != CacheItem.CacheState.DOWNLOADING
                            && streamStatus != CacheItem.CacheState.DOWNLOADED
                            && streamStatus != CacheItem.CacheState.PLAYING;

                    if (canStream)
                    {
                        menu.add(14, index, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    final boolean isPlayingThisPlaylist =
                            (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    // An item is current only when the service plays this same playlist and the
                    // cursor is on that item.
                    final boolean isCurrentItem = (isPlayingThisPlaylist && playlist.isCurrentIndex(index));

                    if (isCurrentItem && audioService.isPlaying())
                    {
                        menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                    }

                    // Stop and rewind here follow the service's live playing or paused calls, and
                    // rewind also needs a position past 0. Otherwise, including for a current
                    // track that is stopped, rewind appears when the cache holds a saved position
                    // above 0.
                    if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    final boolean isPlayingThisPlaylist =
                            (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    final boolean isCurrentItem = (isPlayingThisPlaylist && playlist.isCurrentIndex(index));
                    // This branch follows the playlist's stored playback state rather than the
                    // service's live calls.
                    final AudioService.PlaybackState currentState = playlist.playbackState;

                    // Play is shown unless this very item is playing, so a paused current item
                    // offers play again.
                    if (!isCurrentItem || currentState != AudioService.PlaybackState.Playing)
                    {
                        menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play);
                    }

                    if (isCurrentItem)
                    {
                        if (currentState == AudioService.PlaybackState.Playing
                                || currentState == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                        }

                        if (currentState != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache holds a local file for the item.
                    if (item != null && audioCacheService.hasLocalFile(item.uri))
                    {
                        menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareAllowed)
            {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast28669_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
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
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Code 50 is the write-settings screen opened by requestWriteSettings. If the permission
        // is now granted and a request is pending, the flow moves on to the storage permission
        // step; otherwise the pending pair is dropped. Every result also reaches the base class.
        switch (requestCode)
        {
            case 50: // write settings
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    {
                        requestStoragePermissionAndSet(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onClick(final View view)
    {
        // Handles the player bar buttons by sending commands to the audio service. With no
        // service, play, pause and stop do nothing.
        if (view == null)
        {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                final Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Plays from the playlist's cursor, or from index 0 when there is no playlist.
                intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYER_TYPE", 2);
                startService(intent);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this playlist, the service itself moves. Otherwise only the
            // list's own cursor moves and the rows are redrawn, so the next play starts from
            // there.
            if (isPlayingThisPlaylist())
            {
                final Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                final Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
            // and shows a toast with the new mode.
            final Playlist.RepeatMode currentRepeatMode = getRepeatMode();

            switch (currentRepeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the track index set in onCreateItemContextMenu, and -1 means the item didn't
     * come from that menu. Group ids 1, 2 and 3 double as permission request codes. Every handled
     * group returns true, even when its preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int index = item.getItemId();

        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Opens the progress dialog, and onPrepareDialog then starts the info loader for
            // gettingTrackInfo.
            case PlaylistAdapter.GROUP_TRACK_DETAILS: // track details
                if (playlist != null)
                {
                    final AudioItem itemToDetail = playlist.getItem(index);
                    if (itemToDetail != null)
                    {
                        gettingTrackInfo = itemToDetail;
                        showDialog(3);
                    }
                }
                break;
            case 1: // ringtone
                // On Android 6.0 and later, consent to write settings comes first. After that the
                // storage permission is checked, and only then is the sound set.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(1, index);
                    }
                    else
                    {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(2, index);
                    }
                    else
                    {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(3, index);
                    }
                    else
                    {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4: // share
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            // The text comes from buildNowPlayingText, and the source-name
                            // fallback applies only when that text is empty.
                            String selectedTitle = buildNowPlayingText(selectedItem);
                            if (selectedTitle.length() == 0)
                            {
                                selectedTitle = getString(R.string.listening_to,
                                        AppUtils.getSourceName(this, sourceId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, selectedTitle);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11: // download and play
                if (playlist != null)
                {
                    final AudioItem selectedItem = playlist.getItem(index);

                    // Only remote items that are not live streams can be downloaded.
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
                    {
                        // A fresh request code keeps this PendingIntent apart from those of other
                        // tracks, whose intents differ only in extras.
                        final int requestCode = RequestCodes.next();
                        final PendingIntent playIntent =
                                buildPlayPendingIntent(this, playlist, index, selectedItem.title,
                                        requestCode);

                        if (playIntent != null)
                        {
                            // With the cache bound, the download is requested directly with the
                            // play intent. Otherwise a DOWNLOAD command starts the cache service
                            // with AUTOPLAY set and the same play intent attached.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(selectedItem.uri, false, true,
                                        playIntent);
                            }
                            else
                            {
                                final Intent intent = new Intent(
                                        "com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.AUTOPLAY", true);
                                intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null)
                {
                    final AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
                    {
                        // The same two routes as download-and-play, but without autoplay.
                        if (audioCacheService == null)
                        {
                            final Intent intent = new Intent(
                                    "com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.download(selectedItem.uri, false);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs a bound cache, and without one nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    final AudioItem itemToCancel = playlist.getItem(index);
                    if (itemToCancel != null)
                    {
                        audioCacheService.cancelDownload(itemToCancel.uri);
                    }
                }
                break;
            case 14: // stream
            case 15: // play
                // Stream and play start the track the same way, through playTrack.
                playTrack(index);
                break;
            case 16: // pause
                // Pause and stop act only on the track the service is on, so choosing them for
                // another row does nothing.
                if (audioService != null && playlist != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: // rewind
                if (audioService != null && playlist != null)
                {
                    boolean hasChange = false;
                    // The current track is sought to 0 and its saved position cleared, while any
                    // other track only loses its saved position so it starts from the top next
                    // time. Without a bound cache, only the current track can be rewound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        hasChange = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        hasChange = true;
                    }

                    if (hasChange)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete
                if (playlist != null)
                {
                    final AudioItem itemToDelete = playlist.getItem(index);

                    if (itemToDelete != null)
                    {
                        // Deletion goes through the bound service or, when there is none, a DELETE
                        // command. The DELETED broadcast later shows a toast for items in this
                        // playlist.
                        if (audioCacheService == null)
                        {
                            final Intent intent = new Intent(
                                    "com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI", itemToDelete.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(itemToDelete.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Sets up the list, restores dialog and refresh state after recreation, and reads the
        // autoplay request. It then either builds the playlist at once from resource arrays or
        // asks the playlist manager for it.
        super.onCreate(savedInstanceState);

        // Needed in onStart, where all four receivers are registered through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28669_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Content changes don't resize the RecyclerView itself, so it can skip relayout of the
        // whole view.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1)
        {
            sourceId = AppUtils.getSourceId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // A pending info fetch also counts as restoring track info, so the load below doesn't
            // use the one-day age.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null)
        {
            // Consumed once the playlist and the audio service are both available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no second request is sent, and its
        // broadcast will deliver the playlist.
        if (!Podcast28669_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable =
                    Playlist.isExpandable(this,
                            R.array.Podcast28669_track_types,
                            R.array.Podcast28669_track_files);

            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // A saved file up to a day old is normally accepted. While track info is shown or
                // being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Podcast28669/podcast_playlist_0";
                builder.addTracks(this,
                        R.array.Podcast28669_track_files,
                        R.array.Podcast28669_track_titles,
                        R.array.Podcast28669_track_descriptions,
                        R.array.Podcast28669_track_types);
                builder.sortType = Playlist.SortType.MANUAL;
                builder.order = getPlaylistOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClass = "com.elmezo.abdulbasitabdessamadtajwid.Podcast28669_Episode";
                // A non-expandable list is built in place, so refreshAdapter can show it at once
                // without a broadcast round trip.
                playlist = builder.build();

                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start both flags come from the resource arrays. After recreation they
                // were already restored above.
                needRefreshAction = playlistIsExpandable =
                        Playlist.isExpandable(this,
                                R.array.Podcast28669_track_types,
                                R.array.Podcast28669_track_files);
            }

            if (Podcast28669_PlaylistManager.isExpanding(this))
            {
                // The running expansion ends with PLAYLIST_EXPANDED, whose handler hides this
                // progress.
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            // rotation stays -1 when there is no default display.
            rotation = display.getRotation();
        }
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Managed dialogs: 2 is the track-info box and 3 the fetch progress. Both clear their
        // state when dismissed, so the flags saved in onSaveInstanceState match what is on screen.
        Dialog dialog = null;

        switch (id)
        {
            case 2: // track info
                // Kept in a field so onPrepareDialog can refill it each time it is shown.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: // Tells the user we are getting track info
                dialog = new ProgressDialog(this);
                final ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        // Cancelling the progress stops the loader and clears gettingTrackInfo, so
                        // a later callback can't open the info dialog. removeDialog makes the next
                        // request build a fresh dialog.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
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
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // Items this screen doesn't use are removed rather than hidden, and the refresh item is
        // captured for the progress spinner.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuShown)
        {
            final MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Replays a progress request made before the menu existed.
            if (startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels any info fetch and drops the item and service references. The binding itself is
        // released in onStop.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Unhandled items fall through to the base class. The repeat items count as handled only
        // when a playlist exists.
        boolean processed = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Intent intent = null;
                if (playlist != null && audioService != null)
                {
                    final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    final int currentIndex = playlist.getCurrentIndex();

                    // Opens the episode screen for the playing track only when the service plays
                    // this playlist and the cursor is set. Otherwise a toast says there is no
                    // current track.
                    if (isPlayingThisPlaylist && currentIndex != -1)
                    {
                        intent = new Intent(this, Podcast28669_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast28669_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }

                if (intent != null)
                {
                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                processed = true;
                break;
            }
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            case R.id.shuffle_mode_on:
            {
                break;
            }
            case R.id.shuffle_mode_off:
            {
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.refresh:
                // The list position is saved first, because expanding replaces the playlist and
                // refreshAdapter restores the position afterwards.
                savePlaybackState();
                loadPlaylistFromFiles();

                processed = true;
                break;
            case R.id.share:
            {
                String selectedTitle = "";
                // For a live stream, the share text is the stream's now-playing text, unless it is
                // empty or the no-track placeholder, followed by the stream URI.
                if (audioService != null && audioService.isPlayingLiveStream())
                {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        selectedTitle = getString(R.string.listening_to, title);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (selectedTitle.length() > 0)
                        {
                            selectedTitle += " ";
                        }
                        selectedTitle += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    selectedTitle = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Falls back to the source name when nothing usable is playing.
                if (selectedTitle.length() == 0)
                {
                    selectedTitle = getString(R.string.listening_to,
                            AppUtils.getSourceName(this, sourceId));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, selectedTitle);
                startActivity(shareIntent);
                processed = true;
                break;
            }
            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onPause()
    {
        // The list position and playback state are saved each time the screen leaves the
        // foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        // Runs each time a managed dialog is shown. For the info dialog it fills the view from the
        // trackInfo fields, and for the progress dialog it starts the matching info loader.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: // Track info
                // Each of the artist, album, year, status and description sections shows its
                // heading, divider and text only when its field is non-empty. Otherwise all three
                // are GONE, so the section takes no space.
                if (showingTrackInfo && trackInfoView != null)
                {
                    final TextView titleView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty or null title falls back to the no-title string.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View sectionHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (sectionHeadingView != null)
                        {
                            sectionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (sectionHeadingView != null)
                        {
                            sectionHeadingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    sectionHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (sectionHeadingView != null)
                        {
                            sectionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (sectionHeadingView != null)
                        {
                            sectionHeadingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    sectionHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (sectionHeadingView != null)
                        {
                            sectionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (sectionHeadingView != null)
                        {
                            sectionHeadingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    sectionHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (sectionHeadingView != null)
                        {
                            sectionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (sectionHeadingView != null)
                        {
                            sectionHeadingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    sectionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (sectionHeadingView != null)
                        {
                            sectionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Restores the saved scroll position once laid out
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (sectionHeadingView != null)
                        {
                            sectionHeadingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // Getting track info
            {
                // A snapshot of the pending item, captured by the callbacks below so they can tell
                // a stale result from the current request.
                final AudioItem trackItem = gettingTrackInfo;
                if (trackItem != null)
                {
                    // Live streams query the stream's status page unless that URL failed last
                    // time, in which case the dialog opens at once with no status.
                    if (trackItem.type.isLiveStream())
                    {
                        if (isNewHtml(trackItem.uri))
                        {
                            final LoadListener callback = new LoadListener()
                            {
                                @Override
                                public void onInfoLoaded(final int code, final LoadResult trackInfo)
                                {
                                    // These codes mean an unusable status page. The URL is
                                    // kept in lastBadHtml, so isNewHtml skips the query next time.
                                    if (code == LoadListener.ERROR_BAD_STATUS_PAGE
                                            || code == LoadListener.ERROR_NO_STATUS_PAGE)
                                    {
                                        lastBadHtml = trackItem.uri;
                                    }
                                    if (gettingTrackInfo != null && trackItem.uri.equals(gettingTrackInfo.uri))
                                    {
                                        showTrackInfo(trackItem, trackInfo);
                                    }
                                }
                            };

                            final TrackLoader loader = new TrackLoader(callback);
                            // Stored so that cancelling the progress dialog or onDestroy can stop
                            // it.
                            currentTask = loader;
                            loader.execute(trackItem.uri);
                            // The progress dialog stays up until the callback arrives.
                            return;
                        }
                        showTrackInfo(trackItem, LoadResult.none());
                        return;
                    }

                    final LoadListener callback = new LoadListener()
                    {
                        @Override
                        public void onInfoLoaded(final int code, final LoadResult trackInfo)
                        {
                            if (gettingTrackInfo != null && trackItem.uri.equals(gettingTrackInfo.uri))
                            {
                                showTrackInfo(trackItem, trackInfo);
                            }
                        }
                    };

                    // Packaged assets are read through a file descriptor, and the path is prefixed
                    // with the playlist's folder when it has a non-empty one.
                    if (trackItem.isAsset())
                    {
                        final AssetInfoLoader loader = new AssetInfoLoader(callback);
                        currentTask = loader;
                        try
                        {
                            final String folder = playlist.folder;
                            final String uri = folder != null && !"".equals(folder)
                                    ? folder + "/" + trackItem.uri : trackItem.uri;
                            loader.execute(getAssets().openFd(uri));
                        }
                        catch (final IOException ioe)
                        {
                            // A failed open clears the pending fetch and removes the progress
                            // dialog, so no info box is shown.
                            ioe.printStackTrace();
                            currentTask = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                        return;
                    }

                    // Any other item is fetched from its URI.
                    final RemoteInfoLoader loader = new RemoteInfoLoader(callback);
                    currentTask = loader;
                    loader.execute(trackItem.uri);
                    return;
                }

                // There is nothing to fetch, for example after recreation with no saved item, so
                // the progress dialog is removed.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // Goto-current-track is visible only while the service plays this playlist and it has a
        // current index. The service connection and the playlist receiver invalidate the menu so
        // this is recomputed.
        final MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null)
        {
            boolean visibility = false;
            if (playlist != null && audioService != null)
            {
                final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentIndex = playlist.getCurrentIndex();

                if (isPlayingThisPlaylist && currentIndex != -1)
                {
                    visibility = true;
                }
            }
            item.setVisible(visibility);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults)
    {
        // Codes 1 to 3 come from requestStoragePermissionAndSet and use the track index it stored.
        // Afterwards the pending request is cleared in every case, granted or refused, including
        // codes handled by the base class.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        // Only expandable lists are refreshed when the screen returns from the background. An
        // EXPANDED status expands the resource arrays again, while SAVED reloads the file and
        // accepts one up to a day old.
        super.onRestart();

        if (playlistIsExpandable)
        {
            AdLoader.reset();
            final PlaylistStatus status = Podcast28669_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                loadPlaylistFromFiles();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is handed to the new configuration; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // Writes the keys that onCreate reads back. gettingTrackInfo is written only while a fetch
        // is pending, so onCreate otherwise finds null.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            // The scroll offset is read from the dialog only while it is shown. Otherwise no
            // offset is written and onCreate falls back to 0.
            final View tempScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (tempScrollView != null)
            {
                scrollY = tempScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Binds both services and registers the receivers that onStop will undo. The requested
        // flags stop a second onStart from binding again before the connection arrives.
        playMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            // Bound but not started. The START intent only connects, and the service is started
            // later by a play command.
            final Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.PLAYER_TYPE", 2);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            final Intent intent = new Intent("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after onStop unbinds.
            startService(intent);
            // BIND_IMPORTANT asks the platform to raise the service to the foreground level
            // whenever this client is in the foreground.
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // When already bound, the shared index and this podcast's preload are selected again
            // on each start.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast28669_cache.dat");
        }

        // Each receiver is created only when null, and onStop unregisters and nulls them, so every
        // start registers each one once. LocalBroadcastManager delivers only broadcasts sent
        // inside this app's process.
        if (audioCacheReceiver == null)
        {
            final IntentFilter filter =
                    new IntentFilter("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.DELETED");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.LOADED");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null)
        {
            final IntentFilter filter =
                    new IntentFilter("com.elmezo.abdulbasitabdessamadtajwid.broadcast.STATE_CHANGED");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.broadcast.POSITION_CHANGED");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.broadcast.TRACK_CHANGED");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter ringtoneFilter =
                    new IntentFilter("com.elmezo.abdulbasitabdessamadtajwid.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.elmezo.abdulbasitabdessamadtajwid.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(
                    "com.elmezo.abdulbasitabdessamadtajwid.Podcast28669.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.Podcast28669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.Podcast28669.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.Podcast28669.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elmezo.abdulbasitabdessamadtajwid.Podcast28669.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        // The cache save request is sent while audioCacheService is still set, before the unbind
        // below clears it.
        if (playlistIsExpandable && !Podcast28669_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBindRequested)
        {
            // The connection is also unbound when a bind was only requested, so a bind still in
            // flight is released.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Rows stop reading from the cache before the reference is dropped.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCache(null);
        }

        AudioCacheService.sendSaveRequest(this, audioCacheService);
        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;

        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int accentColor)
    {
        // A primary colour of -1 is ignored and the previous toolbarColor is kept.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void setContentView()
    {
        // The ids looked up in this class, such as the recycler, the title and the current time
        // view, are found in this layout.
        setContentView(R.layout.audio_main);
    }

    // ---------------------------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    // ---------------------------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // LocalBroadcastManager delivers these on the main thread, so the handlers can touch
            // the list and menu directly.
            final String action = intent.getAction();

            if ("com.elmezo.abdulbasitabdessamadtajwid.Podcast28669.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist, before it is replaced. It is true when a
                // service is bound and holds either no playlist or this one; with the service on
                // another podcast it is false, and the service is left alone.
                final boolean playing =
                        !(audioService == null
                          || audioService.getPlaylist() != null
                             && !audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode and order carry over from the old playlist, so a reload doesn't
                // reset the user's choice.
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.Order shuffle = getPlaylistOrder();

                final Playlist savedPlaylist = Podcast28669_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.order = shuffle;

                    // Called after the field is reassigned, because syncServicePlaylist compares
                    // the service's list against that field.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Writes the loaded list back with the carried-over settings.
                    savePlaylist();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu(); // Update "goto current" item
                }
            }
            else if ("com.elmezo.abdulbasitabdessamadtajwid.Podcast28669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // With no usable saved file, the tracks are expanded from the resource arrays
                // instead.
                loadPlaylistFromFiles();
            }
            else if ("com.elmezo.abdulbasitabdessamadtajwid.Podcast28669.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                final boolean playing =
                        !(audioService == null
                          || audioService.getPlaylist() != null
                             && !audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.Order shuffle = getPlaylistOrder();

                final Playlist savedPlaylist = Podcast28669_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.order = shuffle;

                    syncServicePlaylist(playlist);

                    // Unlike the loaded case there is no savePlaylist call, since
                    // loadPlaylistFromFiles asked the manager to save after expanding.
                    refreshAdapter();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu(); // Update "goto current" item
                }

                hideRefreshProgress();
            }
            else if ("com.elmezo.abdulbasitabdessamadtajwid.Podcast28669.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusValue =
                        intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.STATUS");

                if (statusValue != null)
                {
                    // valueOf throws IllegalArgumentException for a name that isn't a
                    // PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status)
                    {
                        // Only a failed expansion ends the spinner; other errors leave it as it
                        // is.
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

    // ---------------------------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Redraws rows on status changes and shows toasts for deletions of this playlist's
            // files and for cache errors. After one of this podcast's index files loads, it runs a
            // new reconciliation pass.
            final String action = intent.getAction();

            if ("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.DOWNLOADED".equals(action)
                     || "com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
            }
            else if ("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.DELETED".equals(action))
            {
                final String uri = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI");
                // Deletions for other playlists arrive too, and only URIs in this list get the
                // toast.
                if (uri != null && uri.length() > 0 && playlist != null
                        && playlist.indexOfUri(uri) != -1)
                {
                    Toast.makeText(Podcast28669.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if ("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.FILENAME");
                // Only the two index files this screen opened count, and other files the cache
                // loads are ignored.
                if (filename != null
                        && (filename.equals("audio_cache.dat") || filename.equals("Podcast28669_cache.dat")))
                {
                    startCacheRefresh();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.ERROR".equals(action))
            {
                final String errorMessage =
                        intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast28669.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Service events are ignored unless the service plays this playlist, so this list
            // never shows another podcast's progress or errors.
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.elmezo.abdulbasitabdessamadtajwid.broadcast.STATE_CHANGED".equals(action))
            {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.elmezo.abdulbasitabdessamadtajwid.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra moves the bar to 0.
                    final int seekPosition =
                            intent.getIntExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatCurrentTime(seekPosition));
                    return;
                }
            }
            else if ("com.elmezo.abdulbasitabdessamadtajwid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.elmezo.abdulbasitabdessamadtajwid.broadcast.ERROR".equals(action))
            {
                final String errorMessage =
                        intent.getStringExtra("com.elmezo.abdulbasitabdessamadtajwid.extra.ERROR_MESSAGE");

                // The error replaces the title line, and statusText keeps the message across
                // recreation.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    // Brings the cache state of each playlist item in line with the files and the player
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheRefreshTask()
        {
        }

        @Override
        protected final Boolean doInBackground(final Void... params)
        {
            // Runs on the background executor and compares each item's cache entry with storage
            // and the player, writing corrections back into the cache service. It returns true
            // when anything changed, which onPostExecute uses to redraw the list.
            boolean needsUpdate = false;
            // Read once: onStop nulls the field while this pass may still be running.
            final AudioCacheService audioCacheService = Podcast28669.this.audioCacheService;

            if (playlist != null && audioCacheService != null)
            {
                // Read once per pass, so every item is judged against the same storage and network
                // state.
                final boolean storageMounted = NetworkUtils.isExternalStorageAvailable();
                final boolean networkAvailable = NetworkUtils.isAvailable();

                if (audioService != null)
                {
                    // When active is false, the STOPPED rule below applies to every PLAYING or
                    // STREAMING entry, because it skips an entry only when active and
                    // isCurrentItem are both true.
                    final boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                    final AudioItem currentItem = active ? audioService.getCurrentItem() : AudioItem.empty();

                    final int count = playlist.size();

                    // Checking for cancellation at each step lets onStop or a newer pass stop this
                    // one between items.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        final AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            if (audioCacheService.isInCache(uri))
                            {
                                final CacheItem cacheItem = audioCacheService.getItem(uri);
                                // An entry stays marked cached only while external storage is
                                // mounted and its file is present. Unmounted storage clears it too.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageMounted && cachedFileExists(cacheItem.fileName)))
                                    {
                                        audioCacheService.setReady(uri, false);
                                        needsUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An item downloaded but not marked cached is marked when
                                    // storage is mounted and the file is present. Otherwise it is
                                    // reset to NONE.
                                    if (storageMounted && cachedFileExists(cacheItem.fileName))
                                    {
                                        audioCacheService.setReady(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }

                                final CacheItem.CacheState newState = cacheItem.state;
                                // With a network, queued downloads of remote items that are not
                                // streams are started again.
                                if (networkAvailable && newState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        audioCacheService.download(item.uri, false);
                                    }
                                }
                                else if ((newState == CacheItem.CacheState.PLAYING
                                          || newState == CacheItem.CacheState.STREAMING)
                                         && (!active || !isCurrentItem))
                                {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }

                            // The live player state is applied last: the current item is marked
                            // STREAMING or PLAYING while it plays, PAUSED while paused, and is
                            // otherwise left as it is.
                            if (active && isCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needsUpdate = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service there is no playing item, so only the file checks run and
                    // the play marks stay as they are.
                    final int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        final AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            final String uri = item.uri;

                            if (audioCacheService.isInCache(uri))
                            {
                                final CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageMounted && cachedFileExists(cacheItem.fileName)))
                                    {
                                        audioCacheService.setReady(uri, false);
                                        needsUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageMounted && cachedFileExists(cacheItem.fileName))
                                    {
                                        audioCacheService.setReady(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            return needsUpdate;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Boolean result)
        {
            // A cancelled pass never redraws, and neither does one that changed nothing.
            if (!isCancelled() && result && recyclerView != null)
            {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
