/*
 * A mutable record whose public fields AudioCacheMap changes under its lock. empty() supplies the
 * defaults, and copy() makes the field-by-field duplicate that getCacheItem hands out and
 * mergeFrom stores, so a later change to one never reaches the other.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

/**
 * One URL's entry in an AudioCacheMap: the name of its cached file inside the map's cache folder,
 * its state, its download progress, and its flag, which is set while its file is downloaded on
 * disk.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public CacheState state = CacheState.READY;
    public int progress;
    public boolean flag;

    /**
     * The entry of a URL that a map doesn't hold: no file name, READY, no progress, no flag.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        item.flag = flag;
        return item;
    }
}
