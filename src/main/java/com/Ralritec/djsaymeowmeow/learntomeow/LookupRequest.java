/*
 * Wraps a TrackTagReader for one AudioItem and turns its two outcomes into Listener calls, tagging
 * failures with a random transaction id fixed when the request is created.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import java.util.UUID;

/**
 * A request for the track info of one AudioItem, read from its file's tags. The listener hears on
 * the UI thread: onResult with what was found, or, when the file can't be read, onError with the
 * request's own transaction id and -1, and then onResult(null). Once closed, the request reports
 * nothing.
 */
public class LookupRequest {

    public interface Listener {
        void onResult(LookupResult result);

        void onError(String transactionId, int code);
    }

    /**
     * Random per request, so an onError can be matched to the request that made it.
     */
    private final String transactionId = UUID.randomUUID().toString();
    private final AudioItem item;
    private final Listener listener;
    private TrackTagReader reader;

    public LookupRequest(final AudioItem item, final Listener listener) {
        this.item = item;
        this.listener = listener;
    }

    /**
     * start must run before close, because close cancels the reader that start creates; each call
     * to start creates and executes a new reader.
     */
    public void start() {
        reader = new TrackTagReader() {
            @Override
            void onTags(final TrackInfo trackInfo) {
                listener.onResult(new LookupResult(trackInfo));
            }

            @Override
            void onUnreadable() {
                listener.onError(transactionId, -1);
                listener.onResult(null);
            }
        };
        reader.execute(item.path);
    }

    public void close() {
        // cancel(false) lets a read in progress finish but keeps onPostExecute from running, so
        // neither listener method is called afterwards.
        reader.cancel(false);
    }
}
