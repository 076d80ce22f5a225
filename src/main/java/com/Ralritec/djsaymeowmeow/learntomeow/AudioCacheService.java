/*
 * Keeps the in-memory map of cached audio items for the open cache file, and drives the helper
 * services that download files and that load, save and update cache files. Requests arrive as
 * onStartCommand actions or as calls through the binder. FileDownloader results come back as local
 * broadcasts, which FileDownloaderReceiver turns into item states, pending-URL tracking and
 * notification updates. Maps reach the saver through the static registry keyed by file name, and
 * loaded maps are read back from it on LOADED. One save and one load are tracked at a time. When
 * the last active download ends, unsaved changes are saved and foreground mode stops.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Manages the audio download cache and the files its cache maps are saved to
public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * Passed as the size argument to every AudioCacheMap this class constructs, and returned by
     * getMaxCacheSize.
     */
    private static final int MAX_CACHE_SIZE_KB = 1024;

    /**
     * Static, so it is shared by every instance and by other classes through registerCacheMap and
     * getCacheMap, keyed by cache file name. It stays null until the first registration, so
     * getCacheMap returns null before then. It holds maps that are not current, which lets
     * switchFile reuse a map instead of loading its file again.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Name of the cache file that cacheMap belongs to, or empty before the first switchFile. It is
     * sent with each download so that downloader broadcasts can be matched back to the current
     * cache or to another file.
     */
    private String currentFileName = "";
    /**
     * Name of a file to load once the save in progress ends. The saver receiver starts that load
     * on SAVED, CANCELLED or ERROR, and it is cleared as soon as a load for that name starts.
     */
    private String queuedFileName = "";
    /**
     * URLs handed to FileDownloader that have not yet reported an end. It is created on demand by
     * addPendingDownload and set back to null whenever the last entry is removed, so every reader
     * checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * File whose save is in progress. A second save of the same name is skipped, saver broadcasts
     * for other names are ignored, and it resets to "" when the save ends or in onCreate and
     * onDestroy.
     */
    private String savingFileName;
    /**
     * File whose load is in progress. It blocks a duplicate load of the same name, and loader
     * CANCELLED, ERROR and FILE_NOT_FOUND broadcasts act only when they match it.
     */
    private String loadingFileName;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Wall-clock millis of the last item status change or merge. Together with lastSaveTime it
     * decides whether there is anything to save.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that reported SAVED, copied from saveStartTime, not the time the
     * save finished.
     */
    private long lastSaveTime;
    /**
     * When the save in progress started. SAVED makes it lastSaveTime.
     */
    private long saveStartTime;
    /**
     * Built once and reused, so progress updates change the same builder that the foreground
     * notification came from.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads started with a foreground notification and not yet ended. Each end broadcast
     * decrements it and clamps it at zero. Reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloadCount;

    /**
     * The four receivers are registered in onCreate and unregistered in onDestroy. The null checks
     * there keep each one from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When set, it gets each item status change after the STATUS_CHANGE broadcast has gone out.
     */
    private StatusCallback statusListener;
    private NotificationManager notificationManager;

    /**
     * Package-private accessor for the per-map size limit.
     */
    static int getMaxCacheSize() {
        return MAX_CACHE_SIZE_KB;
    }

    /**
     * A null or empty name is ignored, and a null map removes the entry for that name. The
     * registry is created lazily on the first call.
     */
    public static void registerCacheMap(String filename, AudioCacheMap aCacheMap) {
        if (filename == null || filename.length() < 1) return;
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry != null) {
            if (aCacheMap != null) {
                cacheRegistry.put(filename, aCacheMap);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or before any map has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(filename);
            }
        }
        return null;
    }

    /**
     * Writes "notfound_" plus the file name as true into this service's private preferences.
     * mergeAndDeleteFile reads that key and returns early for such names. It is set after a merge
     * deletes the file and when a merge load reports FILE_NOT_FOUND.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * This setter and the next three delegate to cacheMap and do nothing once onDestroy has set it
     * to null, so callbacks that arrive late cannot throw here.
     */
    public void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(key, flag);
        }
    }

    public void setItemProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setItemProgress(url, progress);
        }
    }

    public void setItemProgressState(String url, int progress, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setItemProgressState(url, progress, state);
        }
    }

    public void setItemState(String url, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setItemState(url, state);
        }
    }

    /**
     * Registers the map under the file name before the saver starts, so the saver service can look
     * it up by name. It then records savingFileName and the start time, which the SAVED broadcast
     * later turns into lastSaveTime. While the same name is already saving, the call returns
     * early, and changes made meanwhile wait for a later saveIfChanged.
     */
    private void startCacheSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() < 1 || map == null) return;
        if (filename.equals(savingFileName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, map);
        intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FILENAME", filename);
        savingFileName = filename;
        saveStartTime = System.currentTimeMillis();
        // ContextCompat calls startForegroundService on API 26 and above and startService below
        // that.
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * Starts AudioCacheLoader unless the same name is already loading. Only one name is tracked,
     * so loading a different file replaces loadingFileName, and broadcasts from the earlier load
     * no longer match it. If this name was queued, the queue is cleared.
     */
    final void startCacheLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FILENAME", filename);
            loadingFileName = filename;
            AudioCacheService.this.startService(intent);
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Tells in-process listeners that a cache file was loaded or merged. Like every broadcast here
     * it goes through LocalBroadcastManager, and it carries CATEGORY_DEFAULT, so a receiver's
     * filter must list that category to match.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Ralritec.djsaymeowmeow.learntomeow.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Delete listener for async operations ..
    private AudioCacheMap.OnDeleteListener deleteListener = new AudioCacheMap.OnDeleteListener() {
        // Passed to every AudioCacheMap this service creates and attached to each reused map. It
        // turns the map's deletion results into DELETED broadcasts, or into ERROR broadcasts that
        // carry a message naming the path.
        @Override
        public final void onDeleted(String url, String deletedPath, boolean success) {
            if (success) {
                broadcastDeleted(url,deletedPath);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, deletedPath));
            }
        }
    };

    /**
     * Declared after deleteListener because field initializers run in textual order. Moved above
     * it, the constructor would receive null. This is the current map; it is replaced on file
     * switches and merges and set to null in onDestroy.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(MAX_CACHE_SIZE_KB, deleteListener);

    // Item update listener ..
    private StatusCallback cacheStatusListener = new StatusCallback() {
        // Stamps lastChangeTime so that hasUnsavedChanges sees the change, sends STATUS_CHANGE,
        // and then forwards the change to statusListener if one is set.
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(url, state);
            if (statusListener != null) {
                statusListener.onStatusChanged(url, state);
            }
        }
    };

    /**
     * Reports that the file at path now holds the download of url.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Ralritec.djsaymeowmeow.learntomeow.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FROM_URI", url);
        intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that the cached file for url at deletedPath was removed.
     */
    final void broadcastDeleted(String url, String deletedPath) {
        Intent intent = new Intent();
        intent.setAction("com.Ralritec.djsaymeowmeow.learntomeow.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FROM_URI", url);
        intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.TO_PATH", deletedPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by downloadFile instead of starting a download when the item is cached and its file
     * exists.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Ralritec.djsaymeowmeow.learntomeow.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FROM_URI", url);
        intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that a save or load of the named cache file was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Ralritec.djsaymeowmeow.learntomeow.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE extra, used when there is
     * no message to pass on.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Ralritec.djsaymeowmeow.learntomeow.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The state travels as its enum name, so receivers map it back with CacheState.valueOf. The
     * FILE extra holds the item URL.
     */
    private void broadcastStatusChange(String url, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.Ralritec.djsaymeowmeow.learntomeow.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.STATUS", state.name());
        intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, but adds a readable message and the file or
     * URL it concerns.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.Ralritec.djsaymeowmeow.learntomeow.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URL or when nothing is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * An ArraySet holds each URL once, so adding the same URL again from downloadFile and from the
     * DOWNLOADING broadcast keeps a single entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Looks for file in local filesystem;
     * If not found, downloads file from server & saves a copy on the local filesystem
     * @param fromUri the address of the file to download
     * @return true if the item is already cached, already pending or has been queued, false otherwise
     */
    public final boolean downloadFileDefault(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * The channel id "audio_cache" matches the channel that onCreate creates on API 26 and above.
     * The ongoing, alert-once builder is created lazily and then shared by every download.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Counts one more active download. Each call re-posts the same notification id, so a single
     * notification stands for all downloads.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns true when the URL is already pending, when it is cached and its file still exists,
     * or when it has been handed to FileDownloader. It returns false for a null or empty URL, a
     * null map, or when NetworkUtils.canDownload refuses. A cached entry whose file has gone falls
     * through to a fresh download. With overwrite set, the cache check is skipped entirely.
     */
    public final boolean downloadFile(String url, boolean overwrite, boolean resume, PendingIntent pendingIntent) {
        // Already being downloaded
        if (isPendingDownload(url)) {
            // True because we know it's being taken care of, regardless of the specifics
            return true;
        }
        if (cacheMap != null && url != null && url.length() > 0) {
            // If file is already downloaded, broadcast item already exists & exit ..
            if (!overwrite && cacheMap.isItemCached(url)) {
                String filePath = cacheMap.getItemFilePath(url);
                if (new File(filePath).exists()) {
                    // The file is present, so the item is set back to READY before the
                    // ALREADY_IN_CACHE broadcast.
                    cacheMap.setItemState(url, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(url, filePath);
                    return true;
                }
            }
            // See if it's okay to download anything right now
            if (!NetworkUtils.canDownload()) return false;
            // Set notification message, once a download is sure to be handed on
            startForegroundNotification(
                getNotificationBuilder()
                .setContentText("")
                .build()
            );
            // QUEUED comes before the downloader starts, and it is one of the two states that
            // cancelDownload accepts.
            cacheMap.setItemState(url, CacheItem.CacheState.QUEUED);
            File cacheDirectory = new File(cacheMap.getCacheDirectory());
            // mkdirs returns false if the directory already exists, and that result is not needed
            // here.
            cacheDirectory.mkdirs();
            String toFileName = cacheMap.generateFileName(url);
            // Stores the generated name on the item, so getItemFilePath on the next lines yields
            // the target path that is sent as TO_PATH.
            cacheMap.setItemFileName(url, toFileName);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FROM_URI", url);
            intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.TO_PATH", cacheMap.getItemFilePath(url));
            intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.AUTOPLAY", resume);
            // The downloader's broadcasts echo this name back, which lets FileDownloaderReceiver
            // tell whether a result belongs to the current cache or to another cache file.
            intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null) {
                intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.AUTOPLAY_INTENT", pendingIntent);
            }
            intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimes = new ArrayList<>();
            unacceptableMimes.add("text/html");
            intent.putStringArrayListExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
            startService(intent);
            // Tracked as pending only after the request is sent. A second downloadFile for the
            // same URL then returns true without queuing again.
            addPendingDownload(url);
            return true;
        }
        return false;
    }

    /**
     * Returns true whenever the item is cached, whether or not a file or path exists. It returns
     * false for an uncached item, a null map, an empty URL, or when NetworkUtils.canDownload
     * refuses. An existing file is deleted off the calling thread, and the item is updated when
     * the task completes. A cached item with an empty path returns true with nothing changed.
     */
    public final boolean deleteCachedItem(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            // See if it's okay to delete anything
            if (!NetworkUtils.canDownload()) return false;
            if (cacheMap.isItemCached(url)) {
                final String deletedPath = cacheMap.getItemFilePath(url);
                if (deletedPath!= null && deletedPath.length() > 0) {
                    if (new File(deletedPath).exists()) {
                        FileDeleteTask deleteFileTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    // The flag is cleared once the file is gone. DOWNLOADED sets
                                    // it again.
                                    // It may run after onDestroy, so the null-safe setters are used.
                                    setItemFlag(url, false);
                                    setItemState(url, CacheItem.CacheState.READY);
                                    broadcastDeleted(url, deletedPath);
                                } else {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, deletedPath));
                                }
                            }
                        });
                        deleteFileTask.execute(deletedPath);
                    } else {
                        // The file is already gone: the flag is cleared and the state reset at
                        // once, and no DELETED broadcast is sent.
                        cacheMap.setItemFlag(url, false);
                        cacheMap.setItemState(url, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" once onDestroy has set cacheMap to null.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a CANCEL request. The pending entry and the count are
     * not changed here; they are released when FileDownloader answers with its CANCELLED
     * broadcast.
     */
    public final void cancelDownload(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheItem.CacheState state = cacheMap.getItemState(url);
            // Only queued or running downloads can be cancelled
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.Ralritec.djsaymeowmeow.learntomeow.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FROM_URI", url);
                intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    public final boolean isItemLoaded(String url) {
        return cacheMap != null && cacheMap.isItemLoaded(url);
    }

    public final boolean isItemCached(String url) {
        return cacheMap != null && cacheMap.isItemCached(url);
    }

    /**
     * Gives CacheItem.empty() instead of null when there is no map, so callers need no null check.
     */
    public final CacheItem getCacheItem(String url) {
        return cacheMap != null ? cacheMap.getCacheItem(url) : CacheItem.empty();
    }

    public final String getItemFilePath(String url) {
        return cacheMap != null ? cacheMap.getItemFilePath(url) : "";
    }

    public final String getItemDirectory(String url) {
        return cacheMap != null ? cacheMap.getItemDirectory(url) : "";
    }

    /**
     * Returns early for the current file and for names that preferences mark as not found, which
     * includes files already merged. Otherwise the loader runs with MERGE_AND_DELETE. Its LOADED
     * broadcast makes the loaded map current, merges the old current items into it, registers it
     * under the current name, and deletes the loaded file.
     */
    public final void mergeAndDeleteFile(String filename) {
        if (filename.length() < 1) return;
        boolean fileDoesntExist = false;
        if (filename.length() > 0) {
            SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                fileDoesntExist = sp.getBoolean("notfound_" + filename, false);
            }
        }
        if (fileDoesntExist) return;
        // Don't do anything if filename == current file
        if (filename.equals(currentFileName)) return;
        // Start an async load to merge the other cache content & delete the old file
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FILENAME", filename);
        intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Example: with "a" current, switchFile("b") registers and saves the map of "a", then switches
     * to "b", reusing a registered map or starting a fresh one and loading it. With no current
     * file, the existing contents are kept and attached to "b" instead. An empty name or the
     * current name does nothing.
     */
    public final void switchFile(String filename) {
        // Save current cache file
        if (filename.length() < 1) return;
        if (cacheMap != null) {
            // Already the current file
            if (filename.equals(currentFileName)) return;
            if ((currentFileName != null) && (currentFileName.length() > 0)) {
                // register currently open cache map
                registerCacheMap(currentFileName, cacheMap);
                // save currently open cache map
                saveCacheFile(currentFileName);
            } else {
                // No current file yet: keep the current contents in the requested file
                switchCurrentFile(filename, true);
                return;
            }
        }
        // switch to requested file
        switchCurrentFile(filename, false);
    }

    /**
     * For an unregistered file, a fresh map (with sync, the current one) becomes current
     * immediately and a load starts. The LOADED broadcast for that name calls back here with sync
     * true, which merges the current contents into the loaded map.
     */
    private void switchCurrentFile(String filename, boolean sync) {
        // Try to get cache from the existing registry
        AudioCacheMap requestedMap = getCacheMap(filename);
        // If there is no registered cache map for this file,
        if (requestedMap == null) {
            // Set up default cache map for a new filename, unless syncing keeps the current one
            if (!sync) {
                // A fresh map gets deleteListener through its constructor. Its status callback is
                // set on the next line.
                cacheMap = new AudioCacheMap(MAX_CACHE_SIZE_KB, deleteListener);
            }
            cacheMap.statusCallback = cacheStatusListener;
            // Registered before the load starts, so a later switch to this name finds this map
            // instead of creating another.
            registerCacheMap(filename, cacheMap);
            // Load file
            startCacheLoader(filename);
        } else {
            // Reuse the registered cache map
            requestedMap.deleteListener = deleteListener;
            requestedMap.statusCallback = cacheStatusListener;
            // When syncing, don't drop the existing cacheMap .. add its contents to the requested one
            if (sync && (cacheMap != null) && (requestedMap != cacheMap)) {
                // The loaded or registered map takes in the items of the map it replaces, so items
                // added before the load finished are kept.
                requestedMap.mergeFrom(cacheMap);
            }
            cacheMap = requestedMap;
        }
        // Set on both paths, so a LOADED broadcast that arrives afterwards for this name takes the
        // current-file branch in AudioCacheLoaderReceiver.
        currentFileName = filename;
    }

    /**
     * An empty name, which onStartCommand can pass when no file is current, is ignored by
     * startCacheSaver.
     */
    private void saveCacheFile(String filename) {
        // Save the current cache map under the given filename
        startCacheSaver(filename, cacheMap);
    }

    /**
     * Example: a change at 1000 ms and a save that started at 900 ms leave lastSaveTime at 900,
     * which is below 1000, so there are unsaved changes. A change made during a save still counts,
     * because the save's start time is used.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves under currentFileName, so with no current file nothing happens.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startCacheSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which writes a finished download into a cache file
     * that was not current. On SAVED it fires any autoplay intent, releases a pending URL together
     * with its share of activeDownloadCount, and broadcasts DOWNLOADED. CANCELLED and ERROR only
     * release the pending URL and the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.KEY");
                if (fromUri == null || fromUri.length() < 1) return;
                String toPath = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.PATH");
                // Start playback if it was requested
                boolean autoplay = intent.getBooleanExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent resumePendingIntent = intent.getParcelableExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.AUTOPLAY_INTENT");
                    if (resumePendingIntent != null) {
                        try {
                            // send throws CanceledException when the PendingIntent can no longer
                            // be used. The exception is dropped, so the rest of the handling still
                            // runs.
                            resumePendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // DO NOTHING
                        }
                    }
                }
                if (isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    --activeDownloadCount;
                    // Clamping keeps stray end broadcasts from pushing the count below zero. At
                    // zero, pending changes are saved before foreground mode ends.
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        // Save any changes
                        saveIfChanged();
                        // Stop foreground service
                        stopForeground(true);
                    }
                } else {
                    // The URL was not pending here, so DOWNLOADED is broadcast without touching
                    // the download count.
                    broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.KEY");
                if (fromUri == null || fromUri.length() < 1) return;
                // Stop tracking the cancelled download
                if (isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        // Save any changes
                        saveIfChanged();
                        // No active downloads, so stop foreground
                        stopForeground(true);
                    }
                }
            } else if ("com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.KEY");
                if (fromUri == null || fromUri.length() < 1) return;
                // Stop tracking the failed download
                if (isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        // Save any changes
                        saveIfChanged();
                        // No active downloads, so stop foreground
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts for savingFileName. Each of SAVED, CANCELLED and ERROR clears it and
     * starts any queued load. Only SAVED moves lastSaveTime, so after a failed or cancelled save
     * the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The save's start time: changes made while it ran still count as unsaved.
                    // hasUnsavedChanges compares lastChangeTime against this value.
                    lastSaveTime = saveStartTime;
                    // Tells in-process listeners that the save finished.
                    broadcastSaved(filename);
                    savingFileName = "";
                    // Load the next requested cache location if there's one queued
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startCacheLoader(queuedFileName);
                        // startCacheLoader clears the queue itself when it starts a load. This
                        // line also clears it when the loader skipped because that name was
                        // already loading.
                        queuedFileName = "";
                    }
                }
            } else if ("com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    // Load the next requested cache location if there's one queued
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startCacheLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // Load the next requested cache location if there's one queued
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startCacheLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Sent once per successful save, carrying the cache file's name.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Ralritec.djsaymeowmeow.learntomeow.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED takes one of three paths. A merge load folds the current items into the loaded map
     * and deletes the loaded file. A load of the current file attaches listeners and merges. A
     * load of another file only ends the tracked load. CANCELLED, FILE_NOT_FOUND and ERROR end the
     * tracked load and report it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // MERGE_AND_DELETE marks loads started by mergeAndDeleteFile.
                    boolean sync = intent.getBooleanExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.MERGE_AND_DELETE", false);
                    if (sync) {
                        boolean broadcast = false;
                        // Don't do anything if filename == currentFileName
                        if ((filename.length() > 0) && !(filename.equals(currentFileName))) {
                            // Get cache map for filename & merge.  The load is complete at this point.
                            AudioCacheMap requestedMap = getCacheMap(filename);
                            // The loaded map is looked up by name in the registry. If none is
                            // there, nothing is merged and no LOADED broadcast is sent.
                            if (requestedMap != null) {
                                // Attach this service's listeners
                                requestedMap.deleteListener = deleteListener;
                                requestedMap.statusCallback = cacheStatusListener;
                                if ((requestedMap != cacheMap) && (cacheMap != null)) {
                                    requestedMap.mergeFrom(cacheMap);
                                }
                                // The loaded map becomes current and is registered under
                                // currentFileName, so the merged contents belong to the current
                                // file from now on.
                                cacheMap = requestedMap;
                                // Register the merged map under the current file
                                registerCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, and the file is deleted there off the calling
                                // thread.
                                File deleteFile = getFileStreamPath(filename);
                                String deletedPath = deleteFile.getAbsolutePath();
                                if (deleteFile.exists()) {
                                    FileDeleteTask deleteFileTask = new FileDeleteTask(new FileDeleteCallbackImpl(AudioCacheService.this, deletedPath));
                                    deleteFileTask.execute(deletedPath);
                                }
                                // Marked even when the delete task is still running, so a later
                                // mergeAndDeleteFile for the same name returns early.
                                AudioCacheService.markFileNotFound(AudioCacheService.this, filename);
                                // Remove registry entry for merged file if it hasn't already been done
                                if (filename.length() > 0) {
                                    if (cacheRegistry != null) {
                                        // Get rid of merged entry
                                        cacheRegistry.remove(filename);
                                    }
                                }
                                broadcast = true;
                            }
                        }
                        if (broadcast) {
                            // Stamped so that the next saveIfChanged writes the merged map under
                            // the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // Attach listeners and merge the current contents into the loaded map
                        switchCurrentFile(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    } else if (filename.equals(loadingFileName)) {
                        // Loaded and registered for a later switchFile; the load has ended
                        loadingFileName = "";
                    }
                }
            } else if ("com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge load, a missing file is recorded so that mergeAndDeleteFile skips
                // that name from now on, and no error is broadcast. For a tracked normal load it
                // is reported as an error.
                String filename = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FILENAME");
                if (intent.getBooleanExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markFileNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FILENAME");
                // Errors from merge loads are not broadcast. Only a tracked normal load reports
                // its error.
                if (!intent.getBooleanExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * The AUDIO_CACHE_FILENAME extra names the cache file that was current when the download
     * started. Each action updates the current map when that file is still current, or when the
     * item is loaded in the current map anyway. Downloads for other files are written into their
     * own cache file through AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.AUDIO_CACHE_FILENAME");
            // See if we'll update current cache or an inactive cache
            boolean isCurrentCache = ((filename != null) && filename.equals(currentFileName));
            if ("com.Ralritec.djsaymeowmeow.learntomeow.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if ((isCurrentCache) || cacheMap.isItemLoaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.TO_PATH");
                        cacheMap.setItemState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Adds the URL again for a download the downloader reports as running. The
                        // set keeps one entry if downloadFile already added it.
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.Ralritec.djsaymeowmeow.learntomeow.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.Ralritec.djsaymeowmeow.learntomeow.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FROM_URI");
                if (fromUri == null || fromUri.length() < 1) return;
                if (isCurrentCache || cacheMap.isItemLoaded(fromUri)) {
                    String toPath = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.TO_PATH");
                    // The flag marks the file as present. deleteCachedItem clears it again once
                    // the file is gone.
                    cacheMap.setItemFlag(fromUri, true);
                    cacheMap.setItemState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    final boolean autoplay = intent.getBooleanExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent resumePendingIntent = intent.getParcelableExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.AUTOPLAY_INTENT");
                        if (resumePendingIntent != null) {
                            try {
                                resumePendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // DO NOTHING
                            }
                        }
                    }
                    boolean isPending = isPendingDownload(fromUri);
                    // Example: a download started under the current file decrements the count even
                    // when its URL is no longer pending. One started under another file decrements
                    // it only while the URL is still pending here.
                    boolean handlePending = isCurrentCache || isPending;
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (handlePending) {
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            // Save any changes
                            saveIfChanged();
                            // No active downloads, so stop foreground
                            stopForeground(true);
                        }
                    }
                }
                // When the result belongs to another cache file, AudioCacheUpdater writes it into
                // that file, whether or not the item is also loaded here. The downloader's extras
                // are copied first, and the cache name, KEY and PATH are then set on top of them.
                if (!isCurrentCache) {
                    String toPath = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.TO_PATH");
                    if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 &&
                            toPath != null && toPath.length() > 0) {
                        // Mark the item as downloaded in its own saved cache file
                        Intent updateIntent = new Intent("com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.KEY", fromUri);
                        updateIntent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            } else if ("com.Ralritec.djsaymeowmeow.learntomeow.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates the shared notification with the file name and the byte counts. Example:
                // "/x/cache/abc.mp3" shows as "abc.mp3", "d\\e.mp3" shows as "e.mp3", and a path
                // with neither separator is shown whole.
                String fromUri = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FROM_URI");
                if (fromUri == null || fromUri.length() < 1) return;
                if (isCurrentCache || cacheMap.isItemLoaded(fromUri)) {
                    long bytesSent = intent.getLongExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.TO_PATH");
                    // Show only the file name part of the path
                    if (toPath == null) {
                        toPath = "";
                    } else {
                        int indexOfLastSlash = toPath.lastIndexOf('/');
                        if (indexOfLastSlash < 0) {
                            indexOfLastSlash = toPath.lastIndexOf('\\');
                        }
                        if (indexOfLastSlash >= 0) {
                            ++indexOfLastSlash;
                            toPath = toPath.substring(indexOfLastSlash);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(toPath)
                            .setProgress((int)totalBytes, (int)bytesSent, false)
                            .build();
                    // Uses the same id as startForeground, so it replaces the foreground
                    // notification rather than adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.Ralritec.djsaymeowmeow.learntomeow.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FROM_URI");
                if (fromUri == null || fromUri.length() < 1) return;
                if (isCurrentCache || cacheMap.isItemLoaded(fromUri)) {
                    // The item is marked CANCELLED, and the pending URL and the count are then
                    // released the same way as for DOWNLOADED.
                    cacheMap.setItemState(fromUri, CacheItem.CacheState.CANCELLED);
                    // Stop tracking the cancelled download
                    boolean isPending = isPendingDownload(fromUri);
                    boolean handlePending = (isCurrentCache || isPending);
                    if (handlePending) {
                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            // Save any changes
                            saveIfChanged();
                            // No active downloads, so stop foreground
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.Ralritec.djsaymeowmeow.learntomeow.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FROM_URI");
                if (fromUri == null || fromUri.length() < 1) return;
                if (isCurrentCache || cacheMap.isItemLoaded(fromUri)) {
                    // A message from the downloader is forwarded in the FILE extra of the ERROR
                    // broadcast. Without one, broadcastError sends an empty FILE.
                    cacheMap.setItemState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.Ralritec.djsaymeowmeow.learntomeow.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Stop tracking the failed download
                    boolean isPending = isPendingDownload(fromUri);
                    boolean handlePending = isCurrentCache || isPending;
                    if (handlePending) {
                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            // Save any changes
                            saveIfChanged();
                            // No active downloads, so stop foreground
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wraps this instance on each bind, so clients call the public methods
        // directly.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    /**
     * Must finish before any broadcast helper runs, since they all use localBroadcastManager. It
     * creates the notification channel, makes sure cacheMap is a real map with the status listener
     * attached, and registers the four receivers for the downloader, saver, loader and updater
     * actions.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id matches the one used by
        // getNotificationBuilder, and the channel is low importance, hidden on the lock screen,
        // with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The EMPTY sentinel is replaced as well as null, so the listener below is never attached
        // to the shared empty map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(MAX_CACHE_SIZE_KB, deleteListener);
        }
        cacheMap.statusCallback = cacheStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.Ralritec.djsaymeowmeow.learntomeow.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.Ralritec.djsaymeowmeow.learntomeow.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.Ralritec.djsaymeowmeow.learntomeow.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.Ralritec.djsaymeowmeow.learntomeow.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.Ralritec.djsaymeowmeow.learntomeow.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no broadcast can reach a map that is about to be
     * nulled. saveIfChanged must run while cacheMap is still set. It also registers the map under
     * its name for the saver. Detaching the listeners stops a map kept in the registry from
     * calling back into this destroyed service.
     */
    @Override
    public void onDestroy() {
        // Unregister local broadcast receivers
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save any outstanding cache items
        saveIfChanged();
        // Clear listeners
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Only defers to the superclass.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY keeps the system from restarting the service after it is killed, unless new
     * start requests arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.Ralritec.djsaymeowmeow.learntomeow.AudioCache.action.START")) {
            // DO NOTHING
        } else if (action.equals("com.Ralritec.djsaymeowmeow.learntomeow.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FILENAME");
            // Default to the current file
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Option to only save if there are unsaved changes
            boolean saveIfChanged = intent.getBooleanExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.ONLY_IF_CHANGED", false);
            if (!saveIfChanged || hasUnsavedChanges()) {
                saveCacheFile(filename);
            }
        } else if (action.equals("com.Ralritec.djsaymeowmeow.learntomeow.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FILENAME");
            // Default to the current file
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Loading the current file ends in the LOADED current-file branch, which merges the
            // items gathered meanwhile into the loaded map.
            startCacheLoader(filename);
        } else if (action.equals("com.Ralritec.djsaymeowmeow.learntomeow.AudioCache.action.SET_ITEM")) {
            // DO NOTHING
        } else if (action.equals("com.Ralritec.djsaymeowmeow.learntomeow.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped here. Callers learn the outcome from the broadcasts.
            downloadFile(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.Ralritec.djsaymeowmeow.learntomeow.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.Ralritec.djsaymeowmeow.learntomeow.extra.FROM_URI");
            // The outcome is reported by DELETED or ERROR broadcasts, or not at all when the file
            // was already missing.
            deleteCachedItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only defers to the superclass.
        super.onTaskRemoved(rootIntent);
    }
}
