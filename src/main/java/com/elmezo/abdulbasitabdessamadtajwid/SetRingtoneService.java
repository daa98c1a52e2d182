/*
 * Handles each ringtone request on the IntentService worker thread, one at a time. It derives a
 * file name and MIME type from the track, opens the audio from its source, and copies it into the
 * shared sound folder through store. It then sets the resulting MediaStore URI as the system
 * default and reports the outcome by local broadcast. Any failure ends the request with a single
 * error broadcast, with no retry. A remote track is read only from a file that the running cache
 * service already holds, found through a short, blocking bind.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. Started with
 * {@link #EXTRA_AUDIO_ITEM} (an AudioItem), {@link #EXTRA_AUDIO_FOLDER} (the playlist's asset
 * folder, "" for the asset root) and {@link #EXTRA_RINGTONE_TYPE} (RingtoneManager.TYPE_RINGTONE,
 * TYPE_NOTIFICATION or TYPE_ALARM).
 *
 * <p>The audio is copied into the shared folder for the type (Ringtones, Notifications or Alarms),
 * entered in the MediaStore as that kind of sound and set as the default. It comes from the
 * asset folder/uri, from the local file, or for a remote episode from its file in the audio cache.
 * Ends with the local broadcast {@link #BROADCAST_RINGTONE_SET}, or
 * {@link #BROADCAST_ERROR} with {@link #EXTRA_MESSAGE}; both carry the ringtone type. Setting the
 * default needs the WRITE_SETTINGS grant, which the screens obtain first.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes every extra and action name with the app package so they do not clash with other
     * components' names.
     */
    private static final String PREFIX = "com.elmezo.abdulbasitabdessamadtajwid.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /** ERROR only: what went wrong, as plain text. */
    public static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";
    /** RINGTONE_SET only: the MediaStore URI of the new sound, as a string. */
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";

    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /**
     * Upper limit on blocking the worker thread while waiting for the cache service to connect;
     * past it the track counts as not downloaded.
     */
    private static final long CACHE_BIND_WAIT_MILLIS = 2000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing type reads as -1, which directoryFor sends to the alarms folder like any other
        // unknown value.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);

        // The name is derived before the stream is opened, so the MIME type follows the source's
        // extension, not its content.
        String fileName = fileNameFor(item);
        Uri soundUri;
        // try-with-resources closes the source stream on every path; copy closes the output stream
        // itself.
        try (InputStream in = openAudio(item, folder)) {
            soundUri = store(in, directoryFor(type), fileName, mimeTypeFor(fileName), item.title, type);
        } catch (IOException | RuntimeException e) {
            sendError(type, "Could not copy \"" + item.title + "\": " + e.getMessage());
            return;
        }
        // store returns null only when the MediaStore refused the entry; otherwise the copy either
        // succeeded or threw.
        if (soundUri == null) {
            sendError(type, "Could not add \"" + item.title + "\" to the media store");
            return;
        }

        try {
            // Reached only once the entry exists; if this step fails, the copied sound stays in
            // the shared folder and in the MediaStore.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        } catch (RuntimeException e) {
            // SecurityException without the WRITE_SETTINGS grant.
            sendError(type, "Could not set the default sound: " + e.getMessage());
            return;
        }

        Intent done = new Intent(BROADCAST_RINGTONE_SET);
        done.putExtra(EXTRA_RINGTONE_TYPE, type);
        done.putExtra(EXTRA_RINGTONE_URI, soundUri.toString());
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    private void sendError(int type, String message) {
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_RINGTONE_TYPE, type);
        error.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            // Every type other than ringtone or notification, including -1, lands in Alarms.
            default:
                return Environment.DIRECTORY_ALARMS;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Reading the track

    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset tracks are opened relative to the playlist folder: folder "surah1" with uri
            // "a1.mp3" opens "surah1/a1.mp3", and an empty folder opens the uri from the asset
            // root.
            String path = folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        if (item.isLocal()) {
            return openLocal(item.uri);
        }
        // Anything that is neither an asset nor local is treated as remote and must already be in
        // the cache; nothing is downloaded here.
        String cached = cachedFilePath(item.uri);
        if (cached == null) {
            throw new IOException("not downloaded: " + item.uri);
        }
        return new FileInputStream(cached);
    }

    private InputStream openLocal(String uri) throws IOException {
        if (uri.startsWith("content:")) {
            // openInputStream can return null, and that case is turned into an IOException so the
            // caller handles it like any read failure.
            InputStream in = getContentResolver().openInputStream(Uri.parse(uri));
            if (in == null) {
                throw new IOException("no content at " + uri);
            }
            return in;
        }
        // file: URIs are reduced to their decoded path; anything else is used as a plain path.
        String path = uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri;
        return new FileInputStream(path);
    }

    /**
     * The path of the episode's downloaded file, asked from the running AudioCacheService, or null
     * when that service is not running or holds no file for the URI.
     */
    private String cachedFilePath(final String uri) {
        // The result and the latch are shared with the connection callbacks, which run on the main
        // thread while this worker thread waits.
        final AtomicReference<String> path = new AtomicReference<String>();
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Works only inside this process: the binder is cast to AudioBinder and the
                // service object is read from it.
                AudioCacheService cache = (AudioCacheService) ((AudioBinder<?>) binder).serviceRef.get();
                String local = cache.getLocalPath(uri);
                // The path is used only when the cache reports a local file and that file exists
                // on disk, so a stale cache entry gives null.
                if (cache.hasLocalFile(uri) && new File(local).isFile()) {
                    path.set(local);
                }
                // Counting down on both connect and disconnect releases the waiting thread in
                // either case.
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                connected.countDown();
            }
        };
        // Flags 0: bind only to a running service, never start one with an empty cache.
        if (bindService(new Intent(AudioCacheService.ACTION_START, null, this,
                AudioCacheService.class), connection, 0)) {
            try {
                // The await result is ignored: on timeout, whatever path holds at that moment is
                // returned.
                connected.await(CACHE_BIND_WAIT_MILLIS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the worker thread still sees the interrupt.
                Thread.currentThread().interrupt();
            } finally {
                // Unbinding in finally pairs every successful bind, including after a timeout or
                // an interrupt.
                unbindService(connection);
            }
        }
        return path.get();
    }

    // ---------------------------------------------------------------------------------------------
    // Writing the sound

    /**
     * Copies the audio into the shared folder and enters it in the MediaStore as a sound of the
     * type. Returns its content URI, or null when the MediaStore refused it. From API 29 the
     * MediaStore writes the file (apps may no longer name its path); before, it is written here.
     */
    private Uri store(InputStream in, String directory, String fileName, String mimeType,
            String title, int type) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return insertThroughMediaStore(in, directory, fileName, mimeType, title, type);
        }
        // Before API 29 the shared folder, such as Ringtones under external storage, is created
        // here if it is missing.
        File folder = Environment.getExternalStoragePublicDirectory(directory);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        // A file of the same name already in the folder is truncated and overwritten by the copy.
        File target = new File(folder, fileName);
        try {
            copy(in, new FileOutputStream(target));
        } catch (IOException e) {
            // A partial or empty file is removed before the error propagates, so no broken sound
            // is left behind.
            target.delete();
            throw e;
        }
        return registerFile(target, mimeType, title, type);
    }

    /** Enters a file already in the shared folder. */
    private Uri registerFile(File file, String mimeType, String title, int type) {
        ContentResolver resolver = getContentResolver();
        String path = file.getAbsolutePath();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        ContentValues values = new ContentValues();
        // An empty title falls back to the file name derived by fileNameFor.
        values.put(MediaStore.MediaColumns.TITLE, title.length() > 0 ? title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        putSoundFlags(values, type);
        // DATA gives the absolute path, which is how the MediaStore before API 29 locates a file
        // written by this code.
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        try {
            return resolver.insert(collection, values);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * API 29+: lets the MediaStore create the file in the shared folder and writes into it.
     */
    private Uri insertThroughMediaStore(InputStream in, String directory, String fileName,
            String mimeType, String title, int type) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String relativePath = directory + "/";

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title.length() > 0 ? title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // IS_PENDING 1 hides the entry from other apps while its bytes are written; it is cleared
        // at the end.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        putSoundFlags(values, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // Places the file in the type's folder, e.g. "Ringtones/".
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            return null;
        }
        try {
            // Mode "wt" writes from the start of the file, truncating anything already there.
            copy(in, resolver.openOutputStream(uri, "wt"));
        } catch (IOException | RuntimeException e) {
            // The pending entry is deleted so no empty sound is left, and runtime failures are
            // wrapped so the caller sees only IOException.
            resolver.delete(uri, null, null);
            throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        // Clearing IS_PENDING publishes the finished file to other apps.
        resolver.update(uri, done, null, null);
        return uri;
    }

    private static void putSoundFlags(ContentValues values, int type) {
        // For a known type exactly one of the three flags is true, and the sound is never marked
        // as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KiB chunks and counts the bytes, so a source that yields nothing fails
            // instead of becoming an empty sound.
            byte[] buffer = new byte[8192];
            int n;
            long total = 0;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
            }
            if (total == 0) {
                throw new IOException("the audio is empty");
            }
        } finally {
            // The output stream is always closed here, even on failure; the input stream is left
            // for the caller to close.
            out.close();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Names

    /**
     * The track's title made safe as a file name, with the extension of its source ("mp3" when it
     * has none), e.g. "Al-Fatiha: verse 1" from ".../a1.ogg" gives "Al-Fatiha_ verse 1.ogg".
     */
    static String fileNameFor(AudioItem item) {
        String source = item.uri;
        // The query is cut off first, so a '/' or '.' inside it is never taken for part of the
        // name or extension.
        int query = source.indexOf('?');
        if (query >= 0) {
            source = source.substring(0, query);
        }
        String last = source.substring(source.lastIndexOf('/') + 1);
        String extension = "mp3";
        int dot = last.lastIndexOf('.');
        // An extension counts only when the dot is neither first nor last and at most four
        // characters follow it, so "archive.backup" and ".mp3" keep the default.
        if (dot > 0 && dot < last.length() - 1 && last.length() - dot <= 5) {
            extension = last.substring(dot + 1).toLowerCase(Locale.US);
            last = last.substring(0, dot);
        }
        String base = item.title.trim();
        if (base.length() == 0) {
            base = Uri.decode(last);
        }
        StringBuilder safe = new StringBuilder();
        // Keeps at most 100 characters and turns control characters and characters reserved in
        // file names into '_'.
        for (int i = 0; i < base.length() && safe.length() < 100; i++) {
            char c = base.charAt(i);
            safe.append(c < 0x20 || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        String name = safe.toString().trim();
        // Leading dots are stripped so the file is not hidden; "...intro" becomes "intro".
        while (name.startsWith(".")) {
            name = name.substring(1);
        }
        if (name.length() == 0) {
            // A title made only of dots or spaces ends up as "sound".
            name = "sound";
        }
        return name + "." + extension;
    }

    /** The audio MIME type of the file name's extension; "audio/mpeg" when it has none known. */
    static String mimeTypeFor(String fileName) {
        String mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf('.') + 1));
        // Non-audio results, such as the video type of "mp4", are replaced, so the entry always
        // gets an audio MIME type.
        return mime != null && mime.startsWith("audio/") ? mime : "audio/mpeg";
    }
}
