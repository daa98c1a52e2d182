/*
 * Small read-only view of per-key cache state, plus the listener type through which AudioCacheMap
 * pushes each (key, new state) change.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

/**
 * Read access to the audio cache, as handed to list adapters. AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /**
     * NONE for a key that is not in the cache.
     */
    CacheItem.CacheState getState(String key);

    /**
     * Stored playback position in milliseconds, or -1 when none is stored.
     */
    int getProgress(String key);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
