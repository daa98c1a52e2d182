/*
 * States of the three playlist operations (load, expand, save). Each has an in-progress, a success
 * and an error value, and load and expand also have a cancelled one. Because the names are
 * persisted, renaming a constant makes valueOf fail on stored values.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

/**
 * Progress and outcome of the playlist managers' load, expand and save requests. The names are
 * stored in SharedPreferences and sent as broadcast extras, and read back with valueOf.
 */
public enum PlaylistStatus {
    /** Nothing has been recorded yet. */
    UNKNOWN,

    LOADING,
    /** The saved playlist was read and is young enough to use. */
    FRESH,
    /** The saved playlist was read but is older than the requested maximum age. */
    STALE,
    /** There is no saved playlist file. */
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,

    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,

    SAVING,
    SAVED,
    ERROR_SAVING
}
