/*
 * Wraps a TrackTagReader for one AudioItem and turns its outcomes into Listener calls; a failure
 * is reported with the language captured when the lookup was created.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import java.util.Locale;

/**
 * Looks up the track info of one AudioItem from its file's tags, in the device's language. The
 * listener hears on the UI thread: onResult with what was found, or, when the file can't be read,
 * onStatus(language, -1) and then onResult(null). Once closed, the lookup reports nothing.
 */
public class TrackLookup {

    public interface Listener {
        void onResult(TrackLookupResult result);

        void onStatus(String language, int code);
    }

    /**
     * Read once at construction, so a change of locale afterwards does not alter what onStatus
     * reports.
     */
    private final String language = Locale.getDefault().getLanguage();
    private final AudioItem item;
    private final Listener listener;
    private TrackTagReader reader;

    public TrackLookup(final AudioItem item, final Listener listener) {
        this.item = item;
        this.listener = listener;
    }

    /**
     * start must run before close, because close cancels the reader created here; each call
     * creates and executes a new reader.
     */
    public void start() {
        reader = new TrackTagReader() {
            @Override
            void onTags(final TrackInfo trackInfo) {
                listener.onResult(new TrackLookupResult(trackInfo));
            }

            @Override
            void onUnreadable() {
                listener.onStatus(language, -1);
                listener.onResult(null);
            }
        };
        reader.execute(item.path);
    }

    public void close() {
        // cancel(false) lets a running read finish but keeps onPostExecute from running, so the
        // listener hears nothing after close.
        reader.cancel(false);
    }
}
