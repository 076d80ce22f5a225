/*
 * Drives two player activities through their track info lookup. Each shows progress dialog 3,
 * reads the file's tags in an AsyncTask, then replaces it with dialog 2 holding the formatted
 * info, or shows a toast when the file can't be read. Each test routes AsyncTasks to a paused
 * executor, so the tag reading runs only when answer() is called. This lets tests look at the
 * players before the answer, after it, or after a timeout has passed first. The two players'
 * messages differ in one line: one shows Year, the other Genre.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

/**
 * Job 6: each player, started with ACTION_VIEW on an audio file, shows its track info. The tags
 * are those registered with ShadowMediaMetadataRetriever for the file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTrackInfoTest {

    /**
     * The shadow retriever looks tags up by this path, so no file needs to exist there.
     */
    private static final String PATH = "/sdcard/Music/meow.mp3";
    /**
     * The message when no tags are read: the title falls back to the file name, the other fields
     * are blank, and the path closes the message.
     */
    private static final String BLANK_WITH_YEAR =
            "Title: meow.mp3\nArtist: \nAlbum: \nYear: \nComment: \nPath: " + PATH;
    private static final String BLANK_WITH_GENRE =
            "Title: meow.mp3\nArtist: \nAlbum: \nGenre: \nComment: \nPath: " + PATH;

    /** Holds the lookups' tag reading until answer() runs it. */
    private final PausedExecutorService tagReading = new PausedExecutorService();
    /**
     * Both fields are filled by startPlayers() from the same ACTION_VIEW intent.
     */
    private Audioplayer_1596621109_8f10430cad player1;
    private Audioplayer_1614346930_e7754b5189 player2;

    @Before
    public void holdTagReading() {
        // Every AsyncTask started after this queues on tagReading instead of running.
        ShadowPausedAsyncTask.overrideExecutor(tagReading);
    }

    private void startPlayers() {
        final Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(PATH)));
        player1 = Robolectric.buildActivity(Audioplayer_1596621109_8f10430cad.class, view).setup().get();
        player2 = Robolectric.buildActivity(Audioplayer_1614346930_e7754b5189.class, view).setup().get();
    }

    /** Reads the tags on the worker thread, then hands the answers to the UI thread. */
    private void answer() {
        tagReading.runAll();
        shadowOf(getMainLooper()).idle();
    }

    private static void tagFile() {
        // Registers artist, album, year and genre tags for PATH and no comment tag, so Comment
        // stays blank in every expected message.
        ShadowMediaMetadataRetriever.addMetadata(PATH, METADATA_KEY_ARTIST, "DJ Meow");
        ShadowMediaMetadataRetriever.addMetadata(PATH, METADATA_KEY_ALBUM, "Purrs");
        ShadowMediaMetadataRetriever.addMetadata(PATH, METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata(PATH, METADATA_KEY_GENRE, "Dance");
    }

    /** The message of dialog 2, which shows in place of dialog 3. */
    private static String trackInfo(final Activity player) {
        final Dialog dialog = shadowOf(player).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(player).getDialogById(3));
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void showsTheFileTagsAfterTheProgressDialog() {
        tagFile();
        startPlayers();
        // Before answer(), both players show only the progress dialog.
        for (Activity player : new Activity[] {player1, player2}) {
            final Dialog progress = shadowOf(player).getDialogById(3);
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            assertNull(shadowOf(player).getDialogById(2));
        }
        answer();
        // The first player shows the year tag and the second shows the genre tag, with the same
        // artist and album in both.
        assertEquals("Title: meow.mp3\nArtist: DJ Meow\nAlbum: Purrs\nYear: 2020\nComment: \nPath: " + PATH,
                trackInfo(player1));
        assertEquals("Title: meow.mp3\nArtist: DJ Meow\nAlbum: Purrs\nGenre: Dance\nComment: \nPath: " + PATH,
                trackInfo(player2));
    }

    @Test
    public void fileWithoutTagsShowsNameAndPath() {
        startPlayers();
        answer();
        assertEquals(BLANK_WITH_YEAR, trackInfo(player1));
        assertEquals(BLANK_WITH_GENRE, trackInfo(player2));
    }

    @Test
    public void unreadableFileShowsTheToastAndNoFallback() {
        // Makes the retriever throw IllegalArgumentException when it is given this path as its
        // data source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(PATH),
                new IllegalArgumentException());
        startPlayers();
        answer();
        // One toast per player, both with the same text.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals(Locale.getDefault().getLanguage(), player1.language);
        assertNotNull(player2.failedTransactionId);
        // A minute of idling would run any pending timeout. Neither player then shows the info
        // dialog, so no fallback follows the failure.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNull(shadowOf(player1).getDialogById(2));
        assertNull(shadowOf(player2).getDialogById(2));
        assertNull(shadowOf(player1).getDialogById(3));
    }

    @Test
    public void noAnswerInTimeShowsTheFallbackAndDropsTheLateAnswer() {
        tagFile();
        startPlayers();
        // Idling for the longer of the two players' timeouts lets both time out before any tag has
        // been read, so both fall back to the blank message.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(
                Math.max(Audioplayer_1596621109_8f10430cad.TRACK_INFO_TIMEOUT_MS,
                        Audioplayer_1614346930_e7754b5189.TRACK_INFO_TIMEOUT_MS)));
        assertEquals(BLANK_WITH_YEAR, trackInfo(player1));
        assertEquals(BLANK_WITH_GENRE, trackInfo(player2));
        // Running the held lookup afterwards does not replace the fallback: the late answer is
        // dropped.
        answer();
        assertEquals(BLANK_WITH_YEAR, trackInfo(player1));
        assertEquals(BLANK_WITH_GENRE, trackInfo(player2));
    }
}
