/*
 * A started service that queues HTTP downloads keyed by source URI on one worker thread and
 * reports each one through local broadcasts. onStartCommand sends CANCEL intents to cancel and all
 * others to start, which records a Download in the concurrent map and submits it to the executor.
 * Each Download moves WAITING, RUNNING, FINISHED by compare-and-set, so exactly one side, either a
 * cancel or the worker, sends its final result. After every command and every finished download,
 * the service asks to stop with the latest start id once the map is empty.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one download at a time. The body goes to TO_PATH plus
 * AudioCacheMap.TEMP_SUFFIX and is renamed to TO_PATH once complete. Each broadcast carries every
 * extra of the request (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, ...)
 * plus its own: DOWNLOADING when the body starts, PROGRESS with PROGRESS_BYTES and TOTAL_BYTES
 * (0 when unknown), then one of DOWNLOADED, CANCELLED or ERROR with ERROR_MESSAGE. CANCEL with
 * FROM_URI stops a running or queued download; for an unknown key it answers CANCELLED at once.
 */
public class FileDownloader extends Service {

    static final String
            ACTION_CANCEL
            = "com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.action.CANCEL";
    static final String
            BROADCAST_DOWNLOADED
            = "com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.broadcast.DOWNLOADED";
    static final String
            BROADCAST_DOWNLOADING
            = "com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.broadcast.DOWNLOADING";
    static final String
            BROADCAST_PROGRESS
            = "com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.broadcast.PROGRESS";
    static final String
            BROADCAST_CANCELLED
            = "com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.broadcast.CANCELLED";
    static final String
            BROADCAST_ERROR
            = "com.elmezo.abdulbasitabdessamadtajwid.FileDownloader.broadcast.ERROR";
    static final String
            EXTRA_FROM_URI
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.FROM_URI";
    static final String
            EXTRA_TO_PATH
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.TO_PATH";
    static final String
            EXTRA_ACCEPT_HEADER
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.ACCEPT_HEADER";
    static final String
            EXTRA_OVERWRITE
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.OVERWRITE";
    static final String
            EXTRA_UNACCEPTABLE_MIME_TYPES
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.UNACCEPTABLE_MIME_TYPES";
    static final String
            EXTRA_PROGRESS_BYTES
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.PROGRESS_BYTES";
    static final String
            EXTRA_TOTAL_BYTES
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.TOTAL_BYTES";
    static final String
            EXTRA_ERROR_MESSAGE
            = "com.elmezo.abdulbasitabdessamadtajwid.extra.ERROR_MESSAGE";

    /**
     * Milliseconds; a connect or single read that exceeds these throws and is reported as ERROR
     * unless the download was cancelled.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    /**
     * Minimum milliseconds between two PROGRESS broadcasts of one download.
     */
    private static final long PROGRESS_INTERVAL = 250;

    /**
     * Keyed by FROM_URI. Added to and read on the main thread, removed on the worker thread, so it
     * must be a concurrent map.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<String, Download>();
    /**
     * A single thread runs one download at a time; later ones wait in its queue in the WAITING
     * state.
     */
    private ExecutorService executor;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    /**
     * stopSelfResult stops only if this is still the newest start id, so a request that arrived
     * meanwhile keeps the service alive.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.handler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.lastStartId = startId;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancel(intent);
        } else {
            start(intent);
        }
        stopIfIdle();
        // If the process is killed, the service is not recreated until a new start command
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Queued downloads answer CANCELLED here and running ones get their connection cut.
        // shutdownNow then interrupts the worker and drops tasks that never started.
        for (Download download : this.downloads.values()) {
            download.cancel();
        }
        this.executor.shutdownNow();
        super.onDestroy();
    }

    private void start(Intent request) {
        String key = request.getStringExtra(EXTRA_FROM_URI);
        // A second request for a key that is queued or running is dropped, so every broadcast
        // carries the first request's extras.
        if (this.downloads.containsKey(key)) {
            return;
        }
        Download download = new Download(request, key, request.getStringExtra(EXTRA_TO_PATH));
        this.downloads.put(key, download);
        this.executor.execute(download);
    }

    private void cancel(Intent request) {
        String key = request.getStringExtra(EXTRA_FROM_URI);
        Download download = this.downloads.get(key);
        if (download != null) {
            download.cancel();
        } else {
            // Nothing runs for it, e.g. a QUEUED state left from an earlier process.
            send(resultIntent(BROADCAST_CANCELLED, request));
        }
    }

    private void stopIfIdle() {
        if (this.downloads.isEmpty()) {
            stopSelfResult(this.lastStartId);
        }
    }

    private Intent resultIntent(String action, Intent request) {
        // Copying all request extras lets receivers tell which download and which file a broadcast
        // is about.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent intent) {
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = resultIntent(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = resultIntent(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        send(intent);
    }

    /**
     * Content-Length as a long, which getContentLength cannot give before API 24; 0 if unknown.
     */
    private static long contentLength(URLConnection connection) {
        // A value such as "5000000000" fits in a long; a negative, zero or non-numeric value gives
        // 0.
        String value = connection.getHeaderField("Content-Length");
        if (value != null) {
            try {
                long length = Long.parseLong(value.trim());
                return length > 0 ? length : 0;
            } catch (NumberFormatException e) {
                // Unknown length.
            }
        }
        return 0;
    }

    private final class Download implements Runnable {

        private static final int WAITING = 0;
        private static final int RUNNING = 1;
        private static final int FINISHED = 2;

        final Intent request;
        final String key;
        final String toPath;
        final AtomicInteger state = new AtomicInteger(WAITING);
        /**
         * Set from the main thread and read by the worker between reads, hence volatile.
         */
        volatile boolean cancelled;
        /**
         * Published by the worker so cancel on another thread can disconnect it. A read blocked on
         * it then throws and, with cancelled set, is reported as CANCELLED.
         */
        volatile HttpURLConnection connection;

