/*
 * Its single method reports each change of an item's state, keyed by the item's URL.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

/**
 * Told by an AudioCacheMap of each change of an item's state, on the thread that made it.
 */
public interface StatusCallback {
    void onStatusChanged(String url, CacheItem.CacheState state);
}
