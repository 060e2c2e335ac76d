package com.meldetec.doaqunutoffline;

/**
 * Progress of Audio160666_PlaylistManager's load, expand and save work. The name is stored in
 * shared preferences and sent in broadcasts, so constants must not be renamed.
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
