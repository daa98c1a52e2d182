/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time, and
 * reports each outcome through local broadcasts. Callers send intents with a LOAD, EXPAND, SAVE or
 * CANCEL action. LOAD reads a file and keeps the result as the static current playlist; EXPAND
 * builds a larger playlist from that current one plus string-array resources; SAVE writes the
 * current playlist to a file. Every status change goes both to a field and to shared preferences,
 * so static helpers can read progress from any context. CANCEL is acted on as soon as it arrives,
 * not in queue order, by flagging the running loader and expander.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Podcast28669_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every broadcast method uses it, so none of them may run before the service
     * is created.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives this service instance between intents; LOAD and EXPAND
     * replace it, while EXPAND and SAVE read it as their source.
     */
    private static Playlist currentPlaylist = null;




    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; once set it stays set for this instance.
     */
    private volatile boolean cancelled;


    protected static final String PACKAGE_NAME =
            "com.elmezo.abdulbasitabdessamadtajwid.Podcast28669.PlaylistManager";

    protected static final String ACTION_PREFIX = PACKAGE_NAME + ".action.";

    protected static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    protected static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    protected static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    protected static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Extra keys are built from their own prefix, independent of PACKAGE_NAME.
     */
    protected static final String EXTRA_PREFIX = "com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.";

    protected static final String EXTRA_FILENAME =  EXTRA_PREFIX + "FILENAME";

    protected static final String EXTRA_FILES_RES_ID =  EXTRA_PREFIX + "FILES_RES_ID";

    protected static final String EXTRA_TITLES_RES_ID =  EXTRA_PREFIX + "TITLES_RES_ID";

    protected static final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    protected static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    protected static final String EXTRA_MAX_AGE =  EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    protected static final String EXTRA_SAVE_AFTER_EXPANDING =  EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    protected static final String EXTRA_STATUS =  EXTRA_PREFIX + "STATUS";

    protected static final String BROADCAST_PREFIX = PACKAGE_NAME + ".broadcast.";

    protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


    /**
     * Name of the shared preferences file that holds the persisted status.
     */
    static final String STATUS_SHARED_PREF_KEY = PACKAGE_NAME;


    static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * In-memory copy of the last status; setStatus also persists it under STATUS_KEY.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast28669_PlaylistManager() {
        super("Podcast28669_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age; without this extra,
     * onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast28669_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0l);
        return intent;
    }

    /**
     * Returns the playlist only when loading succeeds, is not cancelled and passes the age check;
     * otherwise it returns null and leaves the reason in status. Example: a startTime of 10,000
     * and a stored timestamp of 4,000 give an age of 6,000 ms, which is FRESH for a max age of
     * 6,000 or more and STALE for 5,000. A timestamp later than startTime gives a negative age,
     * which is rejected whenever the max age is positive.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long startTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long playlistAgeMillisecs = startTime - playlistLoader.timestamp;
                    // A max age of zero or less accepts a playlist of any age
                    if (maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it as current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, kept apart from other I/O errors, which
                // become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sends the current status name so receivers learn which failure or cancellation occurred; the
     * filename and playlist id are attached only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the package name with a trailing dot, not the longer ".action." prefix used by the
     * ACTION_ constants.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast, without touching the loader. Otherwise the playlist is wrapped in a new loader
     * kept in playlistLoader. Status stays SAVING until the write ends, which stops onDestroy from
     * cancelling that loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here so that the field and the persisted copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so getStatus already sees the new value by the time any later
     * broadcast is sent.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(STATUS_SHARED_PREF_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so code outside the service can check
     * progress; UNKNOWN is returned when nothing has been stored yet. Stored values always come
     * from name(), so valueOf maps them back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(STATUS_SHARED_PREF_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Each of these helpers reads the persisted status once and compares it, so they reflect the
     * last setStatus call even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress keeps its loader running, and only a pending or running load is
        // marked cancelled; the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without EXTRA_MAX_AGE the limit defaults to one day, so older files are rejected
                // unless a caller passes 0, as createLoadIntent does.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, TimeUnit.DAYS.toMillis(1));
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation outranks the result: the flag, a cancelled loader, or a
                    // cancelled expander left over from an earlier expansion all turn this load
                    // into CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent myIntent = new Intent();
                            myIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so that receivers
                            // calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            myIntent.putExtra(EXTRA_FILENAME, filename);
                            myIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(myIntent);
                        } else {
                            Intent myIntent = new Intent();
                            myIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded, for example STALE
                            // or NOT_FOUND as set by loadPlaylist.
                            myIntent.putExtra(EXTRA_STATUS, status.name());
                            myIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(myIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion always starts from the current playlist, so a LOAD or a
                // setCurrentPlaylist call has to come first; with none, the result is
                // ERROR_EXPANDING with no id.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;

                    // Missing resource ids default to 0, so the caller must supply all four
                    // arrays.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving after expansion needs the SAVE_AFTER_EXPANDING extra; a null filename
                    // also passes this test, and savePlaylist then ends with ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    // Only a cancel that arrived before this point is caught here; a later one is
                    // detected through the expander's own state below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expanded playlist keeps the source's id and title, and the
                                // lines below copy its other metadata before the tracks are added.
                                playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if (playlistExpander != null) {
                                    String[] fileUrls = resources.getStringArray(filesResourceId);

                                    String[] titles = resources.getStringArray(titlesResourceId);

                                    String[] descriptions = resources.getStringArray(descriptionsResourceId);

                                    String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                    playlistExpander.description = sourcePlaylist.description;
                                    playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                    playlistExpander.author = sourcePlaylist.author;
                                    playlistExpander.link = sourcePlaylist.link;

                                    // The four arrays are passed as parallel lists, in the order
                                    // files, titles, descriptions, track types.
                                    playlist = playlistExpander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before currentPlaylist
                            // switches to it.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent myIntent = new Intent();
                                myIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                myIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(myIntent);
                            }
                            // Saving happens after the expanded broadcast, so receivers hear
                            // EXPANDED before SAVED or a save error.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whichever playlist is current when this intent is handled, not when
                // it was sent.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * IntentService handles intents one at a time on its worker thread, so a queued CANCEL would
     * run only after the current job ends. Handling it here, on the main thread, lets it reach the
     * loader and expander while they work. The intent still goes to super and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels whatever loader or expander is still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
