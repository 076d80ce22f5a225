/*
 * Loads a saved cache map from an app-private file on a background worker and reports the outcome
 * with a local broadcast. onHandleIntent parses the named file into a fresh AudioCacheMap and
 * registers it with AudioCacheService before it broadcasts. The reply echoes the file name and the
 * MERGE_AND_DELETE flag, so the receiver can match it to its request. A missing file and a failed
 * read get different actions, so the receiver can tell them apart.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file named FILENAME into a new AudioCacheMap and registers it under
 * that name (AudioCacheService.registerCacheMap), one request at a time on the IntentService
 * worker thread. Answers with LOADED, FILE_NOT_FOUND or ERROR, each carrying FILENAME and the
 * MERGE_AND_DELETE extra of the request (set by AudioCacheService.mergeAndDeleteFile).
 */
public class AudioCacheLoader extends IntentService {

    private static final String TAG = "AudioCacheLoader";

    private static final String ACTION_BROADCAST_LOADED =
            "com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_BROADCAST_FILE_NOT_FOUND =
            "com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String ACTION_BROADCAST_ERROR =
            "com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.Ralritec.djsaymeowmeow.learntomeow.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.Ralritec.djsaymeowmeow.learntomeow.extra.MERGE_AND_DELETE";

    /**
     * Set in onCreate, which runs before any request reaches onHandleIntent, so the handler uses
     * it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to false when the request lacks the extra; the value is only passed back in the
        // reply, never acted on here.
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String action;
        // The map gets no delete listener here: AudioCacheService attaches its listeners when it
        // takes the map from the registry.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        try (InputStream in = openFileInput(filename)) {
            map.read(in);
            // Registered before the broadcast, so the receiver finds the loaded map.
            AudioCacheService.registerCacheMap(filename, map);
            action = ACTION_BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = ACTION_BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = ACTION_BROADCAST_ERROR;
        }
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
