/*
 * Each request has a running value and its outcomes: LOADING with FRESH, STALE, NOT_FOUND and two
 * failures, EXPANDING with three outcomes, SAVING with two. Because the values travel by name,
 * renaming a constant breaks values already stored.
 */
package com.ixlerel.dev14664.app730453;

/**
 * Status of the playlist manager's last LOAD, EXPAND or SAVE request. Stored by name in the
 * manager's preferences and sent by name in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded a saved playlist within the maximum age. */
    FRESH,
    /** The saved playlist is older than the maximum age (or dated in the future). */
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
