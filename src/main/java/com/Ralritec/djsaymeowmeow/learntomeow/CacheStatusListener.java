package com.Ralritec.djsaymeowmeow.learntomeow;

// SKELETON: to be written for real
public interface CacheStatusListener {
    void setItemFlag(String key, boolean flag);
    void setItemProgress(String url, int progress);
    void setItemProgressState(String url, int progress, CacheItem.CacheState state);
    void setItemState(String url, CacheItem.CacheState state);
}
