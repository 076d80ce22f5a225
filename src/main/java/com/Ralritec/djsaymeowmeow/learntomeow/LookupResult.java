/*
 * Carries what a LookupRequest found to its listener; the field is fixed at construction.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

/**
 * What a LookupRequest found: the file's tags, null when it has none.
 */
public class LookupResult {
    public final TrackInfo trackInfo;

    public LookupResult(final TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
