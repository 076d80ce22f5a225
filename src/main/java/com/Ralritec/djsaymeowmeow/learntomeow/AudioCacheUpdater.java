/*
 * Records a finished download in a cache file that is not the live one, running as a foreground
 * IntentService. It prefers the map already registered with AudioCacheService and otherwise reads
 * the file. It applies the same file name, flag and state that a live download gets, then writes
 * the whole map back. Every reply carries KEY; a success also returns the path and the autoplay
 * extras to the receiver.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks a finished download in a cache file that is no longer current, one request at a time on
 * the IntentService worker thread. AudioCacheService starts it in the foreground with
 * {@link #ACTION_SET_DOWNLOADED}, which carries AUDIO_CACHE_FILENAME, KEY (the URL) and PATH (its
 * downloaded file), plus the download's other extras.
 *
 * <p>The item is set in the map registered under that file name, if there is one, else in the
 * map read from the file; the map is then written back to the file. Answers with SAVED (KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT) or ERROR (KEY).</p>
 */
public class AudioCacheUpdater extends IntentService {

    private static final String TAG = "AudioCacheUpdater";

    /**
     * This is the only action handled; requests with any other action are dropped without a reply.
     */
    private static final String ACTION_SET_DOWNLOADED =
            "com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String ACTION_BROADCAST_SAVED =
            "com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheUpdater.broadcast.SAVED";
    private static final String ACTION_BROADCAST_ERROR =
            "com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Ralritec.djsaymeowmeow.learntomeow.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.Ralritec.djsaymeowmeow.learntomeow.extra.KEY";
    private static final String EXTRA_PATH = "com.Ralritec.djsaymeowmeow.learntomeow.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.Ralritec.djsaymeowmeow.learntomeow.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.Ralritec.djsaymeowmeow.learntomeow.extra.AUTOPLAY_INTENT";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread for each start, so each startForegroundService call is answered by
     * startForeground before the request waits in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.createNotification(this, android.R.drawable.stat_sys_download_done));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        // Built before the try so that KEY is in the reply on both the success path and the error
        // path.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_KEY, key);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // Not registered: the file holds the map. A missing file is an error too.
                map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    map.read(in);
                }
            }
            // The same marks AudioCacheService sets when DOWNLOADED reaches the current map.
            map.setItemFileName(key, new File(path).getName());
            // This moves the item to the end of the order and may evict older flagged files of
            // this map to keep it within the size limit.
            map.setItemFlag(key, true);
            // No state callback fires for a map just read from the file, because nothing here sets
            // its statusCallback.
            map.setItemState(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is written back, replacing the file even when the map came from the
            // registry.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
            broadcastIntent.setAction(ACTION_BROADCAST_SAVED);
            broadcastIntent.putExtra(EXTRA_PATH, path);
            broadcastIntent.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // The cast picks the putExtra(String, Parcelable) overload for the generic result; a
            // missing extra is put as null.
            broadcastIntent.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } catch (IOException e) {
            // Any read or write failure ends here, including a missing file; a registered map
            // keeps whatever item changes were already made.
            e.printStackTrace();
            broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
