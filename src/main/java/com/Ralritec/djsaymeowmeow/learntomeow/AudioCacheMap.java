/*
 * Holds the download state of each audio URL in an insertion-ordered map guarded by the object's
 * own monitor. The setters change items under the lock and fire statusCallback afterwards, and
 * only when the state actually changed. setItemFlag also enforces the size limit: it clears flags
 * oldest first and deletes those files through FileDeleteTask. write and read store the items as a
 * JSON array. mergeFrom copies another map's items in, taking the other map's lock and then this
 * map's lock, never both at once.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Maps audio URLs to their CacheItems. The main thread and the worker services share maps, so
 * every access to the items holds the map's lock; callbacks run after it is released.
 *
 * <p>Items keep the order in which their files arrived (setItemFlag with true moves an item to
 * the end), so the size limit deletes the oldest files first. write and read keep that order.</p>
 */
public class AudioCacheMap {
    public interface OnDeleteListener {
        void onDeleted(String url, String deletedPath, boolean success);
    }

    /**
     * Holds nothing. AudioCacheService replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of each change of an item's state. Set by AudioCacheService, read on any thread.
     */
    public volatile StatusCallback statusCallback;
    /**
     * Told on the main thread of each file that the size limit deleted, or failed to delete.
     */
    public volatile OnDeleteListener deleteListener;

    /**
     * A limit in kibibytes that setItemFlag multiplies by 1024 as a long; for example, 50 gives
     * 51200 bytes.
     */
    private final int maxCacheSizeKb;
    /**
     * Insertion order serves as age: setItemFlag removes and re-puts an item to make it the
     * newest, and eviction walks from the head. The other setters reuse the existing entry, so
     * they leave the order unchanged.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxCacheSizeKb, OnDeleteListener deleteListener) {
        this.maxCacheSizeKb = maxCacheSizeKb;
        this.deleteListener = deleteListener;
    }

    /**
     * The item of url, added when the map lacks it. The caller holds the lock.
     */
    private CacheItem item(String url) {
        // Because the item is created here, the progress, name and state setters add an unknown
        // URL rather than fail; a new item goes to the end of the order.
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    /**
     * Sets the state and says whether it changed; an added item counts as changed. The caller
     * holds the lock.
     */
    private boolean putState(String url, CacheItem.CacheState state) {
        // This must be checked before item() adds the entry, because after that containsKey is
        // always true.
        boolean added = !items.containsKey(url);
        CacheItem item = item(url);
        // For example, a new URL set to READY reports a change even though empty() is already
        // READY, so listeners hear of every new item.
        boolean changed = added || item.state != state;
        item.state = state;
        return changed;
    }

    private void stateChanged(String url, CacheItem.CacheState state) {
        // The volatile field is read once into a local, so a reassignment between the null check
        // and the call cannot make it call null.
        StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(url, state);
        }
    }

