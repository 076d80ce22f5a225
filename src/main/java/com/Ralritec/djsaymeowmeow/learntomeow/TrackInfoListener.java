/*
 * Has one method, which delivers the outcome of reading one item's tags.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

/**
 * Hears the track info of one item, on the UI thread. trackInfo is null when the file has no tags.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
