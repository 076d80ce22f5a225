/*
 * Persists a registered cache map to app-private storage as a foreground IntentService.
 * onStartCommand promotes the service and shows a notification before it queues each request.
 * onHandleIntent then looks up the map by file name, writes it with AudioCacheMap.write and
 * reports SAVED or ERROR through LocalBroadcastManager. AudioCacheUpdater reuses
 * createNotification with a different icon, so both workers show the same kind of notification.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCacheMap) to the
 * app's private file of that name, one request at a time on the IntentService worker thread, and
 * answers with a SAVED or ERROR broadcast that carries FILENAME.
 *
 * <p>AudioCacheService starts it with ContextCompat.startForegroundService, so every start raises
 * a foreground notification on the "audio_cache" channel that AudioCacheService creates.</p>
 */
public class AudioCacheSaver extends IntentService {

    private static final String TAG = "AudioCacheSaver";

    private static final String ACTION_BROADCAST_SAVED =
            "com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_BROADCAST_ERROR =
            "com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.Ralritec.djsaymeowmeow.learntomeow.extra.FILENAME";

    /**
     * Created in onCreate, before any request is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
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
        startForeground(R.id.audio_cache_saver_notification,
                createNotification(this, android.R.drawable.ic_menu_save));
        // The superclass call queues the intent for onHandleIntent on the worker thread and
        // returns IntentService's restart policy.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The foreground notification of a cache file worker, on the "audio_cache" channel.
     */
    static Notification createNotification(Context context, int smallIcon) {
        // The second argument is the channel id. It has to name an existing channel for the
        // notification to appear on Android versions that have channels.
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(smallIcon)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // AudioCacheService registers the map before it starts the saver. No map, no save.
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays false when no map is registered or when writing fails, so both cases answer with
        // ERROR.
        boolean saved = false;
        if (map != null) {
            // openFileOutput writes the file that getFileStreamPath(filename) names.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(saved ? ACTION_BROADCAST_SAVED : ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
