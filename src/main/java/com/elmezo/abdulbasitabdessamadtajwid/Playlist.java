/*
 * Keeps an ordered set of audio tracks and a current index that next() and previous() move. Both
 * honour sequential or shuffled order and the repeat mode, and shuffling uses a permutation of
 * indexes built when first needed. PlaylistExpander builds playlists from resource arrays,
 * fetching and parsing RSS feeds over HTTP. PlaylistLoader round-trips a playlist through a JSON
 * file in the app's files directory. Both helpers share one state machine: PENDING, RUNNING, then
 * COMPLETED, FAILED or CANCELLED. In it a CANCELLED state, once set, is never overwritten by their
 * own transitions, so a cancel from another thread wins.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, the order and repeat settings that decide how
 * the index moves, and the podcast's own description. Playlists are made by a PlaylistExpander
 * (from resource arrays, expanding podcast feeds on the way) or read back by a PlaylistLoader.
 * The track list does not change after the playlist is built.
 */
public class Playlist {
    /**
     * Also the tag checked by isLoggingEnabled, so the debug lines from next(), the loader and the
     * expander appear only when this tag is loggable at DEBUG.
     */
    private static final String TAG = "Playlist";

    public enum Order {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum SortType {
        /** Tracks keep the order of the resource arrays and, within a feed, of the feed. */
        MANUAL
    }

    /** Why next() is asked to move. */
    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        COMPLETED
    }

    /**
     * Decides isSamePlaylist and is the source of activityClassPart. fromJson requires it, since
     * getString throws when it is absent, and both build() and fromJson pass it to classPartOf.
     */
    public String id;
    public String title = "";
    public String description = "";
    public String imageUrl = "";
    public String author = "";
    public String link = "";
    /** Asset folder the ASSET tracks' URIs are relative to; "" for the asset root. */
    public String folder = "";
    public SortType sortType = SortType.MANUAL;
    public Order order = Order.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written to JSON, so a playlist read back by PlaylistLoader always starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Full class name of the detail (episode) activity; "" when unknown. */
    public String activityClass = "";
    /**
     * A part of the detail activity's class name, the id's prefix before the '/' (e.g.
     * "Podcast28670" for "Podcast28670/podcast_playlist_1"). Never empty: "/" when there is none,
     * which no class name contains.
     */
    public String activityClassPart = "/";

    /**
     * Filled only by build() and fromJson before the playlist is handed out. After that it is only
     * read, which is why the readers here take no lock.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Volatile so that getters on other threads see moves made inside the synchronized next() and
     * previous(). setCurrentIndex keeps it either -1 or a valid index.
     */
    private volatile int currentIndex = -1;
    /** Permutation of the indexes used while order is SHUFFLE; made when first needed. */
    private int[] shuffleOrder;
    /**
     * One generator per playlist, used both for the full shuffle and for the swap that keeps a new
     * round from starting on the track just played.
     */
    private final Random random = new Random();

    private Playlist() {
    }

