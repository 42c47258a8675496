/*
 * Lists each stage of a playlist load, expand or save job, with its success, error and cancelled
 * outcomes.
 */
package com.rennelin.tembangkenanganmp3;

/**
 * Status of the latest playlist job, stored and broadcast by the playlist manager.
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
