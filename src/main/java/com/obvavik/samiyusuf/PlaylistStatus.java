/*
 * Lists the job states: LOADING, EXPANDING and SAVING while a job runs, each followed by its
 * result, error or cancelled state.
 */
package com.obvavik.samiyusuf;

/**
 * State of a PlaylistManager's last job; name() is kept in its preferences and read back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
