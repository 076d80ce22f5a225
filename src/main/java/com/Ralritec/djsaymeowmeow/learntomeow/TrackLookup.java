package com.Ralritec.djsaymeowmeow.learntomeow;

// SKELETON: to be written for real
public class TrackLookup {
    public interface Listener {
        void onResult(TrackLookupResult result);
        void onStatus(String language, int code);
    }
}
