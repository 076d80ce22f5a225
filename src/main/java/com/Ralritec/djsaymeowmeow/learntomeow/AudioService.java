/*
 * Holds one shared playlist reference. onPlaylistLoaded and onPlaylistExpanded both replace it, so
 * the latest call wins, and volatile makes the new value visible on other threads.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

/**
 * Keeps the playlist that the playlist managers hand it as the one to play. Playback itself is
 * not part of this code.
 */
public class AudioService {

    /** The playlist to play; written by a manager's worker thread. */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
