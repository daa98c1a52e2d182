/*
 * Holds one track's reported title and stream-server figures. The fields are set once in the
 * constructor and never change, so a single shared instance can stand for every "nothing known"
 * case.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

/**
 * What a {@link TrackInfoTask} found out about a track: the title the stream or file reports and,
 * for a live stream, the server's status (online flag, listener counts, bitrate in kbit/s).
 * {@link #none()} is the single "nothing known" result; callers compare with it by reference.
 */
public class LoadResult {

    /**
     * The shared empty value. Since none() is compared by reference, a new result built with these
     * same values still does not count as none().
     */
    private static final LoadResult NONE = new LoadResult("", 0, 0, 0, 0, 0, 0);

    /** 1 when a source is feeding the stream, 0 when not. */
    public final int online;
    public final int currentListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** kbit/s; 0 when unknown. */
    public final int bitrate;

    private final String streamTitle;

    /**
     * Package-private, so code outside this package obtains results only through none(); the
     * package's own code builds full stream results with every field.
     */
    LoadResult(String streamTitle, int online, int currentListeners, int peakListeners,
            int maxListeners, int uniqueListeners, int bitrate) {
        this.streamTitle = streamTitle;
        this.online = online;
        this.currentListeners = currentListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
    }

    /** A result with only a title and a bitrate, as an audio file's metadata gives. */
    static LoadResult ofFile(String title, int bitrate) {
        // The online flag and all listener counts are zero, so a file result carries only its
        // title and bitrate.
        return new LoadResult(title, 0, 0, 0, 0, 0, bitrate);
    }

    public static LoadResult none() {
        return NONE;
    }

    /** The title now playing on the stream, or the file's own title; "" when there is none. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
