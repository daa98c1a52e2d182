/*
 * Holds per-track cache state in an access-ordered LinkedHashMap guarded by the map's own lock.
 * Writes go through obtain, which creates entries and trims, and report changes to statusListener
 * after the lock is released. Trimming hands evicted downloads to AsyncFileDeleter, whose result
 * reaches deleteListener on the main thread. write and read serialize the entries for saving and
 * loading, and mergeFrom folds one map into another.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * CacheItems keyed by track URI, plus where their downloaded files live. Every method locks the
 * map, so the screens' background tasks, the saver and the main thread can share one instance.
 * Entries are kept in least-recently-used order; once there are more than the capacity, the
 * oldest idle ones are dropped and their downloaded files deleted.
 */
public class AudioCacheMap {

    /**
     * Placeholder for "no map"; AudioCacheService replaces it in onCreate.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Suffix of the file a download writes to before it is renamed to the local path.
     */
    static final String TEMP_SUFFIX = ".tmp";

    /**
     * The same subfolder name is used under both the external and the internal files folder.
     */
    private static final String DIRECTORY_NAME = "audio";

    /**
     * Version of the format written by write(); read() rejects any other.
     */
    private static final int FORMAT_VERSION = 1;

    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * Copied into a local before each notification, so it can be replaced or cleared at any time;
     * it is called on whatever thread made the change, outside the lock.
     */
    public AudioCacheApi.StatusListener statusListener;
    /**
     * Called on the main thread, through AsyncFileDeleter's result, after an evicted download's
     * file was deleted or failed to delete.
     */
    public DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * A capacity of 0 or less means no limit.
     */
    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // accessOrder true: every get, put or obtain moves the entry to the end, so iteration runs
        // from least to most recently used, which trimLocked relies on; containsKey does not count
        // as an access.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);
    }

    /**
     * The folder downloaded files go to: "audio" in the app's external files folder, or in the
     * internal files folder while shared storage is unavailable.
     */
    public String getDirectory() {
        // Resolved on every call, so a change in storage availability changes where new paths
        // point; entries store only their file name, not the folder.
        Context context = NetworkUtils.getApplicationContext();
        File dir = null;
        if (NetworkUtils.isExternalStorageAvailable()) {
            dir = context.getExternalFilesDir(DIRECTORY_NAME);
        }
        // getExternalFilesDir can return null even when storage was reported available, hence this
        // second check.
        if (dir == null) {
            dir = new File(context.getFilesDir(), DIRECTORY_NAME);
        }
        return dir.getAbsolutePath();
    }

    /**
     * Where the key's file is (or will be) stored. Keys with no file name yet get the one
     * fileNameFor derives, so the result is the same before and after the download.
     */
    public String getLocalPath(String key) {
        String fileName;
        synchronized (this) {
            CacheItem item = this.items.get(key);
            // A stored but empty file name counts as none. The folder is resolved after the lock
            // is released, so no storage lookup runs under the lock.
            fileName = item != null && item.fileName.length() > 0 ? item.fileName : fileNameFor(key);
        }
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    public String getTempPath(String key) {
        // Example: a local path ending in "_a.mp3" gives a temp path ending in "_a.mp3.tmp", in
        // the same folder.
        return getLocalPath(key) + TEMP_SUFFIX;
    }

    public synchronized void setTempPath(String key, String tempPath) {
        // obtain creates the entry when needed, which may trim older ones; no change is reported,
        // and write() does not store temp paths, so the value is lost on save and reload.
        obtain(key).tempPath = tempPath;
    }

    /**
     * True when the key's download is recorded as finished (which gives it a file name); whether
     * the file still exists is not checked.
     */
    public synchronized boolean hasLocalFile(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized boolean isInCache(String key) {
        // containsKey leaves the recency order unchanged, unlike the getters.
        return this.items.containsKey(key);
    }

    /**
     * The live entry, or a new empty one for a key that is not in the map.
     */
    public synchronized CacheItem getItem(String key) {
        // The returned entry is the map's own object: changing it bypasses the lock and sends no
        // notification. The get counts as an access and moves the key to the most recent end.
        CacheItem item = this.items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = this.items.get(key);
        // Even this read moves the key to the most recent end, so polling a key keeps it from
        // being trimmed first.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Stored playback position in milliseconds; -1 for an unknown key or no stored position.
     */
    public synchronized int getProgress(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item.position : -1;
    }

    public void setState(String key, CacheItem.CacheState state) {
        update(key, null, state);
    }

    /**
     * Records whether the key's file is downloaded. Marking it downloaded fixes its file name.
     */
    public void setReady(String key, boolean ready) {
        // Null or empty keys are ignored without a trace: no entry and no notification.
        if (!isValidKey(key)) {
            return;
        }
        boolean changed;
        CacheItem.CacheState state;
        synchronized (this) {
            boolean added = !this.items.containsKey(key);
            CacheItem item = obtain(key);
            // The name is fixed at the first ready and kept when ready later goes false, so
            // getLocalPath keeps pointing at the same file.
            if (ready && item.fileName.length() == 0) {
                item.fileName = fileNameFor(key);
            }
            // A newly added key is always reported, even when ready is false.
            changed = added || item.downloaded != ready;
            item.downloaded = ready;
            if (ready) {
                // A finished download has no temp file left to track.
                item.tempPath = "";
            }
            state = item.state;
        }
        if (changed) {
            // Notified after the lock is released, with the state read while it was held, so the
            // listener runs without holding the map's lock.
            notifyChanged(key, state);
        }
    }

    /**
     * Stores the playback position in milliseconds.
     */
    public void setProgress(String key, int position) {
        update(key, position, null);
    }

    public void setProgressWithState(String key, int position, CacheItem.CacheState state) {
        update(key, position, state);
    }

    /**
     * Sets the position and the state of the key's entry, each unless null, and tells the status
     * listener when the entry was added or changed.
     */
    private void update(String key, Integer position, CacheItem.CacheState state) {
        if (!isValidKey(key)) {
            return;
        }
        boolean changed;
        CacheItem.CacheState current;
        synchronized (this) {
            boolean added = !this.items.containsKey(key);
            CacheItem item = obtain(key);
            // position is unboxed for the comparison. Example: an existing key with stored
            // position 1000, called with 1000 and a null state, is not reported; called with 2000,
            // it is.
            changed = added || position != null && item.position != position
                    || state != null && item.state != state;
            if (position != null) {
                item.position = position;
            }
            if (state != null) {
                item.state = state;
            }
            // The state after the update, which is the stored one when state was null.
            current = item.state;
        }
        if (changed) {
            notifyChanged(key, current);
        }
    }

    /**
     * The last segment of the key's path, decoded, e.g. "episode 1.mp3"; the key itself when it
     * has none.
     */
    public String getDisplayName(String key) {
        // Uri decodes the segment, so "%20" becomes a space; a key with no path segment falls back
        // to the key itself.
        String name = Uri.parse(key).getLastPathSegment();
        return name != null && name.length() > 0 ? name : key;
    }

    /**
     * Copies the other map's entries into this one; no listener is told. For a key in both, the
     * other entry's state and position win unless they are unset (NONE, -1), and a download it
     * records wins over none, so a partial entry never erases what this map knows.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The snapshot takes other's lock and releases it before this lock is taken, so the two
        // maps' locks are never held at the same time.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = this.items.get(entry.getKey());
                if (mine == null) {
                    // The snapshot's item is stored as it is; it is the copy snapshot made, not
                    // other's live entry.
                    this.items.put(entry.getKey(), theirs);
                    continue;
                }
                if (theirs.state != CacheItem.CacheState.NONE) {
                    mine.state = theirs.state;
                }
                if (theirs.position >= 0) {
                    mine.position = theirs.position;
                }
                if (theirs.downloaded) {
                    mine.downloaded = true;
                    // The file name moves together with the downloaded flag; a download recorded
                    // only in this map is kept when other has none.
                    mine.fileName = theirs.fileName;
                }
                if (theirs.tempPath.length() > 0) {
                    mine.tempPath = theirs.tempPath;
                }
            }
            // Added keys can push the map over capacity; a null keep means any idle entry may go,
            // including ones just merged.
            trimLocked(null);
        }
    }

    /**
     * Writes every entry, in least-recently-used order: version, count, then per entry the key,
     * the state name, the downloaded flag, the file name and the position.
     */
    final void write(DataOutputStream out) throws IOException {
        // Snapshot first, so the stream's I/O runs without holding the lock.
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        out.writeInt(FORMAT_VERSION);
        // Entries come in least-recently-used order and read() puts them back in that order, so
        // recency survives a save and load.
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.fileName);
            // -1 is written as it is and reads back as no stored position.
            out.writeInt(item.position);
        }
        out.flush();
    }

    /**
     * Reads what write() wrote into a new map with no listeners. Unknown state names read as
     * NONE.
     */
    static AudioCacheMap read(DataInputStream in, int capacity) throws IOException {
        int version = in.readInt();
        if (version != FORMAT_VERSION) {
            // Any other value fails the whole read instead of trying to interpret a different
            // layout.
            throw new IOException("Unsupported audio cache format " + version);
        }
        int count = in.readInt();
        if (count < 0) {
            // A negative count marks corrupt data; a count larger than the data ends in
            // EOFException from the reads below.
            throw new IOException("Bad audio cache entry count " + count);
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int i = 0; i < count; ++i) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            String stateName = in.readUTF();
            try {
                item.state = CacheItem.CacheState.valueOf(stateName);
            } catch (IllegalArgumentException e) {
                item.state = CacheItem.CacheState.NONE;
            }
            item.downloaded = in.readBoolean();
            item.fileName = in.readUTF();
            item.position = in.readInt();
            // Inserting in file order rebuilds the recency order. Nothing is trimmed here, so a
            // loaded map can hold more than its capacity until the next new key or merge.
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * The file name a key's download is stored under: a hash of the whole key, so distinct URIs
     * never share a file, then the sanitized last path segment, e.g. "1a2b3c4d_episode1.mp3".
     */
    static String fileNameFor(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore, for example "a b.mp3" becomes "a_b.mp3".
        String name = segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.length() > 64) {
            // Keeps the last 64 characters, so the extension survives.
            name = name.substring(name.length() - 64);
        }
        if (name.length() <= 0 || name.startsWith(".")) {
            // Example: a segment ".mp3" becomes "audio.mp3", and a key without a path segment
            // gives "audio", so the name never starts with a dot.
            name = "audio" + name;
        }
        // The hex prefix of the key's hashCode separates keys whose sanitized segments are equal.
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    private static boolean isValidKey(String key) {
        return key != null && key.length() > 0;
    }

    /**
     * The key's entry, created when missing. Caller holds the lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
            // Trimmed right after inserting, with the new key excluded so it survives its own
            // creation.
            trimLocked(key);
        }
        return item;
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries
                = new ArrayList<Map.Entry<String, CacheItem>>(this.items.size());
        // Iterating does not count as an access, so taking a snapshot leaves the recency order as
        // it is.
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            entries.add(new AbstractMap.SimpleImmutableEntry<String, CacheItem>(
                    entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Drops the least recently used entries beyond the capacity, skipping keep and entries whose
     * download or playback is active. Caller holds the lock.
     */
    private void trimLocked(String keep) {
        // Example: capacity 2 and entries A (idle), B (PLAYING), C (new, kept): A is removed and
        // the loop stops at size 2. If A were active too, nothing could go and the map would stay
        // at 3.
        if (this.capacity <= 0 || this.items.size() <= this.capacity) {
            return;
        }
        Iterator<Map.Entry<String, CacheItem>> it = this.items.entrySet().iterator();
        // Stops as soon as the size fits, so only as many of the oldest idle entries as needed are
        // removed.
        while (this.items.size() > this.capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            String key = entry.getKey();
            CacheItem item = entry.getValue();
            if (key.equals(keep) || isActive(item.state)) {
                continue;
            }
            // Removed through the iterator; removing through the map during the loop would break
            // the iteration.
            it.remove();
            if (item.downloaded) {
                // Only recorded downloads have a file. The path is built from the stored name, and
                // the deletion runs in the background after the entry is already gone.
                deleteFile(key, new File(getDirectory(), item.fileName).getAbsolutePath());
            }
        }
    }

    private static boolean isActive(CacheItem.CacheState state) {
        switch (state) {
            case QUEUED:
            case DOWNLOADING:
            case PLAYING:
            case STREAMING:
            case PAUSED:
                // A queued or running download and any playback, even paused, protect the entry
                // from eviction.
                return true;
            default:
                return false;
        }
    }

    private void deleteFile(final String key, final String path) {
        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                // Read when the result arrives, so the listener set at that time is the one told.
                DeleteListener listener = AudioCacheMap.this.deleteListener;
                if (listener != null) {
                    listener.onDelete(key, path, success);
                }
            }
        }).execute(path);
    }

    private void notifyChanged(String key, CacheItem.CacheState state) {
        AudioCacheApi.StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }
}
