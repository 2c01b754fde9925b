package com.mivorio.dev614087.app1005583;

/**
 * The state of a playlist manager's last step. The managers store it by name() in their
 * preferences, so renaming a constant breaks values already saved.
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
