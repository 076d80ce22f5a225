package com.Ralritec.djsaymeowmeow.learntomeow;

// SKELETON: to be written for real
public class AudioService {
    static void onPlaylistLoaded(Playlist playlist) { }
    static void onPlaylistExpanded(Playlist playlist) { }
}
