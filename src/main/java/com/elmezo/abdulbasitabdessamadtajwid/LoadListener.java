/*
 * Declares the callback a track-info load reports through, along with the fixed integer codes it
 * passes. Zero means success and each negative value names one kind of failure.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

/**
 * Receives the outcome of a {@link TrackInfoTask} on the main thread. A cancelled task does not
 * call back.
 *
 * <p>The code is {@link #OK} with the loaded info, or one of the negative codes with
 * {@link LoadResult#none()}. {@link #ERROR_NO_STATUS_PAGE} and {@link #ERROR_BAD_STATUS_PAGE}
 * describe the stream server, not the moment: asking that server again gives the same answer, so
 * a screen may remember the stream (its lastBadHtml) and stop asking. The other codes may pass.
 */
public interface LoadListener {

    /** The info was loaded. */
    int OK = 0;

    /** The stream server answered, but without a status page (an HTTP error, or not a page). */
    int ERROR_NO_STATUS_PAGE = -1;

    /** The server could not be reached or the connection broke (also a bad URL). */
    int ERROR_UNREACHABLE = -2;

    /** The status page was read but is not a Shoutcast v1 status line. */
    int ERROR_BAD_STATUS_PAGE = -3;

    /** The audio file could not be opened or read for its metadata. */
    int ERROR_UNREADABLE = -4;

    /**
     * Implementations should branch on code before reading result, because every negative code
     * arrives with the shared empty result, whose title is "" and whose numbers are all zero.
     */
    void onInfoLoaded(int code, LoadResult result);
}
