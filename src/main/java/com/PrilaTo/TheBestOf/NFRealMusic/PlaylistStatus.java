/*
 * Each in-progress state (LOADING, EXPANDING, SAVING) has its own outcome constants. Since names
 * are stored and broadcast, renaming a constant breaks reading values saved earlier.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

/**
 * Last state of a PlaylistManager. Its name is kept in the manager's preferences under "STATUS"
 * and carried in the STATUS extra of the manager's broadcasts.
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
