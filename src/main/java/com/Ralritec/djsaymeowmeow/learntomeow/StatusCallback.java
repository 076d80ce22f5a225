package com.Ralritec.djsaymeowmeow.learntomeow;

// SKELETON: to be written for real
public interface StatusCallback {
    void onStatusChanged(String url, CacheItem.CacheState state);
}
