/*
 * Shared by LookupRequest and TrackLookup, each of which subclasses it anonymously and executes it
 * with one path. doInBackground opens the file with MediaMetadataRetriever, collects four tags and
 * returns null when all of them are empty, and records a refused file in the unreadable flag.
 * onPostExecute then picks one of the two callbacks from that flag, so an empty result and an
 * unreadable file reach different callbacks.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the artist, album, year and genre tags of a local audio file off the main thread, for
 * both track lookups. Executed with the file's path; reports on the UI thread, through onTags (null
 * when the file has none of these tags) or onUnreadable when MediaMetadataRetriever refuses the
 * file. A cancelled reader reports nothing.
 */
abstract class TrackTagReader extends AsyncTask<String, Void, TrackInfo> {

    /** Set on the worker thread, read in onPostExecute: AsyncTask orders the two. */
    private boolean unreadable;

    abstract void onTags(TrackInfo trackInfo);

    abstract void onUnreadable();

    @Override
    protected TrackInfo doInBackground(final String... paths) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first path is read; any further paths are ignored.
            retriever.setDataSource(paths[0]);
            final TrackInfo info = new TrackInfo(
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
            // tag turns each missing tag into "", so the joined string is empty only when all four
            // are missing; a file carrying only a year of 1999 still yields a TrackInfo.
            return (info.artist + info.album + info.year + info.genre).isEmpty() ? null : info;
        } catch (RuntimeException e) {
            unreadable = true;
            return null;
        } finally {
            try {
                // release sits in finally so the retriever is freed after success and failure
                // alike.
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo) {
        if (unreadable) {
            onUnreadable();
        } else {
            onTags(trackInfo);
        }
    }

    private static String tag(final MediaMetadataRetriever retriever, final int key) {
        // extractMetadata returns null for a tag the file lacks; substituting "" keeps every
        // TrackInfo field non-null.
        final String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
