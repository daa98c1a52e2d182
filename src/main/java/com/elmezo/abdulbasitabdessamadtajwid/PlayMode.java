package com.elmezo.abdulbasitabdessamadtajwid;

/**
 * How a remote episode is played. The constant names are stored as preference values
 * (DEFAULT_PLAY_MODE), so renaming one breaks saved settings.
 */
public enum PlayMode {
    /** Play the episode while it is being fetched. */
    STREAM,
    /** Download the episode first, then play the local copy. */
    DOWNLOAD
}
