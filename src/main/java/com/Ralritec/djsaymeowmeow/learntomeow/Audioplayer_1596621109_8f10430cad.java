/*
 * An activity that shows information about an audio file opened with ACTION_VIEW. showTrackInfo
 * shows dialog 3, posts a timed fallback on a main-looper handler and starts a TrackLookup, which
 * answers through $16. The static helpers give $16 to $19 access to the activity's dialogs, its
 * pending fallback and its lookup. Activity caches a created dialog, and onCreateDialog reads the
 * info fields only when it builds dialog 2. So removeInfoDialog has to run before showDialog(2)
 * for changed fields to appear.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * The player of version 1596621109, as far as its track info goes. Launched with ACTION_VIEW and an
 * audio file's path as its data, it looks the file up while dialog 3 shows, then shows the track
 * info in dialog 2: the file's tags, only its name and path when no answer comes in time, or the
 * unable_to_get_track_info toast when the file can't be read. The callbacks are $16 to $19.
 */
public class Audioplayer_1596621109_8f10430cad extends Activity {

    /** How long the lookup may take before the fallback ($18) shows dialog 2 without it. */
    static final long TRACK_INFO_TIMEOUT_MS = 10000;

    /** The language of the lookup's last -3 or -1 status. */
    String language;
    /** What dialog 2 shows. */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath;
    boolean showingTrackInfo;

    /**
     * Bound to the main looper, so the fallback runs on the UI thread, where it can touch dialogs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable trackInfoFallback;
    private TrackLookup trackLookup;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // getPath keeps only the path part of the data URI; the file name from that path
            // becomes the title.
            final String path = intent.getData().getPath();
            showTrackInfo(new AudioItem(path, new File(path).getName(), null, intent.getType()));
        }
    }

    /**
     * Shows dialog 3 and looks the item up; the answer goes to $16, and $18 runs if none comes
     * within TRACK_INFO_TIMEOUT_MS.
     */
    private void showTrackInfo(final AudioItem item) {
        showDialog(3);
        // Kept in a field so that cancelTrackInfoFallback removes this exact runnable.
        trackInfoFallback = new Audioplayer_1596621109_8f10430cad$18(this, item);
        handler.postDelayed(trackInfoFallback, TRACK_INFO_TIMEOUT_MS);
        trackLookup = new TrackLookup(item, new Audioplayer_1596621109_8f10430cad$16(this, item));
        trackLookup.start();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                // The six fields fill the track_info_with_year format in this order: title,
                // artist, album, year, comment, path.
                return new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.track_info_with_year, infoTitle, infoArtist,
                                infoAlbum, infoYear, infoComment, infoPath))
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            case 3:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                return dialog;
            default:
                // Any other id goes to the superclass, which returns null, so no dialog is created
                // for it.
                return super.onCreateDialog(id);
        }
    }

    // The callbacks reach the activity through these.

    /**
     * The lookup's answer (on the UI thread) for item: its TrackInfo to $17, or, with no result at
     * all, no fallback and $19's toast.
     */
    static void onLookupResult(final Audioplayer_1596621109_8f10430cad activity, final AudioItem item,
            final TrackLookupResult result) {
        if (result == null) {
            // The fallback is removed first so that it cannot fire later and open dialog 2 after
            // the failure.
            cancelTrackInfoFallback(activity);
            new Audioplayer_1596621109_8f10430cad$19(activity).run();
        } else {
            new Audioplayer_1596621109_8f10430cad$17(activity, item).onTrackInfo(result.trackInfo);
        }
    }

    /** Drops dialog 2, so that it is built again from the info fields. */
    static void removeInfoDialog(final Audioplayer_1596621109_8f10430cad activity) {
        activity.removeDialog(2);
    }

    /** Removes the pending fallback. */
    static void cancelTrackInfoFallback(final Audioplayer_1596621109_8f10430cad activity) {
        // removeCallbacks matches the runnable by identity, so only the one posted in
        // showTrackInfo is removed.
        activity.handler.removeCallbacks(activity.trackInfoFallback);
    }

    /** Closes the lookup: a late answer is dropped. */
    static void closeLookup(final Audioplayer_1596621109_8f10430cad activity) {
        // trackLookup is set in showTrackInfo, which onCreate calls only for ACTION_VIEW launches.
        activity.trackLookup.close();
    }
}
