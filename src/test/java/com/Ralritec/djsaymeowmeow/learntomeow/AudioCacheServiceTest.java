/*
 * Tests the download side of AudioCacheService: DOWNLOAD, DELETE and cancelDownload requests, the
 * size limit that evicts old files, and the queries a bound client uses. Each test serves bodies
 * from AudioCacheHost's local server, starts intents through the host, and waits on either the
 * service's broadcasts or an item's state. An item moves from QUEUED through DOWNLOADING to
 * DOWNLOADED, ERROR or CANCELLED. download() waits for it to leave the first two states, and the
 * download notification exposes progress in the meantime.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import static com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheHost.bytes;
import static com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheHost.extra;
import static com.Ralritec.djsaymeowmeow.learntomeow.CacheItem.CacheState.CANCELLED;
import static com.Ralritec.djsaymeowmeow.learntomeow.CacheItem.CacheState.DOWNLOADED;
import static com.Ralritec.djsaymeowmeow.learntomeow.CacheItem.CacheState.DOWNLOADING;
import static com.Ralritec.djsaymeowmeow.learntomeow.CacheItem.CacheState.ERROR;
import static com.Ralritec.djsaymeowmeow.learntomeow.CacheItem.CacheState.QUEUED;
import static com.Ralritec.djsaymeowmeow.learntomeow.CacheItem.CacheState.READY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Never served or downloaded, so queries about it show what the service gives for a URL it
     * holds no file for: a READY item with an empty fileName and empty paths.
     */
    private static final String UNHELD = "http://127.0.0.1/unheld.mp3";
    private AudioCacheHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        host = new AudioCacheHost();
        service = host.service;
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent downloadIntent(String url) {
        return host.action("DOWNLOAD").putExtra(extra("FROM_URI"), url);
    }

    /** DOWNLOAD of url, waiting until it has ended; returns its item. */
    private CacheItem download(String url) throws Exception {
        host.start(downloadIntent(url));
        host.waitFor(() -> service.getCacheItem(url).state != QUEUED && service.getCacheItem(url).state != DOWNLOADING);
        return service.getCacheItem(url);
    }

    /**
     * Returns null until the service has posted its download notification, which is why callers
     * check for null before reading its extras.
     */
    private Notification notification() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void boundClientAsksForItems() throws Exception {
        String cached = host.serve("/cached.ogg", 200, "audio/ogg", bytes(1000), false);
        // The 404 download ends in ERROR, so its item exists but is not cached.
        String failed = host.serve("/failed.ogg", 404, "audio/ogg", bytes(10), false);
        download(cached);
        download(failed);
        assertTrue(service.isItemCached(cached));
        assertFalse(service.isItemCached(failed));
        assertFalse(service.isItemCached(UNHELD));
        CacheItem item = service.getCacheItem(cached);
        assertEquals(DOWNLOADED, item.state);
        assertTrue(item.flag);
        assertTrue(item.fileName.endsWith(".ogg"));
        CacheItem unheld = service.getCacheItem(UNHELD);
        assertEquals(READY, unheld.state);
        assertEquals("", unheld.fileName);
        assertFalse(unheld.flag);
        // For a cached item the path is the cache directory joined with its fileName. For an
        // unknown URL, both getItemFilePath and getItemDirectory return an empty string rather
        // than null.
        assertEquals(new File(service.getCacheDirectory(), item.fileName).getPath(), service.getItemFilePath(cached));
        assertTrue(new File(service.getItemFilePath(cached)).isFile());
        assertEquals("", service.getItemFilePath(UNHELD));
        assertEquals(service.getCacheDirectory(), service.getItemDirectory(cached));
        assertEquals("", service.getItemDirectory(UNHELD));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String url = host.serve("/song.mp3", 200, "audio/mpeg", bytes(1000), false);
        download(url);
        String path = service.getItemFilePath(url);
        // DELETED carries the URL under FROM_URI and the removed file's path under TO_PATH.
        // Afterwards the item is READY again and no longer cached.
        host.start(host.action("DELETE").putExtra(extra("FROM_URI"), url));
        host.waitFor(() -> host.sent("DELETED").size() == 1);
        assertEquals(url, host.sent("DELETED").get(0).getStringExtra(extra("FROM_URI")));
        assertEquals(path, host.sent("DELETED").get(0).getStringExtra(extra("TO_PATH")));
        assertFalse(new File(path).exists());
        assertEquals(READY, service.getCacheItem(url).state);
        assertFalse(service.isItemCached(url));
        // A URL that isn't cached: nothing happens
        int count = host.broadcasts.size();
        host.start(host.action("DELETE").putExtra(extra("FROM_URI"), UNHELD));
        assertEquals(count, host.broadcasts.size());
        assertFalse(service.isItemLoaded(UNHELD));
        // A delete that ends after the service has been destroyed
        download(url);
        String again = service.getItemFilePath(url);
        // onStartCommand is called directly and onDestroy follows at once, so the delete still
        // finishes and reports after the service has been destroyed.
        service.onStartCommand(host.action("DELETE").putExtra(extra("FROM_URI"), url), 0, 0);
        service.onDestroy();
        host.waitFor(() -> host.sent("DELETED").size() == 2);
        assertFalse(new File(again).exists());
    }

    @Test
    public void sizeLimitDeletesOldestFilesFirst() throws Exception {
        String[] urls = new String[4];
        for (int i = 0; i < 4; i++) {
            // The first three bodies are 500 KB and the fourth is 600 KB. Three downloads make
            // 1500 KB and one eviction follows. Adding the fourth then triggers a second eviction,
            // which the rest of the test traces.
            urls[i] = host.serve("/" + i + ".mp3", 200, "audio/mpeg", bytes((i < 3 ? 500 : 600) * 1024), false);
        }
        for (int i = 0; i < 3; i++) download(urls[i]);
        // 1500 KB: the oldest goes
        host.waitFor(() -> host.sent("DELETED").size() == 1);
        assertEquals(urls[0], host.sent("DELETED").get(0).getStringExtra(extra("FROM_URI")));
        assertFalse(service.isItemCached(urls[0]));
        assertTrue(service.isItemCached(urls[1]) && service.isItemCached(urls[2]));
        // The second file becomes a folder holding a file, which can't be deleted
        File second = new File(service.getItemFilePath(urls[1]));
        // A directory that holds a file can't be removed by File.delete, so the service can't
        // evict this entry.
        assertTrue(second.delete() && second.mkdir() && new File(second, "held").createNewFile());
        download(urls[3]);
        // The eviction moves past the undeletable oldest entry: one ERROR names urls[1] with the
        // unable_to_delete_file message, and urls[2] is deleted in its place.
        host.waitFor(() -> host.sent("DELETED").size() == 2 && host.sent("ERROR").size() == 1);
        Intent error = host.sent("ERROR").get(0);
        assertEquals(urls[1], error.getStringExtra(extra("FILE")));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, second.getPath()), error.getStringExtra(extra("ERROR_MESSAGE")));
        assertEquals(urls[2], host.sent("DELETED").get(1).getStringExtra(extra("FROM_URI")));
        // The path is built from the item's fileName. That name must still be non-empty after
        // eviction, or the path would be the cache directory itself, which exists.
        assertFalse(new File(service.getCacheDirectory(), service.getCacheItem(urls[2]).fileName).exists());
        assertTrue(service.isItemCached(urls[3]));
    }

    @Test
    public void downloadFillsCache() throws Exception {
        byte[] body = bytes(100000);
        // The body is held at its halfway point until host.gate is counted down, so the
        // notification can be read mid-download.
        String url = host.serve("/song.mp3", 200, "audio/mpeg", body, true);
        // An immutable broadcast PendingIntent makes autoplay observable: the test later finds its
        // test.PLAY action among the broadcasts sent.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.start(downloadIntent(url).putExtra(extra("AUTOPLAY"), true).putExtra(extra("AUTOPLAY_INTENT"), play));
        // Half the body has come: the notification shows the file's name and the progress
        host.waitFor(() -> notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) == body.length / 2);
        assertEquals(service.getCacheItem(url).fileName, notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The progress maximum is the full body length, 100000, so the halfway progress waited for
        // above is 50000.
        assertEquals(body.length, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        host.gate.countDown();
        host.waitFor(() -> service.isItemCached(url));
        assertEquals(DOWNLOADED, service.getCacheItem(url).state);
        String path = service.getItemFilePath(url);
        // The file sits directly in the cache directory and holds the served bytes unchanged.
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        // Both the DOWNLOADING and the DOWNLOADED broadcast carry the final path under TO_PATH.
        assertEquals(path, host.sent("DOWNLOADING").get(0).getStringExtra(extra("TO_PATH")));
        assertEquals(path, host.sent("DOWNLOADED").get(0).getStringExtra(extra("TO_PATH")));
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(intent -> "test.PLAY".equals(intent.getAction())));
        // Again: already in the cache, and out of the foreground
        host.start(downloadIntent(url));
        assertEquals(path, host.sent("ALREADY_IN_CACHE").get(0).getStringExtra(extra("TO_PATH")));
        // No second DOWNLOADED follows: the cached file is reused without fetching it again.
        assertEquals(1, host.sent("DOWNLOADED").size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedAnswerIsError() throws Exception {
        String missing = host.serve("/missing.mp3", 404, "audio/mpeg", bytes(10), false);
        String page = host.serve("/page.mp3", 200, "text/html", bytes(10), false);
        // Both a 404 status and a non-audio content type end the download in ERROR.
        assertEquals(ERROR, download(missing).state);
        assertEquals(ERROR, download(page).state);
        List<Intent> errors = host.sent("ERROR");
        assertEquals(2, errors.size());
        // Each ERROR's FILE extra contains the reason: the status code in the first, the content
        // type in the second.
        assertTrue(errors.get(0).getStringExtra(extra("FILE")).contains("404"));
        assertTrue(errors.get(1).getStringExtra(extra("FILE")).contains("text/html"));
        assertFalse(service.isItemCached(missing) || service.isItemCached(page));
    }

    @Test
    public void cancelDownloadStopsRunningAndQueuedDownloads() throws Exception {
        String running = host.serve("/slow.mp3", 200, "audio/mpeg", bytes(100000), true);
        String queued = host.serve("/next.mp3", 200, "audio/mpeg", bytes(1000), false);
        host.start(downloadIntent(running));
        // While the slow body waits at its midpoint, the second request stays QUEUED behind it, as
        // the asserts below check.
        host.start(downloadIntent(queued));
        // Half the running one's body has come
        host.waitFor(() -> notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) == 50000);
        assertEquals(DOWNLOADING, service.getCacheItem(running).state);
        assertEquals(QUEUED, service.getCacheItem(queued).state);
        // The queued item is cancelled first, then the running one. host.pump() lets the service
        // act on both before the rest of the body is released.
        service.cancelDownload(queued);
        service.cancelDownload(running);
        host.pump();
        // The rest of the body flows, but the running download stops at its next read
        host.gate.countDown();
        host.waitFor(() -> service.getCacheItem(running).state == CANCELLED && service.getCacheItem(queued).state == CANCELLED);
        // The partly written file of the cancelled download is removed.
        assertFalse(new File(service.getItemFilePath(running)).exists());
        // The queued one never started
        assertEquals(1, host.sent("DOWNLOADING").size());
        // A STATUS_CHANGE reports the running item as CANCELLED.
        assertTrue(host.sent("STATUS_CHANGE").stream().anyMatch(intent -> running.equals(intent.getStringExtra(extra("FILE")))
                && "CANCELLED".equals(intent.getStringExtra(extra("STATUS")))));
    }
}
