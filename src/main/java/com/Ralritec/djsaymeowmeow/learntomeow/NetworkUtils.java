package com.Ralritec.djsaymeowmeow.learntomeow;

// SKELETON: to be written for real
public final class NetworkUtils {
    public static boolean canDownload() { throw new UnsupportedOperationException(); }
}
