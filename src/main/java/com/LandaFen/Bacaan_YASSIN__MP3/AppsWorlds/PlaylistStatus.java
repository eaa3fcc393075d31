/*
 * Enumerates the request states: UNKNOWN, then loading, expanding and saving, each with its own
 * in-progress constant and outcome constants. Loading and expanding also have a cancelled outcome.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

/**
 * The state of a playlist manager's last request. The names are stored in preferences, so a
 * renamed constant makes stored values unreadable.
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
