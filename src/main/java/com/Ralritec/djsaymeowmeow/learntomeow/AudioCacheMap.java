package com.Ralritec.djsaymeowmeow.learntomeow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// SKELETON: to be written for real
public class AudioCacheMap {
    public interface OnDeleteListener {
        void onDeleted(String url, String deletedPath, boolean success);
    }
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    public StatusCallback statusCallback;
    public OnDeleteListener deleteListener;
    public AudioCacheMap(int maxCacheSizeKb, OnDeleteListener deleteListener) { this.deleteListener = deleteListener; }
    public void setItemState(String url, CacheItem.CacheState state) { throw new UnsupportedOperationException(); }
    public void setItemProgress(String url, int progress) { throw new UnsupportedOperationException(); }
    public void setItemProgressState(String url, int progress, CacheItem.CacheState state) { throw new UnsupportedOperationException(); }
    public void setItemFlag(String url, boolean flag) { throw new UnsupportedOperationException(); }
    public void setItemFileName(String url, String fileName) { throw new UnsupportedOperationException(); }
    public CacheItem.CacheState getItemState(String url) { throw new UnsupportedOperationException(); }
    public CacheItem getCacheItem(String url) { throw new UnsupportedOperationException(); }
    public boolean isItemLoaded(String url) { throw new UnsupportedOperationException(); }
    public boolean isItemCached(String url) { throw new UnsupportedOperationException(); }
    public String getItemFilePath(String url) { throw new UnsupportedOperationException(); }
    public String getItemDirectory(String url) { throw new UnsupportedOperationException(); }
    public String getCacheDirectory() { throw new UnsupportedOperationException(); }
    public String generateFileName(String url) { throw new UnsupportedOperationException(); }
    public void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException(); }
    /** Writes the items (for AudioCacheSaver, AudioCacheUpdater). */
    public void write(OutputStream out) throws IOException { throw new UnsupportedOperationException(); }
    /** Adds the items written by write (for AudioCacheLoader, AudioCacheUpdater). */
    public void read(InputStream in) throws IOException { throw new UnsupportedOperationException(); }
}
