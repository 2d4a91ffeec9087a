/*
 * Names each stage of loading, expanding and saving a playlist, along with its error and cancelled
 * outcomes.
 */
package com.elvabex.tini;

/**
 * Where the playlist manager's work stands; PlaylistManager stores it by name.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING,
    EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