        Download(Intent request, String key, String toPath) {
            this.request = request;
            this.key = key;
            this.toPath = toPath;
        }

        /**
         * A waiting download is answered at once; a running one is aborted and answers from its
         * own thread.
         */
        void cancel() {
            this.cancelled = true;
            // Winning this switch means run will later fail its own switch and return without
            // work, so this path alone sends CANCELLED. If the download already finished,
            // connection is null and nothing is sent.
            if (this.state.compareAndSet(WAITING, FINISHED)) {
                // Removes the entry only if it still maps to this object.
                FileDownloader.this.downloads.remove(this.key, this);
                send(resultIntent(BROADCAST_CANCELLED, this.request));
            } else {
                HttpURLConnection current = this.connection;
                if (current != null) {
                    current.disconnect();
                }
            }
        }

        @Override
        public void run() {
            if (!this.state.compareAndSet(WAITING, RUNNING)) {
                return;
            }
            try {
                download();
            } finally {
                // Clearing the map entry in finally also covers throwables that download does not
                // catch. stopIfIdle goes to the main thread, where onStartCommand also reads and
                // updates lastStartId.
                this.state.set(FINISHED);
                FileDownloader.this.downloads.remove(this.key, this);
                FileDownloader.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopIfIdle();
                    }
                });
            }
        }

        private void download() {
            File target = new File(this.toPath);
            File temp = new File(this.toPath + AudioCacheMap.TEMP_SUFFIX);
            // An existing non-empty target counts as done unless OVERWRITE is set. Only DOWNLOADED
            // is sent, with no DOWNLOADING or PROGRESS.
            if (!this.request.getBooleanExtra(EXTRA_OVERWRITE, false)
                    && target.isFile() && target.length() > 0) {
                send(resultIntent(BROADCAST_DOWNLOADED, this.request));
                return;
            }
            HttpURLConnection conn = null;
            InputStream in = null;
            OutputStream out = null;
            boolean complete = false;
            try {
                conn = (HttpURLConnection) new URL(this.key).openConnection();
                this.connection = conn;
                // A cancel that ran before the line above saw no connection to cut, so this check
                // catches it; a later cancel disconnects instead.
                if (this.cancelled) {
                    send(resultIntent(BROADCAST_CANCELLED, this.request));
                    return;
                }
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setRequestProperty("Accept", this.request.getStringExtra(EXTRA_ACCEPT_HEADER));
                // Sends the request. Any code other than 200 becomes an error such as "HTTP 404
                // Not Found".
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    String reason = conn.getResponseMessage();
                    broadcastError(this.request, "HTTP " + code + (reason != null ? " " + reason : ""));
                    return;
                }

                String contentType = conn.getContentType();
                if (contentType != null) {
                    // "Audio/MPEG; charset=x" becomes "audio/mpeg", so the list is matched against
                    // lowercase types without parameters.
                    String mimeType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
                    if (this.request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES)
                            .contains(mimeType)) {
                        broadcastError(this.request, "Unacceptable content type " + mimeType);
                        return;
                    }
                }

                long total = contentLength(conn);
                send(resultIntent(BROADCAST_DOWNLOADING, this.request));
                // Receivers see DOWNLOADING, then a PROGRESS of 0 of total, before the first byte
                // is read.
                broadcastProgress(this.request, 0, total);

                in = conn.getInputStream();
                // The body goes to the temporary name, so a partial file never appears under
                // TO_PATH; any leftover temporary file is truncated.
                out = new FileOutputStream(temp);
                byte[] buffer = new byte[16 * 1024];
                long received = 0;
                long lastProgress = SystemClock.elapsedRealtime();
                int count;
                // Cancellation is checked before each read, so it stops between buffers of up to
                // 16 KiB.
                while (!this.cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    received += count;
                    long now = SystemClock.elapsedRealtime();
                    // Throttles PROGRESS: reads at 0 to 249 ms after the last broadcast send
                    // nothing, and the first read at 250 ms or later sends one.
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        broadcastProgress(this.request, received, total);
                    }
                }
                out.close();
                // Nulling out keeps the finally block from closing it again; closing before rename
                // makes sure all bytes are written.
                out = null;
                if (this.cancelled) {
                    send(resultIntent(BROADCAST_CANCELLED, this.request));
                    return;
                }
                // With total 1000 and received 900 this reports an error. An unknown total of 0
                // skips the check.
                if (total > 0 && received < total) {
                    broadcastError(this.request,
                            "Incomplete download: " + received + " of " + total + " bytes");
                    return;
                }
                // Unthrottled, so receivers always see the final byte count before DOWNLOADED.
                broadcastProgress(this.request, received, total);
                if (!temp.renameTo(target)) {
                    broadcastError(this.request, "Unable to rename " + temp.getAbsolutePath());
                    return;
                }
                complete = true;
                send(resultIntent(BROADCAST_DOWNLOADED, this.request));
            } catch (IOException | RuntimeException e) {
                // The disconnect done by cancel surfaces here as an IOException and is reported as
                // CANCELLED, not ERROR.
                if (this.cancelled) {
                    send(resultIntent(BROADCAST_CANCELLED, this.request));
                } else {
                    String message = e.getMessage();
                    broadcastError(this.request,
                            message != null && message.length() > 0 ? message : e.toString());
                }
            } finally {
                closeQuietly(in);
                closeQuietly(out);
                if (conn != null) {
                    conn.disconnect();
                }
                this.connection = null;
                // Every path except a successful rename removes the temporary file, including
                // cancel, error and the early returns before the file was created.
                if (!complete) {
                    temp.delete();
                }
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing left to do with it.
            }
        }
    }
}
