package com.elmezo.abdulbasitabdessamadtajwid;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28670_PlaylistManager extends IntentService {
    // actions
    private static final String ACTION_LOAD_PLAYLIST =
            "com.elmezo.abdulbasitabdessamadtajwid.Podcast28670.PlaylistManager.action.LOAD",
            ACTION_EXPAND_PLAYLIST =
                    "com.elmezo.abdulbasitabdessamadtajwid.Podcast28670.PlaylistManager.action.EXPAND",
            ACTION_SAVE_PLAYLIST =
                    "com.elmezo.abdulbasitabdessamadtajwid.Podcast28670.PlaylistManager.action.SAVE",
            ACTION_CANCEL =
                    "com.elmezo.abdulbasitabdessamadtajwid.Podcast28670.PlaylistManager.action.CANCEL";
    // broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.elmezo.abdulbasitabdessamadtajwid.Podcast28670.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_EXPANDED =
                    "com.elmezo.abdulbasitabdessamadtajwid.Podcast28670.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_NOT_LOADED =
                    "com.elmezo.abdulbasitabdessamadtajwid.Podcast28670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_SAVED =
                    "com.elmezo.abdulbasitabdessamadtajwid.Podcast28670.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR =
                    "com.elmezo.abdulbasitabdessamadtajwid.Podcast28670.PlaylistManager.broadcast.ERROR";
    // extras
    private static final String EXTRA_FILENAME =
            "com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.FILENAME",
            EXTRA_FILES_RES_ID =
                    "com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID =
                    "com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID =
                    "com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID =
                    "com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_MAX_AGE_MILLISECS =
                    "com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_SAVE_AFTER_EXPANDING =
                    "com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_STATUS = "com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.STATUS",
            EXTRA_PLAYLIST_ID =
                    "com.elmezo.abdulbasitabdessamadtajwid.PlaylistManager.extra.PLAYLIST_ID";
    // preferences
    private static final String PREFERENCES =
            "com.elmezo.abdulbasitabdessamadtajwid.Podcast28670.PlaylistManager",
            PREF_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read and change these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives the service instance, which is destroyed between batches of
     * work; both the service and outside callers read and replace it.
     */
    private static Playlist lastPlaylist;

    public Podcast28670_PlaylistManager() {
        super("Podcast28670_PlaylistManager");
    }

    /**
     * Shared start of the action and broadcast strings; the extras use a shorter prefix without
     * the Podcast28670 segment, so this does not match them.
     */
    public static String getActionPrefix() {
        return  "com.elmezo.abdulbasitabdessamadtajwid.Podcast28670.PlaylistManager.";
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so any playlist
     * the loader reads counts as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast28670_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Only saveStatus writes this key, always as status.name(), so valueOf turns it back into the
     * same constant; with no stored key the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.
                getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistLoader holds the loader that savePlaylist created, so it is left
        // alone; otherwise a loader that is still running or pending is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent always sends 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked only after loadPlaylist returns, against the
                    // onStartCommand flag and both workers, so a cancelled load broadcasts an
                    // error with status CANCELLED_LOADING instead of a result.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast is sent, so a receiver can read
                                // it at once through getLastPlaylist.
                                lastPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING when the loader reported failure
                            // without throwing.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load or setLastPlaylist left; with none,
                // the else branch reports ERROR_EXPANDING with no id.
                Playlist playlistToExpand = lastPlaylist;

                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // The four array resources are read together and passed to addTracks, so
                    // callers should supply every id; the default 0 does not name a resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still yields true here; savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING after the expanded broadcast.
                    boolean save = !"".equals(filename) && intent.
                            getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else {
                        if (playlistToExpand != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                // The expander starts from the source playlist's id and title, and
                                // the lines below copy its other metadata, so only the tracks come
                                // from the resource arrays.
                                playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

                                if (playlistExpander != null) {
                                    String[] fileNames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    playlistExpander.description = playlistToExpand.description;
                                    playlistExpander.imageUrl = playlistToExpand.imageUrl;
                                    playlistExpander.author = playlistToExpand.author;
                                    playlistExpander.link = playlistToExpand.link;

                                    expandedPlaylist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation from onStartCommand during addTracks or build is noticed here,
                    // after the work, and overrides any built result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast goes out, and lastPlaylist
                            // is replaced so a later save writes the expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                lastPlaylist = expandedPlaylist;

                                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(i);
                            }

                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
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
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves lastPlaylist as it stands; savePlaylist sets the final SAVED or
                // ERROR_SAVING status and sends the broadcast.
                savePlaylist(lastPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when loading succeeds and it is fresh enough; in every other case
     * it returns null and leaves the reason in status for the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            // now is read before load runs, so age measures from when the request started and not
            // from when the read ended.
            long now = 0l, age = 0l;

            try {
                now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // loading was cancelled or failed: nothing to return
                } else {
                    age = now - playlistLoader.timestamp;

                    // Example: with maxAgeMillisecs 86,400,000 (one day) and a timestamp two hours
                    // old, age is 7,200,000, so the playlist is FRESH; a timestamp later than now
                    // gives a negative age and counts as STALE, and a max age of 0 skips the
                    // check.
                    if (maxAgeMillisecs > 0l && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, of which it is a subclass, so a missing file gets its
                // own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and falls through to
     * ERROR_SAVING, so every call ends in exactly one broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so onDestroy and onStartCommand then act on this saving loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (success) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so the flags below are set while onHandleIntent may still be
        // busy on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still queued by super, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }


    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Stored as well as held in the field so the static helpers, which have no service
        // instance, can read the current stage.
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences
                (PREFERENCES, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a caller of getStatus on another thread sees the
                // new value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which stage failed or was cancelled, since every failure
        // shares this one action.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

}
