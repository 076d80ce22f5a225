/*
 * Exercises how AudioCacheService writes its item map to a named file and reads it back, with
 * AudioCacheHost starting the intents, collecting the broadcasts and serving downloads from a
 * local server. Each test starts SAVE_CACHE or LOAD_CACHE, or calls switchFile or
 * mergeAndDeleteFile, then waits for the SAVED, LOADED or ERROR broadcasts those steps send. A
 * fresh host is built before each test and closed after it. Calling registerCacheMap(name, null)
 * drops a map's registration, so a later switch to that name can only get its items by reading the
 * file.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import static com.Ralritec.djsaymeowmeow.learntomeow.AudioCacheHost.extra;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AudioCacheService's cache files, through AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. File names differ between tests, because the registry of maps is static.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCachePersistenceTest {
    /**
     * These three URLs are only item keys in this class: their states are set directly with
     * setItemState, and nothing ever fetches them.
     */
    private static final String FIRST_URL = "http://127.0.0.1/first.mp3";
    private static final String SECOND_URL = "http://127.0.0.1/second.mp3";
    private static final String HELD_URL = "http://127.0.0.1/held.mp3";
    private AudioCacheHost host;

    @Before
    public void setUp() throws Exception {
        host = new AudioCacheHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Builds an intent for the given service action, with the cache file's name under the FILENAME
     * extra that SAVE_CACHE and LOAD_CACHE take here.
     */
    private Intent withFile(String action, String filename) {
        return host.action(action).putExtra(extra("FILENAME"), filename);
    }

    @Test
    public void savedFileIsLoadedBackInANewProcess() throws Exception {
        // Marking the item DOWNLOADED before saving gives the file a non-empty map and a state
        // that the reload must bring back exactly.
        host.service.setItemState(FIRST_URL, CacheItem.CacheState.DOWNLOADED);
        host.start(withFile("SAVE_CACHE", "kept"));
        // The save runs off the test thread, so the test waits for its SAVED broadcast before it
        // checks the file on disk and the saver's notification.
        host.waitFor(() -> host.sent("SAVED").size() == 1);
        assertEquals("kept", host.sent("SAVED").get(0).getStringExtra(extra("FILENAME")));
        assertTrue(host.app.getFileStreamPath("kept").exists());
        NotificationManager notificationManager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The saver posts its notification under audio_cache_saver_notification on the
        // "audio_cache" channel.
        assertEquals("audio_cache", shadowOf(notificationManager).getNotification(R.id.audio_cache_saver_notification).getChannelId());
        // A new process has no map registered; the file alone brings the items back.
        AudioCacheService.registerCacheMap("kept", null);
        // Closing the host and building a new one gives a service with no items in memory, so
        // FIRST_URL can only come back from the file.
        host.close();
        host = new AudioCacheHost();
        host.service.switchFile("kept");
        // switchFile returns before the load has run, so the item is absent until LOADED has been
        // broadcast.
        assertFalse(host.service.isItemLoaded(FIRST_URL));
        host.waitFor(() -> host.sent("LOADED").size() == 1);
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.service.getCacheItem(FIRST_URL).state);
    }

    @Test
    public void onlyIfChangedSavesOnlyAfterAChange() throws Exception {
        // With ONLY_IF_CHANGED set, SAVE_CACHE starts AudioCacheSaver only if an item has changed
        // since the last save. A null peekNextStartedService shows that no saver was started.
        Intent save = withFile("SAVE_CACHE", "changes").putExtra(extra("ONLY_IF_CHANGED"), true);
        // Nothing has changed yet, so this save starts nothing.
        host.service.onStartCommand(save, 0, 0);
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.service.setItemState(FIRST_URL, CacheItem.CacheState.READY);
        // One state change is enough for the same intent to start the saver.
        host.service.onStartCommand(save, 0, 0);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        host.waitFor(() -> host.sent("SAVED").size() == 1);
        // After SAVED has arrived, the map counts as saved, so repeating the request starts
        // nothing.
        host.service.onStartCommand(save, 0, 0);
        assertNull(shadowOf(host.app).peekNextStartedService());
        // A change made after the saver has written, before its SAVED arrives, is saved next time
        host.service.onStartCommand(withFile("SAVE_CACHE", "changes"), 0, 0);
        // Running the saver's onHandleIntent on the test thread fixes when the write happens, so
        // the change below falls after the write but before the service has handled the SAVED that
        // follows it.
        Robolectric.setupService(AudioCacheSaver.class).onHandleIntent(shadowOf(host.app).getNextStartedService());
        // The short sleep places the change strictly later in wall-clock time than the write.
        Thread.sleep(2);
        host.service.setItemState(SECOND_URL, CacheItem.CacheState.READY);
        host.waitFor(() -> host.sent("SAVED").size() == 2);
        // The change made after the write still counts as unsaved, so an ONLY_IF_CHANGED save
        // starts the saver again.
        host.service.onStartCommand(save, 0, 0);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void loadOfAMissingOrUnreadableFileIsAnError() throws Exception {
        // A file that doesn't exist gives ERROR, not LOADED.
        host.start(withFile("LOAD_CACHE", "missing"));
        host.waitFor(() -> host.sent("ERROR").size() == 1);
        // Writes text that is not in the cache file format, so the file opens but its load fails
        // while reading.
        try (FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath("broken"))) {
            out.write("not a cache".getBytes("UTF-8"));
        }
        // The second ERROR comes from the unreadable file, and neither load broadcasts LOADED.
        host.start(withFile("LOAD_CACHE", "broken"));
        host.waitFor(() -> host.sent("ERROR").size() == 2);
        assertTrue(host.sent("LOADED").isEmpty());
    }

    @Test
    public void loadOfAFileNotCurrentCanBeAskedAgain() throws Exception {
        // Saving "other" while a different file is current creates it on disk for the loads below.
        host.start(withFile("SAVE_CACHE", "other"));
        host.waitFor(() -> host.sent("SAVED").size() == 1);
        host.service.onStartCommand(withFile("LOAD_CACHE", "other"), 0, 0);
        // The loader's onHandleIntent runs on the test thread, and host.pump() then lets the
        // service handle what the loader sent, so the first load has fully ended before the second
        // request.
        Robolectric.setupService(AudioCacheLoader.class).onHandleIntent(shadowOf(host.app).getNextStartedService());
        host.pump();
        // A second LOAD_CACHE of the same non-current file is not ignored: it starts
        // AudioCacheLoader again.
        host.service.onStartCommand(withFile("LOAD_CACHE", "other"), 0, 0);
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void switchedFilesKeepTheirItemsAndMergeAndDeleteJoinsThem() throws Exception {
        // The first file chosen takes the items held before it
        host.service.setItemState(HELD_URL, CacheItem.CacheState.READY);
        // The first switch takes HELD_URL into "first". No file named "first" exists yet, so the
        // load that the switch starts ends in the first ERROR.
        host.service.switchFile("first");
        assertTrue(host.service.isItemLoaded(HELD_URL));
        host.waitFor(() -> host.sent("ERROR").size() == 1);
        host.service.setItemState(FIRST_URL, CacheItem.CacheState.READY);
        // Switching saves the current file, "first" (hence SAVED), and tries to load "second",
        // which doesn't exist either (the second ERROR). FIRST_URL stays behind with "first".
        host.service.switchFile("second");
        host.waitFor(() -> host.sent("SAVED").size() == 1 && host.sent("ERROR").size() == 2);
        assertFalse(host.service.isItemLoaded(FIRST_URL));
        host.service.setItemState(SECOND_URL, CacheItem.CacheState.READY);
        // Switching back saves "second" and brings back FIRST_URL and HELD_URL with "first".
        // SECOND_URL stays with "second".
        host.service.switchFile("first");
        host.waitFor(() -> host.sent("SAVED").size() == 2);
        assertTrue(host.service.isItemLoaded(FIRST_URL) && host.service.isItemLoaded(HELD_URL));
        assertFalse(host.service.isItemLoaded(SECOND_URL));
        // mergeAndDeleteFile loads "second" into the current map, broadcasting LOADED with that
        // name, then removes the file from disk.
        host.service.mergeAndDeleteFile("second");
        host.waitFor(() -> host.sent("LOADED").size() == 1 && !host.app.getFileStreamPath("second").exists());
        assertEquals("second", host.sent("LOADED").get(0).getStringExtra(extra("FILENAME")));
        assertTrue(host.service.isItemLoaded(FIRST_URL));
        assertTrue(host.service.isItemLoaded(SECOND_URL));
    }

    @Test
    public void downloadFinishedAfterItsFileStoppedBeingCurrentIsWrittenIntoIt() throws Exception {
        byte[] body = AudioCacheHost.bytes(2048);
        // With true, only part of the body is sent until host.gate is counted down, so the
        // download is still running when the current file changes.
        String url = host.serve("/late.mp3", 200, "audio/mpeg", body, true);
        host.service.switchFile("earlier");
        host.waitFor(() -> host.sent("ERROR").size() == 1);
        host.start(host.action("DOWNLOAD").putExtra(extra("FROM_URI"), url));
        host.waitFor(() -> host.sent("DOWNLOADING").size() == 1);
        // The switch saves "earlier" while its download is still in progress.
        host.service.switchFile("later");
        host.waitFor(() -> host.sent("SAVED").size() == 1 && host.sent("ERROR").size() == 2);
        // Releasing the body lets the download finish while "later" is current, yet its item does
        // not land in the current map.
        host.gate.countDown();
        host.waitFor(() -> host.sent("DOWNLOADED").size() == 1);
        assertFalse(host.service.isItemLoaded(url));
        // Dropping the registration for "earlier" makes the switch read the file, so the
        // DOWNLOADED item found there proves that the late result was written into it.
        AudioCacheService.registerCacheMap("earlier", null);
        host.service.switchFile("earlier");
        host.waitFor(() -> host.sent("LOADED").size() == 1);
        assertTrue(host.service.isItemCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.service.getCacheItem(url).state);
        assertArrayEquals(body, Files.readAllBytes(new File(host.service.getItemFilePath(url)).toPath()));
    }
}
