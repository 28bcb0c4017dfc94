/*
 * The states a playlist manager can report while loading, expanding or saving, each with its
 * running, success, error and cancelled outcomes.
 */
package com.lordenia.songs;

/**
 * What a playlist manager is doing or last did; the managers keep its name in their preferences.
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
