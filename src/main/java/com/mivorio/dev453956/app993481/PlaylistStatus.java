package com.mivorio.dev453956.app993481;

/**
 * Where the playlist manager stands with its last LOAD, EXPAND or SAVE. Its name() is stored in the
 * manager's preferences and sent in the STATUS extra, and readers take it back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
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
