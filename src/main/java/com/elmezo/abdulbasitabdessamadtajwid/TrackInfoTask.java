/*
 * Base for background track-info loads: execute runs doInBackground, which resets the error code
 * and calls the subclass's load; load reports errors through fail, which stores the code, and
 * onPostExecute passes code and result to the listener on the main thread. The code field is
 * volatile because it is written on the background thread and read on the main thread.
 * readMetadata and release are helpers for loads that use a MediaMetadataRetriever.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Loads information about one track in the background and hands it to a {@link LoadListener} on
 * the main thread. Only the first parameter given to execute is used. A task stopped with
 * cancel(true) does not call back.
 *
 * @param <P> what identifies the track: a URL or an asset file descriptor
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, LoadResult> {

    private final LoadListener listener;
    private volatile int code = LoadListener.OK;

    protected TrackInfoTask(LoadListener listener) {
        this.listener = listener;
    }

    /**
     * Does the work on the background thread. Returns the result, or {@link #fail(int)}'s value.
     */
    protected abstract LoadResult load(P source);

    /** Records an error code and gives the result that goes with it. */
    protected final LoadResult fail(int errorCode) {
        code = errorCode;
        return LoadResult.none();
    }

    @SafeVarargs
    @Override
    protected final LoadResult doInBackground(P... params) {
        code = LoadListener.OK;
        try {
            // Any runtime exception from load, including one from an empty params array, becomes
            // ERROR_UNREADABLE instead of ending the worker.
            return load(params[0]);
        } catch (RuntimeException e) {
            return fail(LoadListener.ERROR_UNREADABLE);
        }
    }

    @Override
    protected final void onPostExecute(LoadResult result) {
        if (!isCancelled()) {
            listener.onInfoLoaded(code, result);
        }
    }

    /**
     * The title and bitrate from a retriever that has its data source set, or none() when it has
     * neither. Releases the retriever.
     */
    static LoadResult readMetadata(MediaMetadataRetriever retriever) {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            int kbps = 0;
            if (bitrate != null) {
                try {
                    // The bitrate is in bits per second; "127500" becomes 127.5 and rounds to 128
                    // kbps.
                    kbps = (int) Math.round(Long.parseLong(bitrate.trim()) / 1000.0);
                } catch (NumberFormatException e) {
                    // An unreadable bitrate leaves kbps at 0.
                }
            }
            title = title != null ? title.trim() : "";
            // A file that reports nothing gives the "nothing known" result.
            return title.length() == 0 && kbps == 0 ? LoadResult.none()
                    : LoadResult.ofFile(title, kbps);
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Exceptions from release are swallowed so that the finally in readMetadata never
            // replaces the result it returns.
            retriever.release();
        } catch (Exception e) {
            // Nothing left to free.
        }
    }
}
