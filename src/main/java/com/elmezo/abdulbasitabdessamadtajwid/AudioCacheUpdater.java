/*
 * Applies one SET_DOWNLOADED update per request, one request at a time, on the IntentService
 * worker thread. This lets a cache file that is not currently loaded record a finished download.
 * The map is taken from AudioCacheService's registry, else read from the file, else created empty,
 * and a newly obtained map is registered so later users share it. AudioCacheSaver.writeMap then
 * persists the map, and AudioCacheSaver's notification builder supplies the foreground notice.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (AudioCacheService's
 * SET_DOWNLOADED request, with AUDIO_CACHE_FILENAME and KEY): the key is marked downloaded in that
 * file's map, taken from the registry or read from disk, and the file is written. Answers with
 * SAVED or ERROR, carrying every extra of the request, so AUTOPLAY and AUTOPLAY_INTENT come back
 * too. Started with startForegroundService, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {

    static final String
            BROADCAST_SAVED
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCacheUpdater.broadcast.SAVED";
    static final String
            BROADCAST_ERROR
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCacheUpdater.broadcast.ERROR";
    static final String
            EXTRA_AUDIO_CACHE_FILENAME
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.AUDIO_CACHE_FILENAME";
    static final String
            EXTRA_KEY
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.KEY";

    /**
     * Differs from AudioCacheSaver's id, so this service does not replace that service's
     * notification while both run.
     */
    private static final int NOTIFICATION_ID = 0x41435532;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Entered on every start, before the request is queued, because the service may have been
        // started with startForegroundService.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMapFor(filename);
            if (map == null) {
                // Without a registered map, an existing file is read. A missing file starts an
                // empty map at the default capacity.
                File file = getFileStreamPath(filename);
                map = file.exists()
                        ? AudioCacheLoader.readMap(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                // Registered so a later switch to this file uses the updated map instead of
                // reading the file again.
                if (AudioCacheService.getCacheMapFor(filename) == null) {
                    // Reached only when the registry still has no map for the name after the read,
                    // so a map that another thread registered meanwhile is not replaced.
                    AudioCacheService.registerCache(filename, map);
                }
            }
            // Both the ready flag and the DOWNLOADED state are set. The whole map is then
            // rewritten through the same temp-file-and-rename path that AudioCacheSaver uses.
            map.setReady(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeMap(this, filename, map);
            broadcast(BROADCAST_SAVED, intent);
        } catch (IOException e) {
            // A failed read or write ends in ERROR. A registered map may already hold the change
            // in memory even though the file does not.
            broadcast(BROADCAST_ERROR, intent);
        }
    }

    private void broadcast(String action, Intent request) {
        // putExtras copies every extra of the request, so the reply carries the filename and key
        // along with whatever else the sender added.
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