    public static boolean isLoggingEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * True when the track-type array names at least one "feed" entry with a file, i.e. the
     * playlist is to be expanded by the playlist manager rather than built directly.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Walks types and files by the same index, so the files array must be at least as long as
        // the types array. A feed entry whose file is blank does not count.
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.FEED && !isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Returns null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Returns null for an index outside the list. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list clears the current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test makes isCurrentIndex(-1) false even while no track is current, so a "no
        // selection" index never matches.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of the first track that isSameAs item, or -1. */
    public int indexOf(AudioItem item) {
        if (item != null) {
            for (int i = 0; i < items.size(); i++) {
                // Stops at the first match, so when two tracks are isSameAs the argument, the
                // later one is never returned.
                if (items.get(i).isSameAs(item)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Index of the first track with this URI, or -1. */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                // equals is called on the argument, which is already known to be non-null, so a
                // track whose uri is null simply does not match.
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Same playlist id: a reloaded or re-expanded copy of a playlist is the same playlist. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id on this side matches nothing, not even another playlist whose id is also null.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True for this very playlist, or for a playlist with the same id, the same tracks in the same
     * order and the same current index.
     */
    public boolean matches(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) object;
        // Cheap checks come first: a different id, current index or length rejects before any
        // per-track comparison.
        if (!isSamePlaylist(other) || other.currentIndex != currentIndex
                || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Tracks are compared position by position, so the same tracks in a different order do
            // not match.
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the track after the current one, following order and repeatMode. With ONE_TRACK a
     * COMPLETED track stays current (it plays again); a MANUAL move still goes on. At the end of
     * the list the index wraps only with ALL_TRACKS. With no current track the first one (of the
     * shuffled order when shuffling) becomes current.
     *
     * @return true when there is a track to play now, false when the end was reached or the list
     * is empty; the index is unchanged then.
     */
    public synchronized boolean next(AdvanceReason reason) {
        // The list does not change after building, so this count stays valid for the whole call.
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // Only an automatic advance under repeat-one keeps the index. The isValidIndex test makes
        // a repeat-one playlist with no current track fall through and pick a first track, instead
        // of answering true with nothing to play.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int newIndex;
        if (order == Order.SHUFFLE) {
            // Built on first use, and rebuilt whenever its length differs from the list's.
            int[] shuffled = getShuffleOrder();
            // With no current track positionInShuffle gives -1, so position becomes 0 and the
            // first shuffled track is chosen. For example, with shuffled [2,0,1] and current 0,
            // the position is 1 + 1 = 2 and track 1 is next.
            int position = positionInShuffle(shuffled, currentIndex) + 1;
            // With 3 tracks and the current one at position 2, position becomes 3, past the end.
            // Playback then stops unless repeat-all starts a new round.
            if (position >= count) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                // A new round gets a new order. Its first track is not the one just played,
                // unless there is only one.
                shuffled = reshuffle(count, currentIndex);
                // reshuffle has already stored the new round in shuffleOrder, so later previous()
                // calls walk back through this new round.
                position = 0;
            }
            newIndex = shuffled[position];
        } else {
            // With no current track (-1) this gives 0, so the first track plays. With 4 tracks,
            // index 3 gives 4, which wraps to 0 only under repeat-all.
            newIndex = currentIndex + 1;
            if (newIndex >= count) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                newIndex = 0;
            }
        }
        if (isLoggingEnabled()) {
            Log.d(TAG, "next(" + reason + "): " + currentIndex + " -> " + newIndex);
        }
        // The index changes only here, after every early return, so a false result always leaves
        // it as it was.
        currentIndex = newIndex;
        return true;
    }

    /**
     * Moves to the track before the current one (in the shuffled order when shuffling). At the
     * start of the list it wraps to the end only with ALL_TRACKS. With no current track the first
     * track becomes current.
     *
     * @return true when the index moved or was set, false at the start of the list or for an
     * empty list.
     */
    public synchronized boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int newIndex;
        // Unlike in next(), a missing current track is handled first. previous() from no track
        // therefore picks the first track (of the shuffle, when shuffling) whatever the repeat
        // mode.
        if (!isValidIndex(currentIndex)) {
            newIndex = order == Order.SHUFFLE ? getShuffleOrder()[0] : 0;
        } else if (order == Order.SHUFFLE) {
            int[] shuffled = getShuffleOrder();
            // One step back in the current permutation; it is not renewed when wrapping backwards.
            // For example, with shuffled [2,0,1] and current 2 at position 0, the result is -1,
            // which wraps to position 2 (track 1) only under repeat-all.
            int position = positionInShuffle(shuffled, currentIndex) - 1;
            if (position < 0) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                position = count - 1;
            }
            newIndex = shuffled[position];
        } else {
            // Index 0 gives -1, which becomes count - 1 under repeat-all. Otherwise the call
            // returns false and the index stays 0.
            newIndex = currentIndex - 1;
            if (newIndex < 0) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                newIndex = count - 1;
            }
        }
        currentIndex = newIndex;
        return true;
    }

