package com.rallavio.lagu.dj.nofin.asia.remix.mantap;

/**
 * Status of the playlist manager's last job. The names are stored in SharedPreferences, so they
 * must not change.
 */
public enum PlaylistStatus {
    /**
     * New constants can be added; renaming or removing one breaks stored values.
     */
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
