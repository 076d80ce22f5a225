package com.Ralritec.djsaymeowmeow.learntomeow;

// SKELETON: to be written for real
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