    private int[] getShuffleOrder() {
        // Called only from the synchronized next() and previous(), which guard shuffleOrder. A -1
        // avoidFirst never equals a shuffled index, so the first round keeps whatever order the
        // shuffle gave.
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            reshuffle(items.size(), -1);
        }
        return shuffleOrder;
    }

    /**
     * Starts from the identity permutation, for example [0,1,2] for count 3, then applies a
     * Fisher-Yates shuffle so every ordering is equally likely.
     */
    private int[] reshuffle(int count, int avoidFirst) {
        int[] shuffled = new int[count];
        for (int i = 0; i < count; i++) {
            shuffled[i] = i;
        }
        for (int i = count - 1; i > 0; i--) {
            // j runs from 0 to i inclusive, so an element may stay where it is, which an unbiased
            // shuffle needs.
            int j = random.nextInt(i + 1);
            int t = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = t;
        }
        // When the round would begin with avoidFirst, that entry is swapped with a random later
        // position. For example, [1,2,0] with avoidFirst 1 and j = 2 becomes [0,2,1]. A single
        // track has nothing to swap with.
        if (count > 1 && shuffled[0] == avoidFirst) {
            int j = 1 + random.nextInt(count - 1);
            shuffled[0] = shuffled[j];
            shuffled[j] = avoidFirst;
        }
        // Stored as well as returned, so both next() and getShuffleOrder see the new round.
        shuffleOrder = shuffled;
        return shuffled;
    }

    /** Position of index in the shuffled order; -1 when it is not there (no current track). */
    private static int positionInShuffle(int[] shuffled, int index) {
        // A permutation holds each index exactly once, so the first match is the only one.
        for (int i = 0; i < shuffled.length; i++) {
            if (shuffled[i] == index) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        // Used in log lines and in the message of the IOException that save() raises when encoding
        // fails.
        return "Playlist[" + id + ", " + items.size() + " tracks, current " + currentIndex + "]";
    }

    /** The id's prefix before '/', or "/" (matching no class name) when there is none. */
    private static String classPartOf(String id) {
        // The test is slash > 0 rather than >= 0, so an id starting with '/' also yields "/". For
        // example, "A/b" gives "A" and "abc" gives "/".
        int slash = id.indexOf('/');
        return slash > 0 ? id.substring(0, slash) : "/";
    }

    private static boolean isEmpty(String s) {
        // Whitespace-only text counts as empty, so a file entry made of spaces is never treated as
        // a feed address.
        return s == null || s.trim().length() == 0;
    }

    // ---------------------------------------------------------------------------------------------
    // JSON form, as written by PlaylistLoader.save:
    // {"version":1, "timestamp":<ms>, "playlist":{"id", "title", "description", "imageUrl",
    //  "author", "link", "folder", "activityClass", "order", "repeatMode", "currentIndex",
    //  "items":[{"title", "uri", "description", "date", "artist", "album", "duration", "type"},
    //  ...]}}
    // Enum values are stored by name. The playback state, the sort type (always MANUAL) and
    // activityClassPart (derived from the id) are not stored.

    private JSONObject toJson() throws JSONException {
        // fromJson looks keys up by name, so their order here does not matter. The current index
        // is saved as it is, -1 included.
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("description", description);
        json.put("imageUrl", imageUrl);
        json.put("author", author);
        json.put("link", link);
        json.put("folder", folder);
        json.put("activityClass", activityClass);
        json.put("order", order.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject jsonItem = new JSONObject();
            jsonItem.put("title", item.title);
            jsonItem.put("uri", item.uri);
            jsonItem.put("description", item.description);
            jsonItem.put("date", item.date);
            jsonItem.put("artist", item.artist);
            jsonItem.put("album", item.album);
            jsonItem.put("duration", item.duration);
            // The type is saved by enum name and read back through AudioItem.Type.parse, so the
            // names written here and what parse accepts must stay in agreement.
            jsonItem.put("type", item.type.name());
            array.put(jsonItem);
        }
        json.put("items", array);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        // getString throws JSONException when id is absent, and load() turns that into a failed
        // load. The text fields below fall back to "" instead.
        playlist.id = json.getString("id");
        playlist.title = json.optString("title", "");
        playlist.description = json.optString("description", "");
        playlist.imageUrl = json.optString("imageUrl", "");
        playlist.author = json.optString("author", "");
        playlist.link = json.optString("link", "");
        playlist.folder = json.optString("folder", "");
        playlist.activityClass = json.optString("activityClass", "");
        // Recomputed from the id rather than stored, so it always agrees with the id.
        playlist.activityClassPart = classPartOf(playlist.id);
        // A missing or unknown name falls back to SEQUENTIAL or OFF through enumValue, so a file
        // with an odd value still loads.
        playlist.order = enumValue(Order.class, json.optString("order"), Order.SEQUENTIAL);
        playlist.repeatMode = enumValue(RepeatMode.class, json.optString("repeatMode"), RepeatMode.OFF);
        // The items array is required, and so is every item's uri (getString). Either one missing
        // fails the whole load.
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonItem = array.getJSONObject(i);
            AudioItem.Type type = AudioItem.Type.parse(jsonItem.optString("type"));
            AudioItem item = new AudioItem(jsonItem.getString("uri"), jsonItem.optString("title", ""),
                    jsonItem.optString("description", ""), type);
            item.date = jsonItem.optString("date", "");
            item.artist = jsonItem.optString("artist", "");
            item.album = jsonItem.optString("album", "");
            // optInt returns the fallback 0 when the key is missing or does not hold a number.
            item.duration = jsonItem.optInt("duration", 0);
            playlist.items.add(item);
        }
        // Applied after the items exist and through setCurrentIndex, so a saved index that no
        // longer fits the list becomes -1 instead of pointing outside it.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    private static <E extends Enum<E>> E enumValue(Class<E> enumClass, String name, E fallback) {
        try {
            // Enum.valueOf throws IllegalArgumentException for any name that is not exactly a
            // constant, letter case included, and that becomes the fallback.
            return Enum.valueOf(enumClass, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Reads or writes one playlist as JSON in a file of the app's files directory. A loader made
     * with no playlist is for load(); one made with a playlist is for save(). The state may be set
     * to CANCELLED from another thread; a load then stops and a save leaves the old file alone.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            COMPLETED,
            FAILED,
            CANCELLED
        }

        /**
         * Written as the "version" key of every saved file.
         */
        private static final int FORMAT_VERSION = 1;

        /**
         * Volatile so that a CANCELLED set by another thread reaches the worker's checks. start()
         * and fail() never move away from CANCELLED.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /** When the file was saved (System.currentTimeMillis()), after a load or a save. */
        public long timestamp;

        /**
         * The playlist produced by load(), or the one passed in for save().
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the playlist and its timestamp from the file name in context.getFilesDir(). Returns
         * quietly when cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or is not a saved playlist (the state is
         *                     then FAILED)
         */
        public void load(Context context, String name) throws IOException {
            // Cleared first, so a loader reused for a second load never reports the earlier
            // playlist after a failure or a cancel.
            playlist = null;
            // When a cancel came before the load began, the method returns with nothing loaded and
            // without throwing.
            if (!start()) {
                return;
            }
            String text;
            try {
                text = readFile(new File(context.getFilesDir(), name));
            } catch (IOException e) {
                // fail() leaves CANCELLED in place, so a read error after a cancel still reports
                // as cancelled.
                fail();
                throw e;
            }
            // Checked between the read and the parse, so a cancelled load skips the JSON work.
            if (isCancelled()) {
                return;
            }
            Playlist loaded;
            long savedAt;
            try {
                JSONObject root = new JSONObject(text);
                // timestamp is required, so a file lacking it fails like any malformed file.
                savedAt = root.getLong("timestamp");
                loaded = fromJson(root.getJSONObject("playlist"));
            } catch (JSONException e) {
                fail();
                throw new IOException("Not a saved playlist: " + name, e);
            }
            // Checked one last time just before publishing, so a cancel that arrived during
            // parsing leaves playlist null and the state CANCELLED.
            synchronized (this) {
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                playlist = loaded;
                timestamp = savedAt;
                state = LoaderState.COMPLETED;
            }
            if (isLoggingEnabled()) {
                Log.d(TAG, "Loaded " + loaded + " from " + name);
            }
        }

        /**
         * The playlist read by load(), or the one given to the constructor; null when none.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist, stamped with the current time, to the file name in
         * context.getFilesDir(). The file is replaced in one step, through a temporary file.
         *
         * @throws IOException when there is no playlist, the file cannot be written, or the save
         *                     was cancelled (InterruptedIOException); the old file is kept then
         */
        public void save(Context context, String name) throws IOException {
            // Fails before start() is called, so the state goes straight to FAILED, or stays
            // CANCELLED if a cancel already came.
            if (playlist == null) {
                fail();
                throw new IOException("No playlist to save");
            }
            // A cancel before the save starts is reported as InterruptedIOException, whereas
            // load() returns quietly in the same case.
            if (!start()) {
                throw new InterruptedIOException("Save cancelled");
            }
            // One clock reading is used both inside the file and in the timestamp field, so the
            // two always agree.
            long now = System.currentTimeMillis();
            byte[] data;
            try {
                JSONObject root = new JSONObject();
                root.put("version", FORMAT_VERSION);
                root.put("timestamp", now);
                root.put("playlist", playlist.toJson());
                // Encoded as UTF-8, the same charset readFile decodes with.
                data = root.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                fail();
                throw new IOException("Cannot encode " + playlist, e);
            }
            File directory = context.getFilesDir();
            File file = new File(directory, name);
            // Kept in the same directory as the target so that renameTo can replace the target in
            // one step. When writing fails, the catch below deletes this file and the target is
            // untouched.
            File temporary = new File(directory, name + ".tmp");
            try {
                FileOutputStream out = new FileOutputStream(temporary);
                try {
                    out.write(data);
                    // sync() forces the bytes to storage before the rename, so the new name never
                    // points at data that was not yet written when the device stops.
                    out.getFD().sync();
                } finally {
                    out.close();
                }
                synchronized (this) {
                    // The last cancel check comes before the rename. Once the rename has happened,
                    // the new file stays even if a cancel follows.
                    if (state == LoaderState.CANCELLED) {
                        throw new InterruptedIOException("Save cancelled");
                    }
                    // renameTo reports failure by returning false instead of throwing, hence the
                    // explicit exception.
                    if (!temporary.renameTo(file)) {
                        throw new IOException("Cannot replace " + file);
                    }
                    timestamp = now;
                    state = LoaderState.COMPLETED;
                }
            } catch (IOException e) {
                // Every failure, a cancel included, removes the temporary file and keeps the old
                // target. fail() leaves CANCELLED in place.
                temporary.delete();
                fail();
                throw e;
            }
        }

        /** PENDING (or finished) becomes RUNNING; false when already cancelled. */
        private synchronized boolean start() {
            // CANCELLED is the only state start() never leaves, which makes a cancel final for
            // this loader.
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private synchronized void fail() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * The whole file is gathered as bytes and decoded in one step, so a multi-byte UTF-8
         * character split across two 8 KB reads still decodes correctly.
         */
        private static String readFile(File file) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Builds a playlist. addTracks(Context, ...) takes the tracks straight from the resource
     * arrays, for playlists with no feeds. addTracks(String[], ...) does the same but expands each
     * "feed" entry into the episodes of that RSS feed, fetched over HTTP; it blocks, so it runs on
     * a worker thread, and cancel() may be called from any other thread. A feed that cannot be
     * fetched or parsed makes the whole expansion fail, and build() then returns null.
     */
    public static class PlaylistExpander {
        /**
         * Connect and read limits in milliseconds for each feed request, so a stalled server ends
         * the expansion with an IOException instead of holding the worker thread indefinitely.
         */
        private static final int CONNECT_TIMEOUT_MS = 15000;
        private static final int READ_TIMEOUT_MS = 30000;
        /**
         * The namespace of the itunes elements (duration, author, image). parseFeed compares it
         * ignoring case.
         */
        private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String id;
        public String title = "";
        public String description = "";
        public String imageUrl = "";
        public String author = "";
        public String link = "";
        public SortType sortType = SortType.MANUAL;
        public Order order = Order.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Full class name of the detail activity, stored as the playlist's activityClass. */
        public String detailActivityClass = "";

        /**
         * Tracks gathered so far, in order. build() copies them into each playlist it makes.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Uses PlaylistLoader's states and the same rule: start() and finish() never overwrite
         * CANCELLED.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /** The feed connection being read, so cancel() can abort it. */
        private volatile HttpURLConnection connection;

        /** The context is not kept; addTracks(Context, ...) takes its own. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Stops a running expansion, aborting a feed download in progress. */
        public void cancel() {
            // The state is set before disconnecting. When the broken connection wakes the worker,
            // it finds CANCELLED and returns without logging a failure.
            synchronized (this) {
                state = PlaylistLoader.LoaderState.CANCELLED;
            }
            // Read once into a local, because the worker may set the field to null at any moment.
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        /**
         * Adds one track per entry of the four string arrays (files, titles, descriptions, track
         * types), without fetching anything: "feed" entries are kept as FEED tracks.
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes,
                                          int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // All four arrays are indexed by position in the files array, so the other three must
            // be at least as long as it.
            addEntries(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes), false);
            return this;
        }

        /**
         * Adds one track per entry, and the episodes of the feed for each "feed" entry. Never
         * throws: a failure or a cancel shows in isCancelled() and in build() returning null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            addEntries(files, titles, descriptions, types, true);
            return this;
        }

        /**
         * The playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            // Read once so that both comparisons see the same value. A PENDING or RUNNING expander
            // still builds, using the tracks added so far.
            PlaylistLoader.LoaderState current = state;
            if (current == PlaylistLoader.LoaderState.FAILED || current == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.sortType = sortType;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.activityClass = detailActivityClass;
            playlist.activityClassPart = classPartOf(id);
            // The list is copied, so tracks added to the expander later do not appear in a
            // playlist already built. The AudioItem objects themselves are shared.
            playlist.items.addAll(items);
            return playlist;
        }

        private synchronized boolean start() {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return false;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            return true;
        }

        private synchronized void finish(PlaylistLoader.LoaderState result) {
            // A cancel is never replaced by COMPLETED or FAILED, so a cancelled expansion stays
            // cancelled and build() returns null.
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = result;
            }
        }

        private void addEntries(String[] files, String[] titles, String[] descriptions,
                                String[] types, boolean expandFeeds) {
            // Each call moves the state back to RUNNING unless it was cancelled, so a FAILED left
            // by an earlier addTracks call does not survive this one.
            if (!start()) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                // Checked before each entry, so a cancel between entries stops the loop before the
                // next feed is fetched.
                if (isCancelled()) {
                    return;
                }
                // Only the file is trimmed; titles and descriptions are taken exactly as they are.
                String file = files[i].trim();
                AudioItem.Type type = AudioItem.Type.parse(types[i]);
                if (type == AudioItem.Type.FEED && expandFeeds) {
                    try {
                        // A feed entry is replaced by its episodes, placed between the tracks
                        // around it in the arrays. The entry's own title and description are not
                        // used.
                        expandFeed(file);
                    } catch (IOException | XmlPullParserException | RuntimeException e) {
                        // An exception caused by cancel()'s disconnect is not a failure: the state
                        // is already CANCELLED and stays so.
                        if (isCancelled()) {
                            return;
                        }
                        // Reached for any IOException, parser error or RuntimeException that a
                        // cancel did not cause, for example the cast failing for a non-HTTP
                        // address. One bad feed fails the whole expansion.
                        Log.w(TAG, "Cannot expand feed " + file, e);
                        finish(PlaylistLoader.LoaderState.FAILED);
                        return;
                    }
                } else {
                    // Non-feed entries become tracks of their parsed type, and so do feed entries
                    // when expandFeeds is false.
                    items.add(new AudioItem(file, titles[i], descriptions[i], type));
                }
            }
            // Reached only once every entry has been handled. finish keeps CANCELLED if a cancel
            // came during the last entry.
            finish(PlaylistLoader.LoaderState.COMPLETED);
        }

        private void expandFeed(String address) throws IOException, XmlPullParserException {
            // openConnection does not contact the server yet. The connection is published before
            // any network I/O so that cancel() can abort it from this point on.
            HttpURLConnection feedConnection = (HttpURLConnection) new URL(address).openConnection();
            connection = feedConnection;
            try {
                // Covers a cancel() that ran before the field was set and so found nothing to
                // disconnect.
                if (isCancelled()) {
                    throw new InterruptedIOException("Expansion cancelled");
                }
                feedConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                feedConnection.setReadTimeout(READ_TIMEOUT_MS);
                feedConnection.setRequestProperty("Accept",
                        "application/rss+xml, application/xml;q=0.9, text/xml;q=0.9, */*;q=0.8");
                // getResponseCode connects and reads the status line. Any status other than 200
                // fails the whole expansion.
                int code = feedConnection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + address);
                }
                InputStream in = feedConnection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // Namespace processing lets getNamespace tell itunes elements apart from plain
                    // RSS ones.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                    // With a null encoding, the parser takes the encoding from the XML declaration
                    // or from the stream itself.
                    parser.setInput(in, null);
                    parseFeed(parser, address);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting, so a later cancel() does not act on a connection
                // that is already finished.
                connection = null;
                feedConnection.disconnect();
            }
        }

        /**
         * Reads an RSS 2.0 document: the channel's texts and one REMOTE track per item with an
         * enclosure. The tracks are added only when the whole document was read.
         */
        private void parseFeed(XmlPullParser parser, String address)
                throws IOException, XmlPullParserException {
            // Episodes are collected here and reach items only after the document checks pass, so
            // a truncated feed contributes no tracks.
            List<AudioItem> episodes = new ArrayList<>();
            String channelTitle = "", channelDescription = "", channelLink = "", channelAuthor = "";
            String channelImage = "";
            // sawChannel tells an RSS document from other XML. channelClosed catches a document
            // that ended before its channel was closed.
            boolean sawChannel = false, channelClosed = false;
            // Depths of the open channel and item, -1 when none is open. Matching end tags by
            // depth rather than by name keeps a nested element of the same name from closing them
            // early.
            int channelDepth = -1, itemDepth = -1;
            AudioItem episode = null;

            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (isCancelled()) {
                    throw new InterruptedIOException("Expansion cancelled");
                }
                if (event == XmlPullParser.START_TAG) {
                    String ns = parser.getNamespace();
                    String name = parser.getName();
                    // Only elements in no namespace count as RSS, so a title from some other
                    // vocabulary is not taken for the RSS title.
                    boolean plain = ns == null || ns.length() == 0;
                    boolean itunes = ITUNES_NS.equalsIgnoreCase(ns);
                    int depth = parser.getDepth();
                    // Until a channel opens, every other element, the rss wrapper included, is
                    // only stepped over.
                    if (channelDepth == -1) {
                        if (plain && "channel".equals(name)) {
                            channelDepth = depth;
                            sawChannel = true;
                        }
                    } else if (itemDepth != -1) {
                        // Only direct children of an item are read. For example, with channel at
                        // depth 2, an item is at depth 3 and its title at depth 4.
                        if (depth == itemDepth + 1) {
                            if (plain && "title".equals(name)) {
                                episode.title = text(parser);
                            } else if (plain && "description".equals(name)) {
                                episode.description = text(parser);
                            } else if (plain && "pubDate".equals(name)) {
                                episode.date = text(parser);
                            } else if (itunes && "duration".equals(name)) {
                                episode.duration = parseDuration(text(parser));
                            } else if (itunes && "author".equals(name)) {
                                episode.artist = text(parser);
                            } else if (plain && "enclosure".equals(name)) {
                                String url = parser.getAttributeValue(null, "url");
                                // Only the first enclosure that has a url is kept; later ones in
                                // the same item are ignored.
                                if (url != null && episode.uri.length() == 0) {
                                    episode.uri = url.trim();
                                }
                            }
                        }
                    } else if (depth == channelDepth + 1) {
                        // Direct children of the channel only, so deeper elements such as an image
                        // block's own title never reach these branches. Each item starts a fresh
                        // REMOTE track that is kept only if it gets an enclosure url.
                        if (plain && "item".equals(name)) {
                            itemDepth = depth;
                            episode = new AudioItem("", "", "", AudioItem.Type.REMOTE);
                        } else if (itunes && "image".equals(name)) {
                            String href = parser.getAttributeValue(null, "href");
                            if (href != null) {
                                channelImage = href.trim();
                            }
                        } else if (plain && "title".equals(name)) {
                            channelTitle = text(parser);
                        } else if (plain && "description".equals(name)) {
                            channelDescription = text(parser);
                        } else if (plain && "link".equals(name)) {
                            channelLink = text(parser);
                        } else if (itunes && "author".equals(name)) {
                            channelAuthor = text(parser);
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    int depth = parser.getDepth();
                    // itemDepth is -1 while no item is open, which no real depth equals, so this
                    // test fires only at an item's own end tag.
                    if (depth == itemDepth) {
                        if (episode.uri.length() > 0) {
                            episodes.add(episode);
                        }
                        episode = null;
                        itemDepth = -1;
                    } else if (depth == channelDepth) {
                        // Resetting channelDepth means a second channel later in the document
                        // would be read as well.
                        channelDepth = -1;
                        channelClosed = true;
                    }
                }
                // text() leaves the parser on the end tag of the element it read, so this next()
                // moves past that tag and skips no content.
                event = parser.next();
            }
            // Both checks run after the whole document has been read, so nothing from a non-RSS or
            // incomplete document ever reaches items.
            if (!sawChannel) {
                throw new IOException("Not an RSS feed: " + address);
            }
            if (!channelClosed) {
                throw new IOException("Truncated feed: " + address);
            }

            for (AudioItem item : episodes) {
                // Episodes without their own itunes author take the channel's. The album is always
                // set to the channel title.
                if (item.artist.length() == 0) {
                    item.artist = channelAuthor;
                }
                item.album = channelTitle;
            }
            // Appended after the tracks added so far, so several feeds in one playlist keep the
            // order of the arrays.
            items.addAll(episodes);

            // The feed describes the playlist; what it leaves out keeps the value the expander
            // already had.
            title = choose(channelTitle, title);
            // A later feed in the same expansion overrides, field by field, what an earlier feed
            // set.
            description = choose(channelDescription, description);
            link = choose(channelLink, link);
            author = choose(channelAuthor, author);
            imageUrl = choose(channelImage, imageUrl);
            if (isLoggingEnabled()) {
                Log.d(TAG, "Feed " + address + ": " + episodes.size() + " episodes");
            }
        }

        private static String choose(String preferred, String fallback) {
            // Blank text counts as missing, so a whitespace-only channel title does not replace an
            // existing one.
            return !isEmpty(preferred) ? preferred : fallback;
        }

        /**
         * The element's text, trimmed, with the text of any nested elements (some feeds put
         * unescaped markup in descriptions); the parser is left on the element's end tag.
         */
        private static String text(XmlPullParser parser) throws IOException, XmlPullParserException {
            // The depth of the element itself. In XmlPullParser its end tag reports this same
            // depth, while nested elements end deeper.
            int depth = parser.getDepth();
            StringBuilder text = new StringBuilder();
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // Text of nested elements is appended too, so "<b>a</b> b" yields "a b".
                if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                    break;
                }
            }
            return text.toString().trim();
        }

        /**
         * An itunes:duration in seconds: "h:mm:ss", "mm:ss" or plain seconds; 0 when unreadable.
         */
        static int parseDuration(String text) {
            if (isEmpty(text)) {
                return 0;
            }
            // Each part is taken as a base-60 digit from the left. For example, "1:02:03" gives
            // (1*60+2)*60+3 = 3723 and "90" gives 90.
            String[] parts = text.trim().split(":");
            // More than three parts cannot be h:mm:ss, so such text gives 0.
            if (parts.length > 3) {
                return 0;
            }
            double seconds = 0;
            try {
                for (String part : parts) {
                    // Parts may have fractions: "1:30.5" gives 90.5, which the final cast
                    // truncates to 90. Any part that does not parse makes the whole result 0.
                    double value = Double.parseDouble(part.trim());
                    // A negative part makes the whole duration 0 rather than being subtracted.
                    if (value < 0) {
                        return 0;
                    }
                    seconds = seconds * 60 + value;
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            // Capped before the cast, so a huge value such as "1e12" gives Integer.MAX_VALUE, and
            // the cast drops any fraction.
            return (int) Math.min(seconds, Integer.MAX_VALUE);
        }
    }
}
