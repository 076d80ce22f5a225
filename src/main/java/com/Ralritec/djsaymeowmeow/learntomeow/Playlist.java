package com.Ralritec.djsaymeowmeow.learntomeow;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// SKELETON: to be written for real
public class Playlist {
    public String id, type, title, subtitle, description, genre, language, author, imageUrl;
    public int version;
    public List<AudioItem> tracks = new ArrayList<>();

    public static class PlaylistBuilder {
        public String type, title, subtitle, description, genre, language, author, imageUrl;
        public int version;
        public PlaylistBuilder(String id, String title) { }
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { return this; }
        public Playlist build() { throw new UnsupportedOperationException(); }
        public void cancel() { }
        public boolean isPending() { return false; }
        public boolean isRunning() { return false; }
        public boolean isCancelled() { return false; }
    }

    public static class PlaylistStore {
        public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }
        public volatile StoreState state = StoreState.PENDING;
        public long timestamp;
        public PlaylistStore() { }
        public PlaylistStore(Playlist playlist) { }
        public void load(Context context, String filename) throws IOException { throw new UnsupportedOperationException(); }
        public Playlist createPlaylist(Context context) { throw new UnsupportedOperationException(); }
        public void save(Context context, String filename) throws IOException { throw new UnsupportedOperationException(); }
        public boolean isPending() { return false; }
        public boolean isRunning() { return false; }
        public boolean isCancelled() { return false; }
        public boolean hasFailed() { return false; }
    }
}
