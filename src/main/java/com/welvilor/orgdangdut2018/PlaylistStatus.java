/*
 * Phases a playlist manager reports: load outcomes such as FRESH, STALE or NOT_FOUND, plus
 * in-progress, done, error and cancelled states for expanding and saving.
 */
package com.welvilor.orgdangdut2018;

/**
 * Status of a playlist manager's last load, expand or save. The names are stored in
 * SharedPreferences and sent as the STATUS extra, so they must not change.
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
