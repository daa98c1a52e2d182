/*
 * Loads a saved cache file into the service's registry, one request at a time on the IntentService
 * worker thread. onHandleIntent reads the file through readMap, folds in any map already
 * registered under the same name, registers the result and answers with a local broadcast. readMap
 * can also be called on its own. The MERGE_AND_DELETE flag is not acted on here, only echoed back
 * so the receiver can act on it.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder on a worker thread and registers the map with
 * AudioCacheService under the file's name, then answers with LOADED, FILE_NOT_FOUND or ERROR.
 * Every answer carries FILENAME and MERGE_AND_DELETE as they were requested.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * These actions go out as local broadcasts, so only receivers registered with
     * LocalBroadcastManager in this process see them.
     */
    static final String
            BROADCAST_LOADED
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCacheLoader.broadcast.LOADED";
    static final String
            BROADCAST_FILE_NOT_FOUND
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String
            BROADCAST_ERROR
            = "com.elmezo.abdulbasitabdessamadtajwid.AudioCacheLoader.broadcast.ERROR";
    static final String
            EXTRA_FILENAME
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.FILENAME";
    static final String
            EXTRA_MERGE_AND_DELETE
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to false when the extra is absent.
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // getFileStreamPath resolves the name inside the app's internal files folder, so the extra
        // must be a plain file name without path separators.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            // A missing file registers nothing; the receiver learns of it only through
            // FILE_NOT_FOUND.
            broadcast(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete);
            return;
        }
        AudioCacheMap map;
        try {
            map = readMap(file);
        } catch (IOException e) {
            // A failed read (wrong version, bad count or truncated data) leaves any registered map
            // as it was.
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
            return;
        }
        // A map already registered under this name holds changes made in memory since the file
        // was written, so they win over the file's entries.
        AudioCacheMap registered = AudioCacheService.getCacheMapFor(filename);
        if (registered != null) {
            map.mergeFrom(registered);
        }
        // Registering replaces the previous map under this name, and mergeFrom already copied its
        // entries in. Example: the file says position 1000 and the registered map says 5000, so
        // 5000 is kept; a registered position of -1 keeps the file's 1000.
        AudioCacheService.registerCache(filename, map);
        broadcast(BROADCAST_LOADED, filename, mergeAndDelete);
    }

    /**
     * Reads a file written by AudioCacheSaver.writeMap into a map with no listeners.
     */
    static AudioCacheMap readMap(File file) throws IOException {
        DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)));
        try {
            // The capacity comes from AudioCacheService, so maps loaded here trim like the
            // service's own; read itself does not trim.
            return AudioCacheMap.read(in, AudioCacheService.getDefaultCapacity());
        } finally {
            // Closed in finally, so a failed read still releases the file handle.
            in.close();
        }
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent(action);
        // Because the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter must list that
        // category as well, or the broadcast does not match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
