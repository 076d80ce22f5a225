/*
 * Carries what a TrackLookup found to its listener; the field is final.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

/**
 * What a TrackLookup found: the file's tags, null when it has none.
 */
public class TrackLookupResult {
    public final TrackInfo trackInfo;

    public TrackLookupResult(final TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
