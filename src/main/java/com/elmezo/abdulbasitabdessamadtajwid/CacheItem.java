/*
 * Holds one track's cache record: its state, whether a downloaded file is present, its local file
 * name, a saved playback position and a temporary download path. The nested enum ties each state
 * to a string resource for the status label, with 0 meaning no label. Callers get a blank record
 * from empty and a field-by-field duplicate from copy.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.content.Context;

/**
 * One entry of an AudioCacheMap, keyed there by the track's URI. Fields are read directly by the
 * screens; the map is the only writer.
 */
public class CacheItem {

    public enum CacheState {
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming),
        PAUSED(R.string.cache_state_paused),
        STOPPED(0),
        READY(0),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        NONE(R.string.cache_state_none);

        /**
         * String resource id, or 0 for a state that shows no text.
         */
        private final int labelRes;

        CacheState(int labelRes) {
            this.labelRes = labelRes;
        }

        /**
         * Text for the status label; STOPPED and READY have none and give "".
         */
        public String getLabel(Context context) {
            if (this.labelRes == 0) {
                return "";
            }
            return context.getString(this.labelRes);
        }
    }

    /**
     * New records start in NONE, so getLabel gives the NONE text until a state is set.
     */
    public CacheState state = CacheState.NONE;
    /**
     * True while the downloaded file is recorded as present in the cache directory.
     */
    public boolean downloaded;
    /**
     * Name of the local file inside the cache directory; "" until one is assigned.
     */
    public String fileName = "";
    /**
     * Stored playback position in milliseconds; -1 when none is stored.
     */
    int position = -1;
    /**
     * Path a download in flight writes to; not saved.
     */
    String tempPath = "";

    /**
     * Gives state NONE, downloaded false, fileName "", position -1 and tempPath "".
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Later assignments to the copy's fields leave this record unchanged; the String fields are
     * immutable, so sharing them is enough.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = this.state;
        item.downloaded = this.downloaded;
        item.fileName = this.fileName;
        item.position = this.position;
        item.tempPath = this.tempPath;
        return item;
    }
}