    public void setItemState(String url, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            changed = putState(url, state);
        }
        if (changed) {
            stateChanged(url, state);
        }
    }

    /**
     * This changes only progress and fires no callback; listeners see progress only through
     * getCacheItem or a later state change.
     */
    public synchronized void setItemProgress(String url, int progress) {
        item(url).progress = progress;
    }

    /**
     * Progress and state are written in one locked step, so no reader sees the new progress with
     * the old state.
     */
    public void setItemProgressState(String url, int progress, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            item(url).progress = progress;
            changed = putState(url, state);
        }
        if (changed) {
            stateChanged(url, state);
        }
    }

    /**
     * Setting the flag (the file has arrived) moves the item to the end, then applies the size
     * limit: past maxCacheSizeKb in all, the oldest cached files lose their flag until the rest
     * fit, and each is deleted with a FileDeleteTask that tells deleteListener.
     */
    public void setItemFlag(String url, boolean flag) {
        final List<String[]> evicted = new ArrayList<>();
        synchronized (this) {
            // Removing the item and putting it back moves it to the end whether flag is set or
            // cleared; a missing item is created first.
            CacheItem item = items.remove(url);
            if (item == null) {
                item = CacheItem.empty();
            }
            item.flag = flag;
            items.put(url, item);
            if (flag) {
                // The total is measured from the files on disk, not from stored sizes; File.length
                // gives 0 for a missing file, so such an item adds nothing.
                long totalBytes = 0;
                for (CacheItem cached : items.values()) {
                    if (cached.flag) {
                        totalBytes += new File(getCacheDirectory(), cached.fileName).length();
                    }
                }
                // Walks from the oldest entry. Example: with a 100 KB limit (102400 bytes) and
                // flagged files of 60, 50 and 40 KB in that order, the total is 153600; the 60 KB
                // file is unflagged, 92160 bytes remain, and the loop stops. The item just added
                // is last, so it is evicted only when everything older is gone and it alone
                // exceeds the limit.
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    if (totalBytes <= maxCacheSizeKb * 1024L) break;
                    CacheItem oldest = entry.getValue();
                    if (oldest.flag) {
                        File file = new File(getCacheDirectory(), oldest.fileName);
                        totalBytes -= file.length();
                        oldest.flag = false;
                        // Only the URL and path are collected under the lock; the deletes and
                        // listener calls happen after the lock is released.
                        evicted.add(new String[] {entry.getKey(), file.getPath()});
                    }
                }
            }
        }
        for (final String[] urlAndPath : evicted) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    // The listener is read when the task completes, so whichever listener is
                    // attached at that moment is the one told.
                    OnDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(urlAndPath[0], urlAndPath[1], success);
                    }
                }
            }).execute(urlAndPath[1]);
        }
    }

    /**
     * fileName is a name inside getCacheDirectory().
     */
    public synchronized void setItemFileName(String url, String fileName) {
        item(url).fileName = fileName;
    }

    public CacheItem.CacheState getItemState(String url) {
        return getCacheItem(url).state;
    }

    /**
     * A copy of the item, or CacheItem.empty() for a URL the map doesn't hold.
     */
    public synchronized CacheItem getCacheItem(String url) {
        CacheItem item = items.get(url);
        // Callers get a copy, so changing it never reaches the map or bypasses the lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isItemLoaded(String url) {
        return items.containsKey(url);
    }

    /**
     * True when the map holds url and its file has been downloaded.
     */
    public synchronized boolean isItemCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.flag;
    }

    /**
     * "" for a URL the map doesn't hold or that has no file name yet.
     */
    public synchronized String getItemFilePath(String url) {
        CacheItem item = items.get(url);
        if (item == null || item.fileName.length() < 1) return "";
        return new File(getCacheDirectory(), item.fileName).getPath();
    }

    /**
     * The folder of the URL's file, or "" for a URL the map doesn't hold.
     */
    public String getItemDirectory(String url) {
        return isItemLoaded(url) ? getCacheDirectory() : "";
    }

    /**
     * The app's folder on the external storage (a map gets no Context to ask for one).
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.Ralritec.djsaymeowmeow.learntomeow/cache/audio").getPath();
    }

    /**
     * A new, unique file name that keeps the extension of the URL's file, if it has one.
     */
    public String generateFileName(String url) {
        // getFileExtensionFromUrl gives an empty extension when it finds none, hence the length
        // test; for example, a URL ending in a.mp3 gives a random UUID followed by .mp3.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String name = UUID.randomUUID().toString();
        return extension.length() > 0 ? name + "." + extension : name;
    }

    /**
     * Adds copies of the other map's items, replacing those of the same URLs.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) return;
        // The copies are made under the other map's lock and added under this one's, so the two
        // locks are never held together.
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /**
     * Writes all items as a JSON array, UTF-8. The stream is flushed, not closed.
     */
    public void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("url", entry.getKey())
                            .put("fileName", item.fileName)
                            .put("state", item.state.name())
                            .put("progress", item.progress)
                            .put("flag", item.flag));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The writer is not closed, because that would close out, which belongs to the caller; the
        // flush is needed because OutputStreamWriter buffers.
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        writer.write(array.toString());
        writer.flush();
    }

    /**
     * Adds the items that write wrote, replacing those of the same URLs. Nothing is added when the
     * text can't be read as such items.
     */
    public void read(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, "UTF-8");
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            text.append(buffer, 0, count);
        }
        // The parsed items are collected locally and added under the lock only at the end, so the
        // lock is not held while the stream is read.
        LinkedHashMap<String, CacheItem> read = new LinkedHashMap<>();
        try {
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                item.fileName = object.getString("fileName");
                // valueOf throws IllegalArgumentException for a name that is not in CacheState,
                // and the catch turns that into IOException as well.
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.progress = object.getInt("progress");
                item.flag = object.getBoolean("flag");
                read.put(object.getString("url"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        synchronized (this) {
            items.putAll(read);
        }
    }
}
