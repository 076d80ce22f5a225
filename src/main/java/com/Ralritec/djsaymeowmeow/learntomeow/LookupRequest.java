package com.Ralritec.djsaymeowmeow.learntomeow;

// SKELETON: to be written for real
public class LookupRequest {
    public interface Listener {
        void onResult(LookupResult result);
        void onError(String transactionId, int code);
    }
}
