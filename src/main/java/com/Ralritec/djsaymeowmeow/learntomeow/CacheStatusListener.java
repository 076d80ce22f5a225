/*
 * Declares the four setters through which a cache item's flag, download progress and state are
 * changed, each keyed by the item's key or URL.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

/**
 * The item setters of a cache, which AudioCacheService implements by passing them to its current
 * AudioCacheMap.
 */
public interface CacheStatusListener {
    void setItemFlag(String key, boolean flag);
    void setItemProgress(String url, int progress);
    void setItemProgressState(String url, int progress, CacheItem.CacheState state);
    void setItemState(String url, CacheItem.CacheState state);
}
