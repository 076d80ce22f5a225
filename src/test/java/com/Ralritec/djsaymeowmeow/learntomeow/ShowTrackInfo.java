/*
 * Starts each player activity on one audio file under Robolectric, runs its paused background work
 * and then its main looper, and prints the message of dialog 2 or, failing that, the latest toast
 * text.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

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

/**
 * Not a test (surefire's default patterns leave it out): run as
 * mvn -B -q test -Dtest=ShowTrackInfo -Daudio=FILE
 * it starts each player under Robolectric on FILE and prints what its dialog 2 or toast shows.
 * Robolectric's MediaMetadataRetriever knows no tags of a real file; like a device's, it is made to
 * refuse a file that can't be read.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowTrackInfo {

    @Test
    public void show() {
        // With no audio property, getProperty returns null and new File throws a
        // NullPointerException before any player starts.
        final File file = new File(System.getProperty("audio")).getAbsoluteFile();
        if (!file.canRead()) {
            // The failure is registered for the same absolute path that goes into each intent's
            // Uri.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getPath()),
                    new IllegalArgumentException(file.getPath()));
        }
        final PausedExecutorService tagReading = new PausedExecutorService();
        // AsyncTask work goes to this paused executor and waits there until runAll is called.
        ShadowPausedAsyncTask.overrideExecutor(tagReading);
        for (Class<? extends Activity> player : java.util.Arrays.asList(
                Audioplayer_1596621109_8f10430cad.class, Audioplayer_1614346930_e7754b5189.class)) {
            final Activity activity = Robolectric.buildActivity(player,
                    new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
            // Background tasks must run first, so that idling the main looper afterwards delivers
            // their posted results, which may show the dialog.
            tagReading.runAll();
            shadowOf(getMainLooper()).idle();
            final AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
            System.out.println(player.getSimpleName() + ":\n" + (dialog != null
                    ? shadowOf(dialog).getMessage() : "Toast: " + ShadowToast.getTextOfLatestToast()) + "\n");
            // Clearing toasts keeps the second player from printing the first player's toast when
            // it shows none of its own.
            ShadowToast.reset();
        }
    }
}
