package com.Ralritec.djsaymeowmeow.learntomeow;

// SKELETON: to be written for real
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }
    public String fileName = "";
    public CacheState state = CacheState.READY;
    public int progress;
    public boolean flag;
    public static CacheItem empty() { return new CacheItem(); }
}
