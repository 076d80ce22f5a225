/*
 * Downloads files as an IntentService: start intents queue up and run one at a time on a single
 * worker, while cancel intents are also seen early on the main thread in onStartCommand.
 * onHandleIntent checks the shared cancelledUrls set, broadcasts DOWNLOADING, calls download to
 * stream the body to disk, and then sends exactly one final broadcast. download sends progress for
 * each buffer and checks cancelledUrls before each read, so a cancel stops a running copy at the
 * next read. Refused, failed and cancelled downloads have their file at TO_PATH deleted.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads URLs into files with HttpURLConnection, one at a time on the IntentService worker
 * thread, and answers with local broadcasts.
 *
 * <p>A download is started with FROM_URI, TO_PATH, ACCEPT_HEADER, AUTOPLAY, AUDIO_CACHE_FILENAME,
 * TIMESTAMP, AUTOPLAY_INTENT, OVERWRITE and UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING when
 * it starts, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES) as bytes arrive, then DOWNLOADED, carrying
 * all the request's extras, or ERROR with ERROR_MESSAGE, or CANCELLED. Each broadcast carries
 * FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.</p>
 *
 * <p>{@link #ACTION_CANCEL} with FROM_URI cancels that URL's download, queued or running.</p>
 */
public class FileDownloader extends IntentService {

    private static final String TAG = "FileDownloader";

    private static final String ACTION_CANCEL =
            "com.Ralritec.djsaymeowmeow.learntomeow.FileDownloader.action.CANCEL";

    /**
     * Receivers must filter on these actions together with CATEGORY_DEFAULT, which every broadcast
     * sent here adds.
     */
    private static final String ACTION_BROADCAST_DOWNLOADING =
            "com.Ralritec.djsaymeowmeow.learntomeow.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_BROADCAST_PROGRESS =
            "com.Ralritec.djsaymeowmeow.learntomeow.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_BROADCAST_DOWNLOADED =
            "com.Ralritec.djsaymeowmeow.learntomeow.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_BROADCAST_CANCELLED =
            "com.Ralritec.djsaymeowmeow.learntomeow.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_BROADCAST_ERROR =
            "com.Ralritec.djsaymeowmeow.learntomeow.FileDownloader.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and broadcasts; the broadcasts reuse FROM_URI, TO_PATH
     * and AUDIO_CACHE_FILENAME so a receiver can match each broadcast to its request.
     */
    private static final String EXTRA_FROM_URI = "com.Ralritec.djsaymeowmeow.learntomeow.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.Ralritec.djsaymeowmeow.learntomeow.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.Ralritec.djsaymeowmeow.learntomeow.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Ralritec.djsaymeowmeow.learntomeow.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Ralritec.djsaymeowmeow.learntomeow.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.Ralritec.djsaymeowmeow.learntomeow.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.Ralritec.djsaymeowmeow.learntomeow.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.Ralritec.djsaymeowmeow.learntomeow.extra.ERROR_MESSAGE";

    /**
     * Set in onCreate, before IntentService hands over any intent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * URLs whose downloads are cancelled. A CANCEL adds its URL on the main thread, the running
     * download checks it before each read, and the CANCEL removes it when it comes up in the queue
     * itself, after every download requested before it.
     */
    private final Set<String> cancelledUrls = Collections.synchronizedSet(new HashSet<String>());

    /**
     * IntentService uses this name for its worker thread.
     */
    public FileDownloader() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the download
        // already running instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Added before the cancel is queued, so if the same URL was queued again ahead of this
            // cancel, that request is skipped as well.
            cancelledUrls.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // The cancel intent is still queued, so onHandleIntent later removes the URL from the set
        // again.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String url = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The downloads requested before this cancel are done
            cancelledUrls.remove(url);
            return;
        }
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String errorMessage = null;
        // A URL cancelled while this request waited in the queue skips DOWNLOADING and download
        // entirely and falls through to the CANCELLED branch.
        if (!cancelledUrls.contains(url)) {
            broadcastManager.sendBroadcast(createBroadcast(ACTION_BROADCAST_DOWNLOADING, intent));
            try {
                errorMessage = download(url, toPath, intent);
            } catch (IOException e) {
                // Network and file failures become an error message, so they reach receivers as an
                // ERROR broadcast instead of ending the intent with an exception.
                errorMessage = getString(R.string.download_failed, e.toString());
            }
        }
        // A cancel takes priority over any result
        if (cancelledUrls.contains(url)) {
            // The file is removed before receivers hear of the outcome; delete's result is
            // ignored, so a file that was never written causes no error.
            new File(toPath).delete();
            broadcastManager.sendBroadcast(createBroadcast(ACTION_BROADCAST_CANCELLED, intent));
        } else if (errorMessage != null) {
            new File(toPath).delete();
            Intent broadcastIntent = createBroadcast(ACTION_BROADCAST_ERROR, intent);
            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
            broadcastManager.sendBroadcast(broadcastIntent);
        } else {
            // Unlike createBroadcast, DOWNLOADED copies every extra of the request, such as
            // AUTOPLAY, TIMESTAMP and AUTOPLAY_INTENT, so a receiver can act on them.
            Intent broadcastIntent = new Intent(ACTION_BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtras(intent);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Copies the URL's answer into toPath. Returns why the answer is refused, or null when it was
     * copied, or the copy stopped for a cancel (checked before each read).
     */
    private String download(String url, String toPath, Intent intent) throws IOException {
        // openConnection does not connect yet, so the Accept header set next still goes out with
        // the request that getResponseCode sends.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 is refused; for example a 404 yields the
            // download_http_error text with 404 and the server's message, and nothing is copied.
            if (status < 200 || status > 299) {
                return getString(R.string.download_http_error, status, connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Compared without parameters such as "; charset=utf-8"
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                return getString(R.string.download_unacceptable_type, contentType);
            }
            // 0 when the server doesn't say
            long totalBytes = Math.max(connection.getContentLength(), 0);
            // Streams are opened only after both checks pass; FileOutputStream truncates any file
            // already at toPath.
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toPath);
            try {
                byte[] buffer = new byte[16384];
                long bytes = 0;
                int count;
                // The cancel check comes first, so a cancelled URL stops before another read; the
                // loop then ends normally and returns null, and onHandleIntent sees the URL still
                // in cancelledUrls and sends CANCELLED.
                while (!cancelledUrls.contains(url) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // One PROGRESS broadcast per read: a 40000-byte body read in full 16384-byte
                    // buffers reports 16384, 32768 and then 40000, each against a TOTAL_BYTES of
                    // 40000.
                    Intent progressIntent = createBroadcast(ACTION_BROADCAST_PROGRESS, intent);
                    progressIntent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                    progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                    broadcastManager.sendBroadcast(progressIntent);
                }
            } finally {
                // The streams close on every exit from the loop, including an exception thrown by
                // read or write.
                out.close();
                in.close();
            }
            return null;
        } finally {
            // disconnect runs on every path, including the early returns for a refused status or
            // content type.
            connection.disconnect();
        }
    }

    /**
     * A broadcast carrying the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
     */
    private Intent createBroadcast(String action, Intent request) {
        // DOWNLOADING, PROGRESS, CANCELLED and ERROR are all built from this, so each carries the
        // same three identifying extras.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }
}
