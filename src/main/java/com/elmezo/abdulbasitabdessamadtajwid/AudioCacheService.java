/*
 * Runs an Android service that keeps an in-memory cache map of audio items for one named cache
 * file at a time, and drives downloading, loading, saving and deleting by starting helper services
 * and reacting to their local broadcasts. Maps for other file names stay reachable through a
 * static registry, so switching files saves the old map under its name and adopts or loads the
 * next one. The single-entry markers savingFileName and loadingFileName stop duplicate save or
 * load requests until the matching reply clears them. lastChangeTime and lastSaveTime decide
 * whether a save is needed. activeDownloads and pendingDownloads keep a foreground notification up
 * until every download handed out has finished, failed or been cancelled. onCreate must run before
 * any broadcast method, because it sets broadcastManager and registers the receivers.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most public accessors pass straight through to cacheMap and return a neutral value (-1, NONE,
 * "", false or CacheItem.empty()) once onDestroy has set the map to null, so bound clients can
 * call them after the service stops without a NullPointerException.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheApi
{

    /**
     * Name of the cache file that cacheMap belongs to. It starts as "" rather than null so equals
     * checks work before switchFile runs. It is also sent to the downloader as
     * EXTRA_AUDIO_CACHE_FILENAME, which lets FileDownloaderReceiver tell replies for this map from
     * replies for other files.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight. startSaving ignores a second request for the same name until the
     * saver receiver sets this back to "". A save for a different name is started even while this
     * one is pending.
     */
    private String savingFileName;
    /**
     * Name of the load in flight. loadCacheFile drops repeat requests for the same name, and the
     * loader receiver clears this on loaded, cancelled, not-found or error replies that match it.
     */
    private String loadingFileName;
    /**
     * Millisecond stamp of the latest status change or adopted load. It is compared with
     * lastSaveTime, and both start at 0, so nothing counts as dirty until statusChangeListener or
     * the loader receiver sets this.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for savingFileName. For example, a change at 1000
     * followed by a save reply at 1500 gives 1000 > 1500, which is false, so the map is clean
     * until the next change at 2000.
     */
    private long lastSaveTime;
    /**
     * Count of downloads handed to the downloader. startForegroundNotification raises it by one.
     * Each finished, cancelled or failed pending reply lowers it, and when it drops to 0 or below
     * it is clamped to 0, the map is saved if dirty and the foreground notification is removed.
     */
    private int activeDownloads;
    
    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Filename whose load waits for the running save to end. Every saver reply for savingFileName
     * passes it to loadCacheFile and then clears it. loadCacheFile and the loaded handler clear it
     * when that same name starts loading or has loaded.
     */
    private String pendingSaveFileName = "";

    /**
     * Used only to post progress updates under the same id that startForeground uses, so the
     * updates replace the foreground notification instead of adding another.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and shared, so text or progress set on it stays until overwritten. downloadFile
     * resets the text to "" but leaves any earlier progress bar values in place.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver is created and registered once in onCreate, guarded by its null check, and
     * unregistered and set to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Keys handed to the downloader that have not finished yet. It is created lazily and set back
     * to null whenever a removal leaves it empty, so isPending must treat null as "nothing
     * pending".
     */
    private Set<String> pendingDownloads;

    /**
     * Optional extra listener. statusChangeListener forwards every change to it after
     * broadcasting, when it is set.
     */
    private AudioCacheApi.StatusListener statusListener;

    @Override
    public final int getProgress(String key) {
        if (cacheMap != null) {
            return cacheMap.getProgress(key);
        }
        return -1;
    }
    
    /**
     * This and the next two setters silently drop the update after onDestroy has cleared cacheMap,
     * instead of queuing it.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setProgressWithState(String key, int progress, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setProgressWithState(key, progress, state);
        }
    }
    
    public final void setState(String key, CacheItem.CacheState state) {
    // Set state for a key
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }
    /**
     * Name of the private SharedPreferences file that holds the not-found flags written by
     * markNotFound and read by preloadFile.
     */
    static final String
            PREFS_KEY
            = "AudioCacheService";
    /**
     * The ACTION_* values below are dispatched in onStartCommand. SAVE_CACHE and LOAD_CACHE take
     * an optional EXTRA_FILENAME and fall back to currentFileName when it is missing or empty.
     */
    private static final String
            ACTION_SAVE_CACHE
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.SAVE_CACHE";
    private static final String 
            ACTION_LOAD_CACHE
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.LOAD_CACHE";
    /**
     * onStartCommand does nothing further for ACTION_START. Starting the service with it only
     * makes sure onCreate has run and the receivers are registered.
     */
    static final String
            ACTION_START
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.START";
    private static final String
            EXTRA_FILENAME
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.FILENAME";
    /**
     * When true, a SAVE_CACHE request is ignored unless hasChangesSinceSave reports changes.
     * sendSaveRequest always sets it.
     */
    private static final String
            EXTRA_ONLY_IF_CHANGED
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.ONLY_IF_CHANGED";
    /**
     * onStartCommand recognises this action but takes no step for it.
     */
    private static final String
            ACTION_SET_ITEM
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.SET_ITEM";
    /**
     * Set by preloadFile on loader requests. Loader replies that carry it go to mergeAndDelete or
     * markNotFound instead of the current-file path, and their ERROR replies are ignored.
     */
    private static final String
            EXTRA_MERGE_AND_DELETE
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.MERGE_AND_DELETE";
    /**
     * onStartCommand maps this to downloadFile, using the FROM_URI, OVERWRITE, AUTOPLAY and
     * AUTOPLAY_INTENT extras. Missing booleans default to false.
     */
    public static final String 
            ACTION_DOWNLOAD
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.DOWNLOAD";
    /**
     * onStartCommand maps this to deleteCachedFile with the key taken from EXTRA_FROM_URI.
     */
    public static final String
            ACTION_DELETE
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCache.action.DELETE";
    /**
     * Holds an item's cache key. The same string is the download source given to FileDownloader
     * and the key placed in outgoing broadcasts and the error extras.
     */
    public static final String
            EXTRA_FROM_URI
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI";
    /**
     * Local destination path, taken from cacheMap.getLocalPath. The progress handler also uses its
     * last path segment as the notification text.
     */
    public static final String
            EXTRA_TO_PATH
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.TO_PATH";
    /**
     * Filled with System.currentTimeMillis() when a download or cancel request is built.
     */
    public static final String
            EXTRA_TIMESTAMP
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.TIMESTAMP";
    public static final String
            EXTRA_OVERWRITE
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.OVERWRITE";
    /**
     * Tags downloader and cancel requests with currentFileName. FileDownloaderReceiver compares
     * the echoed value with the current name to decide whether a reply belongs to this map or
     * should go to the updater.
     */
    public static final String 
            EXTRA_AUDIO_CACHE_FILENAME
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.AUDIO_CACHE_FILENAME";
    public static final String
            EXTRA_ACCEPT_HEADER
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.ACCEPT_HEADER";
    public static final String
            EXTRA_AUTOPLAY
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.AUTOPLAY";
    /**
     * Carries a PendingIntent that the downloaded and updater-saved handlers send when
     * EXTRA_AUTOPLAY is true. CanceledException from send is caught and ignored.
     */
    public static final String
            EXTRA_AUTOPLAY_INTENT
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.AUTOPLAY_INTENT";
    /**
     * Outgoing broadcasts go through LocalBroadcastManager with the DEFAULT category. SAVED and
     * LOADED carry EXTRA_FILENAME, and CANCELLED carries the name under both EXTRA_FILENAME and
     * EXTRA_FROM_URI.
     */
    public static final String
            BROADCAST_SAVED
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.SAVED";
    public static final String
            BROADCAST_LOADED
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.LOADED";
    public static final String
            BROADCAST_ERROR
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.ERROR";
    public static final String
            BROADCAST_CANCELLED
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.CANCELLED";
    /**
     * Preference key prefix for the not-found flags. For filename "surah1" the boolean is stored
     * under "notfound_surah1".
     */
    private static final String
            PREFS_NOTFOUND_PREFIX
            = "notfound_";
    /**
     * Download-related broadcasts carry the key in EXTRA_FROM_URI and the local path in
     * EXTRA_TO_PATH.
     */
    static final String
            BROADCAST_DOWNLOADING
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.DOWNLOADING";
    static final String
            BROADCAST_DOWNLOADED
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.DOWNLOADED";
    static final String
            BROADCAST_ALREADY_IN_CACHE
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String
            BROADCAST_DELETED
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.DELETED";
    /**
     * Carries the CacheState enum name as a String in EXTRA_STATUS and the item key in EXTRA_FILE.
     */
    public static final String
            BROADCAST_STATUS_CHANGE
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCache.broadcast.STATUS_CHANGE";
    public static final String
            EXTRA_STATUS
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.STATUS";
    public static final String 
            EXTRA_FILE
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.FILE";
    public static final String
            EXTRA_ERROR_MESSAGE
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.ERROR_MESSAGE";
    /**
     * Receives a list of MIME types; downloadFile puts only "text/html" in it.
     */
    private static final String
            EXTRA_UNACCEPTABLE_MIME_TYPES
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Sent to AudioCacheUpdater for a downloaded key whose reply was tagged with a cache file
     * other than the current one.
     */
    static final String
            ACTION_SET_DOWNLOADED
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * EXTRA_KEY and EXTRA_PATH name the key and path on updater requests. The updater receiver
     * reads them back from the updater's replies.
     */
    public static final String
            EXTRA_KEY
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.KEY";
    public static final String
            EXTRA_PATH
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.PATH";
    /**
     * Read with a default of 0 and cast to int before being passed to the notification progress
     * bar.
     */
    public static final String
            EXTRA_PROGRESS_BYTES
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.PROGRESS_BYTES";
    public static final String
            EXTRA_TOTAL_BYTES
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.TOTAL_BYTES";

    /**
     * The DOWNLOADER_*, SAVER_*, LOADER_* and UPDATER_* actions are internal. onCreate registers
     * one receiver per group, and each receiver only reacts to its own group's actions.
     */
    private static final String
            DOWNLOADER_ACTION_CANCEL
            = "com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.action.CANCEL";
    private static final String
            DOWNLOADER_BROADCAST_DOWNLOADED
            = "com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.broadcast.DOWNLOADED";
    private static final String
            DOWNLOADER_BROADCAST_DOWNLOADING
            = "com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.broadcast.DOWNLOADING";
    private static final String
            DOWNLOADER_BROADCAST_PROGRESS
            = "com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.broadcast.PROGRESS";
    private static final String
            DOWNLOADER_BROADCAST_CANCELLED
            = "com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.broadcast.CANCELLED";
    private static final String
            DOWNLOADER_BROADCAST_ERROR
            = "com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.broadcast.ERROR";
    private static final String
            SAVER_BROADCAST_SAVED
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCacheSaver.broadcast.SAVED";
    private static final String
            SAVER_BROADCAST_CANCELLED
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCacheSaver.broadcast.CANCELLED";
    private static final String
            SAVER_BROADCAST_ERROR
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCacheSaver.broadcast.ERROR";
    private static final String
            LOADER_BROADCAST_LOADED
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCacheLoader.broadcast.LOADED";
    private static final String
            LOADER_BROADCAST_FILE_NOT_FOUND
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String
            LOADER_BROADCAST_CANCELLED
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCacheLoader.broadcast.CANCELLED";
    private static final String
            LOADER_BROADCAST_ERROR
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCacheLoader.broadcast.ERROR";
    private static final String
            UPDATER_BROADCAST_SAVED
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCacheUpdater.broadcast.SAVED";
    private static final String
            UPDATER_BROADCAST_CANCELLED
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String
            UPDATER_BROADCAST_ERROR
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Capacity passed to every AudioCacheMap this service creates, whether in the field
     * initializer, onCreate or setCurrentFile.
     */
    private static final int
            DEFAULT_CAPACITY
            = 1024;
    
    /**
     * Static, so it outlives any one service instance within the process. It maps a cache filename
     * to its map, is created lazily as a ConcurrentHashMap, and null means nothing has been
     * registered yet.
     */
    private static Map<String, AudioCacheMap>
            cacheRegistry
            = null;

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * With a live instance, the call saves directly and only when dirty. Without one, it starts
     * the service with SAVE_CACHE and ONLY_IF_CHANGED but no filename, so onStartCommand falls
     * back to currentFileName. The application context is used because the service outlives the
     * caller's context.
     */
    static void sendSaveRequest(Context context, AudioCacheService cache) {
        if (cache != null) {
            cache.saveCurrentIfChanged();
        } else {
            Intent intent = new Intent(AudioCacheService.ACTION_SAVE_CACHE,
                    null,
                    context.getApplicationContext(),
                    AudioCacheService.class);
            intent.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * A null or empty filename is ignored, which keeps null keys out of the ConcurrentHashMap,
     * since that map rejects them. A null map removes the entry, and any other map replaces
     * whatever was stored under that name.
     */
    public static void registerCache(
            String filename, AudioCacheMap cacheMap)
    {
        if (filename == null
                || filename.length() <= 0)
        {
            return;
        }
        if (AudioCacheService.cacheRegistry == null) {
            AudioCacheService.cacheRegistry
                    = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (AudioCacheService.cacheRegistry == null) {
            return;
        }
        if (cacheMap == null) {
            AudioCacheService.cacheRegistry.remove(filename);
        } else {
            AudioCacheService.cacheRegistry.put(filename, cacheMap);
        }
    }
    

    /**
     * Writes true under PREFS_NOTFOUND_PREFIX + filename. apply() commits asynchronously, so a
     * read right after may still see the old value in another process, though not in this one.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences
                    = context.getSharedPreferences(
                                AudioCacheService.PREFS_KEY, Context.MODE_PRIVATE
                      );
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(
                            AudioCacheService.PREFS_NOTFOUND_PREFIX + filename,
                            true
                    );
                    editor.apply();
                }
            }
        }
    }

    /**
     * Must stay declared above cacheMap. Field initializers run in text order, so the cacheMap
     * initializer below reads this field, and moving this below it would hand the first map a null
     * listener.
     */
    private AudioCacheMap.DeleteListener
            deleteListener =
            new AudioCacheMap.DeleteListener() {

        @Override
        public final void onDelete(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(
                        key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    
    /**
     * The first map is created at construction time without a status listener. onCreate attaches
     * statusChangeListener, and onDestroy detaches both listeners and sets this to null.
     */
    private AudioCacheMap cacheMap
            = new AudioCacheMap(
                    AudioCacheService.getDefaultCapacity(), this.deleteListener
    );
    
    /**
     * Each change stamps lastChangeTime, which makes hasChangesSinceSave true. It then broadcasts
     * STATUS_CHANGE and forwards the change to statusListener if one is set. It is declared after
     * cacheMap, so the initial map cannot receive it until onCreate assigns it.
     */
    private AudioCacheApi.StatusListener statusChangeListener =
            new AudioCacheApi.StatusListener() {

        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, status);
            
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };
            
    /**
     * filename must not be null, because length() is called on it at once. found holds the stored
     * not-found flag, so a flagged name or the current name is skipped. Otherwise the loader is
     * asked for the file with MERGE_AND_DELETE, and its reply is routed to mergeAndDelete or
     * markNotFound rather than replacing the current map.
     */
    public final void preloadFile(String filename) {
        boolean found = false;
        if (filename.length() > 0) {
            if (filename.length() > 0) {
                SharedPreferences preferences
                        = getSharedPreferences(
                            AudioCacheService.PREFS_KEY, Context.MODE_PRIVATE
                );
                if (preferences != null) {
                    found = preferences.getBoolean(
                            AudioCacheService.PREFS_NOTFOUND_PREFIX + filename, false
                    );
                }
            }
            if (!found && !filename.equals(this.currentFileName)) {
                Intent intent = new Intent(
                        AudioCacheService.this,
                        AudioCacheLoader.class
                );
                intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }
    
    /**
     * A null key throws and an empty key is ignored. Without a map it switches without merging,
     * and switching to the current name does nothing. With no current name the switch inherits, so
     * items gathered before any file was chosen carry over. Otherwise the old map is registered
     * under the old name and saved before the switch, so it can be found again by that name.
     */
    public final void switchFile(String key) {
        if (key.length() > 0) {
            if (this.cacheMap == null) {
                this.setCurrentFile(key, false);
                return;
            }
            if (key.equals(this.currentFileName)) {
                return;
            }
            if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                this.setCurrentFile(key, true);
                return;
            }
            AudioCacheService.registerCache(this.currentFileName, this.cacheMap);
            this.saveFile(this.currentFileName);
            this.setCurrentFile(key, false);
        }
    }
    
    /**
     * On a registry hit the stored map is adopted with this service's listeners, and when
     * inheritMap is set and it is a different object, it first absorbs the current map. On a miss
     * a fresh map is registered and its file is loaded. The loaded reply is only accepted when its
     * name equals currentFileName, which is set last here.
     */
    private void setCurrentFile(String filename, boolean inheritMap) {
        AudioCacheMap map = AudioCacheService.getCacheMapFor(filename);
        if (map == null) {
            this.cacheMap = new AudioCacheMap(
                    AudioCacheService.getDefaultCapacity(),
                    this.deleteListener
            );
            this.cacheMap.statusListener = this.statusChangeListener;
            AudioCacheService.registerCache(filename, this.cacheMap);
            this.loadCacheFile(filename);
        } else {
            map.deleteListener = this.deleteListener;
            map.statusListener = this.statusChangeListener;
            // When the loaded reply calls this again with inheritMap true, the registry already
            // holds the fresh map created on the miss path. The map then equals cacheMap, so no
            // merge happens.
            if (inheritMap && this.cacheMap != null && map != this.cacheMap) {
                map.mergeFrom(this.cacheMap);
            }
            this.cacheMap = map;
        }
        this.currentFileName = filename;
    }
    
    /**
     * It returns false for an empty name, the current name or a name with no registered map.
     * Otherwise the registered map for filename absorbs the current map, becomes cacheMap and is
     * registered under currentFileName. The file on disk is then deleted in the background, the
     * name is flagged not-found and its registry entry is dropped, so it is not preloaded again.
     */
    boolean mergeAndDelete(String filename) {
        if (filename == null || filename.length() <= 0) {
            return false;
        }
        if (filename.equals(this.currentFileName)) {
            return false;
        }
        AudioCacheMap map = AudioCacheService.getCacheMapFor(filename);
        if (map == null) {
            return false;
        }
        if (map != null) {
            map.deleteListener = this.deleteListener;
            map.statusListener = this.statusChangeListener;
            if (map != this.cacheMap) {
                if (this.cacheMap != null) {
                    map.mergeFrom(this.cacheMap);
                }
            }
            this.cacheMap = map;
            AudioCacheService.registerCache(this.currentFileName, this.cacheMap);
        }
        // getFileStreamPath resolves the name inside the app's private files directory. The delete
        // result is not used.
        File file = this.getFileStreamPath(filename);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {

                @Override
                public void onResult(boolean success) {
                }

            }
            ).execute(path);
        }
        AudioCacheService.markNotFound(this, filename);
        if (filename != null && filename.length() > 0 && AudioCacheService.cacheRegistry != null) {
            AudioCacheService.cacheRegistry.remove(filename);
        }
        return true;
    }

    /**
     * A request for the name already loading is dropped. loadingFileName is set before the loader
     * starts and stays set until a matching loader reply clears it.
     */
    final void loadCacheFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(this.loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                this.loadingFileName = filename;
                startService(intent);
                // Starting this load satisfies a queued load for the same name, so the marker is
                // cleared to stop the saver receiver from starting it a second time.
                if (this.pendingSaveFileName != null && filename.equals(this.pendingSaveFileName))
                {
                    this.pendingSaveFileName = "";
                }
            }
        }
    }

    /**
     * Always saves the current map under the given name. switchFile calls it before swapping maps,
     * so the old map is written under the old name.
     */
    private void saveFile(String filename) {
        this.startSaving(filename, this.cacheMap);
    }
    
    /**
     * The map is registered under filename first, so getCacheMapFor(filename) returns it while the
     * save runs. startForegroundService is used because a plain startService call from the
     * background can be refused on Android O and later.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(this.savingFileName)) {
                    Intent intent = new Intent(
                            AudioCacheService.this, AudioCacheSaver.class
                    );
                    AudioCacheService.registerCache(filename, map);
                    intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    this.savingFileName = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }
    
    /**
     * Strict comparison, so a change stamped in the same millisecond as the last save does not
     * count as dirty.
     */
    private boolean hasChangesSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }
    
    /**
     * Called when the last active download ends, from onDestroy and from sendSaveRequest. It is a
     * no-op when clean, and startSaving also ignores an empty currentFileName.
     */
    private void saveCurrentIfChanged() {
        if (!this.hasChangesSinceSave()) {
            return;
        }
        this.startSaving(this.currentFileName, this.cacheMap);
    }
    
    /**
     * Returns null for an empty name or when the registry has never been created, so callers need
     * no separate registry check.
     */
    public static AudioCacheMap getCacheMapFor(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        if (AudioCacheService.cacheRegistry != null) {
            return AudioCacheService.cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * This and the following download helpers send the key under EXTRA_FROM_URI and the path under
     * EXTRA_TO_PATH, and only their action differs. Every outgoing intent adds the DEFAULT
     * category.
     */
    private void broadcastDownloading(String assetKey, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, assetKey);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String assetKey, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, assetKey);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String assetKey, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, assetKey);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String assetKey, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, assetKey);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    

    /**
     * status.name() is sent as a String, so a receiver must use CacheState.valueOf to get the enum
     * back. A null status would throw here.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, key);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes under both EXTRA_FILE and EXTRA_FROM_URI, the same shape as the message-bearing
     * error that FileDownloaderReceiver sends.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, key);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure with an empty EXTRA_FILE and no message. It is used for save and load
     * failures and for download errors that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The filename is sent under both EXTRA_FILENAME and EXTRA_FROM_URI, so listeners that key on
     * either extra receive it.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Each call counts one more active download. The same notification id is reused, so repeated
     * calls update one notification instead of stacking new ones.
     */
    private void startForegroundNotification(
            NotificationCompat.Builder builder)
    {
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, builder.build());
    }
    
    /**
     * Created on first use against NOTIFICATION_CHANNEL_ID, which onCreate registers on Android O
     * and later. It is ongoing, has no timestamp and alerts only once, so progress updates do not
     * sound again.
     */
    private NotificationCompat.Builder
            getNotificationBuilder()
    {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(
                    this.getApplicationContext(), NOTIFICATION_CHANNEL_ID
            ).setContentTitle(this.getString(R.string.status_downloading))
                .setCategory("service")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return this.notificationBuilder;
    }
    
    private static final String
            NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Uses no overwrite and no autoplay PendingIntent. See downloadFile for how the result is
     * decided.
     */
    public final boolean download(String key, boolean autoplay) {
        return downloadFile(key, false, autoplay, null);
    }

    /**
     * A key that is already pending returns true at once, without touching the notification or the
     * count. Only a download that is handed to the downloader counts as active; calls that return
     * early for an invalid key, a file already on disk or no network leave the count alone.
     */
    public final boolean downloadFile(String sourceKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // isPending handles a null key itself, so this check safely comes before the null and
        // empty checks below.
        if (this.isPending(sourceKey)) {
            return true;
        }
        if (this.cacheMap == null || sourceKey == null || sourceKey.length() <= 0) {
            return false;
        }
        // Without overwrite, an existing file is reported as READY with ALREADY_IN_CACHE. If the
        // map records a file that is gone from disk, the code falls through and downloads it
        // again.
        if (!overwrite) {
            if (this.cacheMap.hasLocalFile(sourceKey)) {
                String path = this.cacheMap.getLocalPath(sourceKey);
                File file = new File(path);
                if (file.exists()) {
                    this.cacheMap.setState(sourceKey, CacheItem.CacheState.READY);
                    this.broadcastAlreadyInCache(sourceKey, path);
                    return true;
                }
            }
        }
        // Without network the call returns false and leaves the item's state as it was.
        if (NetworkUtils.isAvailable()) {
            // QUEUED lets cancelDownload accept a cancel before the downloader reports
            // DOWNLOADING.
            this.cacheMap.setState(sourceKey, CacheItem.CacheState.QUEUED);
            // Creates the cache directory if needed. The boolean result is ignored, because mkdirs
            // also returns false when the directory already exists.
            new File(this.cacheMap.getDirectory()).mkdirs();
            String tempPath = cacheMap.getTempPath(sourceKey);
            cacheMap.setTempPath(sourceKey, tempPath);
            Intent serviceIntent = new Intent(
                    this,
                    FileDownloader.class
            );
            serviceIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, sourceKey);
            serviceIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, this.cacheMap.getLocalPath(sourceKey));
            serviceIntent.putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, "audio/*");
            serviceIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
            // Tags the request with the current file, so a reply that arrives after switchFile is
            // forwarded to the updater instead of being applied to the wrong map.
            serviceIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, this.currentFileName);
            final long now = System.currentTimeMillis();
            serviceIntent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, now);
            if (autoplayIntent != null) {
                serviceIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            serviceIntent.putExtra(AudioCacheService.EXTRA_OVERWRITE, overwrite);
            ArrayList<String> prohibited = new ArrayList<String>();
            prohibited.add("text/html");
            serviceIntent.putStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES, prohibited);

            // The foreground notification and the count go up before the downloader starts. Every
            // reply that ends a pending download then has a matching decrement.
            NotificationCompat.Builder builder
                    = this.getNotificationBuilder().setContentText("");
            this.startForegroundNotification(builder);
            this.startService(serviceIntent);
            // The key is recorded after the request is sent, so a second call for the same key
            // returns true at the first check. The DOWNLOADING handler adds it again, and the
            // ArraySet ignores the duplicate.
            this.addPendingDownload(sourceKey);
            return true;

        }
        return false;
    }
    
    @Override
    public final CacheItem.CacheState getState(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getState(key);
        }
        return CacheItem.CacheState.NONE;
    }
    
    /**
     * Returns "" when there is no map. downloadFile passes the map's own directory to mkdirs, not
     * this value.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }
    

    public final void setReady(String key, boolean ready) {
        if (cacheMap != null) {
            cacheMap.setReady(key, ready);
        }
    }
    
    /**
     * ArraySet keeps one entry per key. The set is created lazily because the receivers set it to
     * null whenever it becomes empty.
     */
    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(key);
    }
    
    /**
     * False for a null key or when nothing is pending. This guards every decrement of
     * activeDownloads in the updater receiver.
     */
    final boolean isPending(String key) {
        return (
                this.pendingDownloads != null &&
                        key != null &&
                        this.pendingDownloads.contains(key)
        );
    }

    /**
     * Acts only while the item is DOWNLOADING or QUEUED, and only sends a CANCEL request to
     * FileDownloader. State, pendingDownloads and the count change later, when the CANCELLED reply
     * reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String sourceKey) {
        if (this.cacheMap != null) {
            if (sourceKey != null && sourceKey.length() > 0) {
                CacheItem.CacheState state = this.cacheMap.getState(sourceKey);
                if (
                        state == CacheItem.CacheState.DOWNLOADING || 
                                state == CacheItem.CacheState.QUEUED
                ) {
                    Intent intent = new Intent(AudioCacheService.DOWNLOADER_ACTION_CANCEL, null, this.getApplicationContext(), FileDownloader.class);
                    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, sourceKey);
                    intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
                    intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, this.currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * True means the map recorded a local file for the key. The deletion result arrives later as a
     * DELETED or ERROR broadcast. A file already missing from disk is reset to not-ready and NONE
     * right away, with no broadcast.
     */
    public final boolean deleteCachedFile(String key) {
        if (this.cacheMap == null || key == null || key.length() <= 0) {
            return false;
        }
        if (this.cacheMap.hasLocalFile(key)) {
            String path = this.cacheMap.getLocalPath(key);
            if (path != null && path.length() > 0) {
                File check = new File(path);
                if (check.exists()) {
                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public final void onResult(boolean deleted) {
                            // onDestroy may have dropped the map while the file was being deleted.
                            if (AudioCacheService.this.cacheMap == null) {
                                return;
                            }
                            if (deleted) {
                                AudioCacheService.this.cacheMap.setReady(key, false);
                                AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.NONE);
                                AudioCacheService.this.broadcastDeleted(key, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }
                    ).execute(path);
                } else {
                    this.cacheMap.setReady(key, false);
                    this.cacheMap.setState(key, CacheItem.CacheState.NONE);
                }
            }
            return true;

        }
        return false;
    }
    
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isInCache(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isInCache(key);
        }
        return false;
    }

    public final boolean hasLocalFile(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.hasLocalFile(key);
        }
        return false;
    }

    public final String getLocalPath(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getLocalPath(key);
        }
        return "";
    }

    public final String getDisplayName(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getDisplayName(key);
        }
        return "";
    }
    
    /**
     * A new AudioBinder is handed out on each bind, wrapping this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<>(this);
    }
    
    /**
     * NetworkUtils is given the context first because downloadFile queries it. The notification
     * channel is needed on Android O and later before startForeground can show anything. It uses
     * low importance, is hidden on the lock screen, and has no badge, lights or vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.setApplicationContext(this);

        this.broadcastManager
                = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the EMPTY sentinel with a fresh one, so later calls never
        // change the shared EMPTY instance.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(
                    AudioCacheService.getDefaultCapacity(),
                    this.deleteListener
            );
        }
        this.cacheMap.statusListener = this.statusChangeListener;

        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADED
            );
            intentFilter.addAction(AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADING);
            intentFilter.addAction(AudioCacheService.DOWNLOADER_BROADCAST_PROGRESS);
            intentFilter.addAction(AudioCacheService.DOWNLOADER_BROADCAST_CANCELLED);
            intentFilter.addAction(AudioCacheService.DOWNLOADER_BROADCAST_ERROR);
            // The outgoing helper intents here add the DEFAULT category, and an intent matches
            // only when the filter lists all of its categories. Each filter therefore adds DEFAULT
            // as well.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.downloaderReceiver, intentFilter
                );
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    AudioCacheService.SAVER_BROADCAST_SAVED
            );
            intentFilter.addAction(AudioCacheService.SAVER_BROADCAST_CANCELLED);
            intentFilter.addAction(AudioCacheService.SAVER_BROADCAST_ERROR);
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.saverReceiver, intentFilter
                );
                // Resetting the in-flight marker at registration means no save from an earlier
                // instance blocks a new request for the same name.
                this.savingFileName = "";
            }
        }
        
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    AudioCacheService.LOADER_BROADCAST_LOADED
            );
            intentFilter.addAction(AudioCacheService.LOADER_BROADCAST_FILE_NOT_FOUND);
            intentFilter.addAction(AudioCacheService.LOADER_BROADCAST_CANCELLED);
            intentFilter.addAction(AudioCacheService.LOADER_BROADCAST_ERROR);
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.loaderReceiver, intentFilter
                );
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    AudioCacheService.UPDATER_BROADCAST_SAVED
            );
            intentFilter.addAction(AudioCacheService.UPDATER_BROADCAST_CANCELLED);
            intentFilter.addAction(AudioCacheService.UPDATER_BROADCAST_ERROR);
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.updaterReceiver, intentFilter
                );
            }
        }
        
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    
    /**
     * Receivers are unregistered first so no late reply touches the map. The dirty save runs while
     * cacheMap is still set, because it needs the map. The listeners are detached because the map
     * may stay in the static registry and must not call back into a destroyed service.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveCurrentIfChanged();
        if (this.cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    /**
     * intent and its action are read without null checks, so every start must carry an action.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * starts arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {
        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // When no name is given, the current file is saved. If both are empty, startSaving
            // ignores the request.
            if ((filename == null || filename.length() == 0) &&
                    this.currentFileName != null &&
                    this.currentFileName.length() > 0)
            {
                filename = this.currentFileName;
            }
            boolean onlyIfChanged
                    = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED and a clean map, the request ends here with no save and no
            // broadcast.
            if (onlyIfChanged && !this.hasChangesSinceSave()) {
            } else {
                this.saveFile(filename);
            }
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String filename
                    = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    this.currentFileName != null &&
                    this.currentFileName.length() > 0)
            {
                filename = this.currentFileName;
            }
            // loadCacheFile ignores null or empty names and a name already being loaded.
            this.loadCacheFile(filename);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {

        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            this.downloadFile(
                    intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT)
            );
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            this.deleteCachedFile(
                    intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)
            );
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    
    /**
     * Handles replies from the loader group. Only a LOADED reply for currentFileName, or a
     * successful merge, changes which map is current. All other replies only clear loadingFileName
     * or send a broadcast when their name matches it.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            if (AudioCacheService.LOADER_BROADCAST_LOADED.equals(action)) {
                String filename
                        = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                
                if (filename == null) {
                } else if (filename.length() <= 0) {
                } else {
                    
                    boolean mergeAndDelete
                            = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                    // A preload reply goes through mergeAndDelete. LOADED is broadcast and the map
                    // marked dirty only when the merge happened, so the merged items get saved
                    // under the current name.
                    if (mergeAndDelete) {
                        if (AudioCacheService.this.mergeAndDelete(filename)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (!filename.equals(AudioCacheService.this.currentFileName)) {
                    } else {
                        // The loaded map was registered when this load was requested, so this
                        // takes the registry-hit path and adopts it, with the listeners attached.
                        AudioCacheService.this.setCurrentFile(filename, true);
                        
                        if (
                                AudioCacheService.this.pendingSaveFileName != null &&
                                        filename.equals(AudioCacheService.this.pendingSaveFileName))
                        {
                            AudioCacheService.this.pendingSaveFileName = "";
                        }
                        // Marking the map dirty right after loading means the next
                        // saveCurrentIfChanged writes it back, even when nothing else has changed.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if (AudioCacheService.LOADER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename == null) {
                } else if (!filename.equals(AudioCacheService.this.loadingFileName)) {

                } else {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if (AudioCacheService.LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                // A missing preload file is only flagged, so preloadFile skips it from then on. A
                // missing load for loadingFileName is reported as a generic error.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if (AudioCacheService.LOADER_BROADCAST_ERROR.equals(action)) {
                String filename
                        = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                // Errors from preload requests are ignored entirely. Only a failure of the tracked
                // load is broadcast.
                if (!mergeAndDelete) {
                    if (filename == null) {
                    } else if (!filename.equals(AudioCacheService.this.loadingFileName)) {
                    } else {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
        
    }

    /**
     * Handles saver replies, and only for the name in savingFileName. Replies for other names are
     * dropped. On all three outcomes the marker is cleared before any queued load starts, because
     * loadCacheFile itself is guarded only by loadingFileName.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            if (AudioCacheService.SAVER_BROADCAST_SAVED.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename == null) {
                } else if (!filename.equals(AudioCacheService.this.savingFileName)) {
                } else {
                    // Stamping lastSaveTime at reply time makes the map clean until the next
                    // status change or load.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    AudioCacheService.this.savingFileName = "";
                    if (
                            AudioCacheService.this.pendingSaveFileName != null &&
                                    AudioCacheService.this.pendingSaveFileName.length() > 0)
                    {
                        AudioCacheService.this.loadCacheFile(
                                AudioCacheService.this.pendingSaveFileName
                        );
                        AudioCacheService.this.pendingSaveFileName = "";
                    }
                }
            } else if (AudioCacheService.SAVER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename == null) {
                
                } else if (!filename.equals(AudioCacheService.this.savingFileName)) {
                
                } else {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFileName = "";
                    if (
                            AudioCacheService.this.pendingSaveFileName != null &&
                                    AudioCacheService.this.pendingSaveFileName.length() > 0)
                    {
                        AudioCacheService.this.loadCacheFile(
                                AudioCacheService.this.pendingSaveFileName
                        );
                        AudioCacheService.this.pendingSaveFileName = "";
                    }
                }
            } else if (AudioCacheService.SAVER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename == null) {
                
                } else if (!filename.equals(AudioCacheService.this.savingFileName)) {
                
                } else {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (
                            AudioCacheService.this.pendingSaveFileName != null &&
                                    AudioCacheService.this.pendingSaveFileName.length() > 0)
                    {
                        AudioCacheService.this.loadCacheFile(
                                AudioCacheService.this.pendingSaveFileName
                        );
                        AudioCacheService.this.pendingSaveFileName = "";
                    }
                }
            }
        }
        
    }
    
    /**
     * Handles downloader replies. A reply applies to this map when it was tagged with
     * currentFileName or its key is already in the map. The DOWNLOADED branch also forwards
     * replies tagged with another file to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            String cacheFileName
                    = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrentFile
                    = cacheFileName != null && 
                        cacheFileName.equals(AudioCacheService.this.currentFileName);
            // DOWNLOADING adds the key to the pending set even when the request did not come from
            // this instance. The later DOWNLOADED, CANCELLED or ERROR reply then decrements the
            // count for it.
            if (AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String key
                        = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (key == null) {
                
                } else if (key.length() <= 0) {
                
                } else if (!isCurrentFile && !AudioCacheService.this.cacheMap.isInCache(key)) {
                
                } else {
                    String path
                            = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(key);
                    AudioCacheService.this.broadcastDownloading(key, path);
                }
            }
            
            if (AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String key
                        = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (key == null) {
                    
                } else if (key.length() <= 0) {
                
                } else {
                    if (isCurrentFile || AudioCacheService.this.cacheMap.isInCache(key)) {

                        String path
                                = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // The item is marked ready before its state becomes DOWNLOADED, so a
                        // status listener that reacts to the state change sees the ready flag
                        // already set.
                        AudioCacheService.this.cacheMap.setReady(key, true);
                        AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {

                                }
                            }
                        }
                        // Replies tagged with the current file always count as pending. Other
                        // replies count only when the key is still in pendingDownloads. For
                        // example, two current-file downloads give a count of 2, the first reply
                        // takes it to 1, and the second takes it to 0, which saves and removes the
                        // notification.
                        boolean wasPending = false;
                        if (isCurrentFile) {
                            wasPending = true;
                        } else {
                            if (AudioCacheService.this.isPending(key)) {
                                wasPending = true;
                            }
                        }
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        if (wasPending) {
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrentIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are recorded by the updater service
                    if (!isCurrentFile) {
                        // A reply for another file whose key is also in this map both updates this
                        // map above and is forwarded here. The original extras are copied over,
                        // and the cache name, key and path are added under the updater's extra
                        // names.
                        final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        if (
                                cacheFileName != null && cacheFileName.length() > 0 &&
                                        key != null && key.length() > 0 &&
                                        path != null && path.length() > 0
                        ) {
                            Intent update = new Intent(AudioCacheService.ACTION_SET_DOWNLOADED, 
                                    null, 
                                    AudioCacheService.this.getApplicationContext(), 
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                update.putExtras(intent.getExtras());
                            }
                            update.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
                            update.putExtra(AudioCacheService.EXTRA_KEY, key);
                            update.putExtra(AudioCacheService.EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                    
                }
            } else if (AudioCacheService.DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String key
                        = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (key == null) {
                
                } else if (key.length() <= 0) {
                
                } else if (!isCurrentFile && !AudioCacheService.this.cacheMap.isInCache(key)) {
                
                } else {
                    // Missing byte counts default to 0. Both values are cast to int before being
                    // passed to setProgress.
                    long progressBytes
                            = intent.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes
                            = intent.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0);
                    String filename = "";
                    // The notification shows the last path segment, split on '/' and then on '\\'.
                    // "/data/a/b.mp3" gives "b.mp3", a path with no separator is used whole, and a
                    // null path leaves "".
                    String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    if (path != null) {
                        int p = path.lastIndexOf('/');
                        if (p < 0) {
                            p = path.lastIndexOf('\\');
                        }
                        if (p < 0) {
                            filename = path;
                        } else {
                            p += 1;
                            filename = path.substring(p);
                        }
                    }
                    final NotificationCompat.Builder builder
                            = AudioCacheService.this.getNotificationBuilder().setContentText(filename).setProgress((int)totalBytes, (int)progressBytes, false);
                    Notification notification = builder.build();
                    // Uses the same id as startForeground, so each update replaces the foreground
                    // notification instead of posting a new one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if (AudioCacheService.DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String key
                        = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (key == null) {
                
                } else if (key.length() <= 0) {
                
                } else if (!isCurrentFile && !AudioCacheService.this.cacheMap.isInCache(key)) {
                
                } else {
                    // Cancellation sets the state and runs the same pending bookkeeping as a
                    // completed download, but it sends no broadcast of its own. The STATUS_CHANGE
                    // from the state change is the only signal listeners get.
                    AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
                    boolean wasPending = false;
                    if (isCurrentFile) {
                        wasPending = true;
                    } else {
                        if (AudioCacheService.this.isPending(key)) {
                            wasPending = true;
                        }
                    }
                    if (wasPending) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if (AudioCacheService.DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String key
                        = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (key == null) {
                
                } else if (key.length() <= 0) {
                } else if (!isCurrentFile && !AudioCacheService.this.cacheMap.isInCache(key)) {
                } else {
                    AudioCacheService.this.cacheMap.setState(
                            key, CacheItem.CacheState.ERROR
                    );
                    String message = intent.getStringExtra(
                            AudioCacheService.EXTRA_ERROR_MESSAGE
                    );
                    // With a message, the error is broadcast with the key under both EXTRA_FILE
                    // and EXTRA_FROM_URI. Without one, the generic broadcastError is sent with an
                    // empty key.
                    if (message != null && message.length() > 0)
                    {
                        Intent error = new Intent();
                        error.setAction(AudioCacheService.BROADCAST_ERROR);
                        error.addCategory("android.intent.category.DEFAULT");
                        error.putExtra(AudioCacheService.EXTRA_FILE, key);
                        error.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
                        error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
                        AudioCacheService.this.broadcastManager.sendBroadcast(error);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    boolean wasPending = false;
                    if (isCurrentFile) {
                        wasPending = true;
                    } else {
                        if (AudioCacheService.this.isPending(key)) {
                            wasPending = true;
                        }
                    }
                    if (wasPending) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } 
        }
        
    }

    /**
     * Handles updater replies for downloads that were forwarded because they belonged to another
     * cache file. SAVED always broadcasts DOWNLOADED. Every outcome lowers the active count only
     * when the key is still pending, so replies for downloads this instance never tracked leave
     * the foreground state alone.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (AudioCacheService.UPDATER_BROADCAST_SAVED.equals(action)) {
                String key
                        = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key == null) {
                    
                } else if (key.length() <= 0) {

                } else {

                    String path
                            = intent.getStringExtra(AudioCacheService.EXTRA_PATH);

                    // Autoplay runs before the bookkeeping, so playback starts even when the key
                    // was not pending here.
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplay = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException ce) {
                                
                            }
                        }
                    }

                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if (AudioCacheService.UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String key
                        = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key == null) {
                    
                } else if (key.length() <= 0) {
                
                } else if (!AudioCacheService.this.isPending(key)) {

                } else {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if (AudioCacheService.UPDATER_BROADCAST_ERROR.equals(action)) {
                String key
                        = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key == null) {
                    
                } else if (key.length() <= 0) {

                } else if (!AudioCacheService.this.isPending(key)) {

                } else {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }

    }
    
}
