/*
 * Models a playlist and the two jobs around it: building one in memory and keeping it as JSON in a
 * private file. PlaylistBuilder fills a Playlist's tracks from parallel arrays and copies its
 * public metadata fields in build; its volatile flags let another thread cancel it and watch its
 * progress. PlaylistStore writes a Playlist through openFileOutput and reads one back through
 * openFileInput, moving its state from PENDING to RUNNING and then to DONE or FAILED, while
 * another thread may set CANCELLED. A save store holds its playlist from the start; a load store
 * gets one only when load succeeds.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, its metadata and its tracks. A PlaylistBuilder makes one, and a
 * PlaylistStore saves it to, or loads it from, a file in the app's private files.
 */
public class Playlist {
    /**
     * Public and mutable: build writes the metadata into the builder's playlist, and load fills a
     * fresh Playlist before handing it over.
     */
    public String id, type, title, subtitle, description, genre, language, author, imageUrl;
    public int version;
    /**
     * Builder and load append to this list; its order is the order in which tracks are saved and
     * read back.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Builds a playlist from an id, a title, the metadata fields and parallel arrays of tracks.
     * A playlist manager may cancel it from another thread while it works.
     */
    public static class PlaylistBuilder {
        /**
         * Set these before calling build, which copies them into the playlist; id and title come
         * from the constructor instead.
         */
        public String type, subtitle, description, genre, language, author, imageUrl;
        public int version;
        private final Playlist playlist = new Playlist();
        /**
         * started, built and cancelled are volatile so a manager on another thread sees changes
         * made by the building thread; nothing ever sets them back to false.
         */
        private volatile boolean started;
        private volatile boolean built;
        private volatile boolean cancelled;

        public PlaylistBuilder(final String id, final String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * Adds a track for each file; the other arrays give, at the same index, its title,
         * description and type. Stops adding once cancelled.
         */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles,
                final String[] descriptions, final String[] trackTypes) {
            started = true;
            // cancelled is read before each track, so a cancel from another thread stops the loop
            // at the next index and keeps the tracks already added; titles, descriptions and
            // trackTypes must be at least as long as files, or indexing them throws.
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns the playlist with the metadata fields copied in, or null once cancelled.
         */
        public Playlist build() {
            // A cancelled builder returns null even if every track was added, and built then stays
            // false.
            if (cancelled) {
                return null;
            }
            playlist.type = type;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.genre = genre;
            playlist.language = language;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.version = version;
            // built is set last, so isRunning stays true until all metadata is in place.
            built = true;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * For example, a new builder is pending, after addTracks it is running, and after build it
         * is neither; calling build without addTracks skips the running phase.
         */
        public boolean isPending() {
            return !started && !built && !cancelled;
        }

        public boolean isRunning() {
            return started && !built && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a file in the app's private files. The file holds
     * one JSON object: "timestamp" (when it was saved, ms), the playlist's id and metadata, and
     * "tracks", an array of objects with "path", "title", "description" and "type".
     */
    public static class PlaylistStore {
        public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, because a playlist manager sets it to CANCELLED from another thread.
         */
        public volatile StoreState state = StoreState.PENDING;
        /**
         * When the stored copy was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Null in a load store until load succeeds; set by the constructor in a save store.
         */
        private Playlist playlist;

        /**
         * A store to load a playlist with.
         */
        public PlaylistStore() {
        }

        /**
         * A store to save the given playlist with.
         */
        public PlaylistStore(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when there is none, IOException when it can't be
         * read. A load cancelled while reading returns with nothing read.
         */
        public void load(final Context context, final String filename) throws IOException {
            // RUNNING is set first so isRunning is true during the read; a CANCELLED set by
            // another thread while reading is seen by the check below.
            state = StoreState.RUNNING;
            try {
                final String text = readText(context.openFileInput(filename));
                // Checked once, after reading and before parsing; on cancel the state stays
                // CANCELLED and playlist keeps its earlier value.
                if (isCancelled()) {
                    return;
                }
                // Fields are read back under the names save writes; a missing version, tracks or
                // timestamp throws JSONException, which ends as FAILED and an IOException.
                final JSONObject json = new JSONObject(text);
                final Playlist read = new Playlist();
                read.id = readString(json, "id");
                read.type = readString(json, "type");
                read.title = readString(json, "title");
                read.subtitle = readString(json, "subtitle");
                read.description = readString(json, "description");
                read.genre = readString(json, "genre");
                read.language = readString(json, "language");
                read.author = readString(json, "author");
                read.imageUrl = readString(json, "imageUrl");
                read.version = json.getInt("version");
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(readString(track, "path"), readString(track, "title"),
                            readString(track, "description"), readString(track, "type")));
                }
                timestamp = json.getLong("timestamp");
                // playlist is assigned only after everything parsed, so a failed load leaves
                // createPlaylist returning the earlier value.
                playlist = read;
                state = StoreState.DONE;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
        }

        /**
         * Returns the playlist that load read.
         */
        public Playlist createPlaylist(final Context context) {
            // The context is not used; a load store returns null here until load succeeds.
            return playlist;
        }

        /**
         * Writes the playlist to the file, stamped with the current time.
         */
        public void save(final Context context, final String filename) throws IOException {
            state = StoreState.RUNNING;
            // The time is taken before writing and stays in the field even if the write fails.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier file of that name, and try-with-resources closes
            // the stream on every path.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                final JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                // With org.json, put with a null value removes the key, so null metadata is simply
                // absent from the file, and readString reads it back as null.
                json.put("type", playlist.type);
                json.put("title", playlist.title);
                json.put("subtitle", playlist.subtitle);
                json.put("description", playlist.description);
                json.put("genre", playlist.genre);
                json.put("language", playlist.language);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("version", playlist.version);
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                json.put("tracks", tracks);
                // Encoded as UTF-8, the same charset readText decodes with.
                out.write(json.toString().getBytes("UTF-8"));
                // DONE is set before the stream closes; an IOException from close is still caught
                // below and turns the state into FAILED.
                state = StoreState.DONE;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        /**
         * A missing key or JSON null reads as null.
         */
        private static String readString(final JSONObject json, final String name) throws JSONException {
            // isNull is true for a missing key and for JSON null alike; any other value is turned
            // into its string form by getString.
            return json.isNull(name) ? null : json.getString(name);
        }

        private static String readText(final InputStream input) throws IOException {
            // The stream is closed here on every path, so the caller hands it over; the buffer
            // size only limits how much each read takes.
            try (InputStream in = input) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                // Decoding happens only once every byte is in, so a character split across two
                // reads is not broken.
                return bytes.toString("UTF-8");
            }
        }
    }
}
