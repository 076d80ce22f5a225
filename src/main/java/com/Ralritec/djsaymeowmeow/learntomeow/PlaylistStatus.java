/*
 * Lists each phase and outcome a playlist manager reports, grouped by load, expand and save; since
 * names are stored and broadcast, each constant's name is part of that data.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

/**
 * Status of a playlist manager's last LOAD, EXPAND or SAVE. The managers store its name in their
 * shared preferences and send it in their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
