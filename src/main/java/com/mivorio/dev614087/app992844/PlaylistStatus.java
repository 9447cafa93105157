/*
 * The steps a playlist manager goes through while loading, expanding and saving, with the outcome
 * of each step.
 */
package com.mivorio.dev614087.app992844;

/** What a playlist manager last did with its playlist; stored under its preferences' STATUS key. */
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
