package com.Ralritec.djsaymeowmeow.learntomeow;

import android.app.Activity;

// SKELETON: to be written for real
public class Audioplayer_1596621109_8f10430cad extends Activity {
    String language;
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath;
    boolean showingTrackInfo;
    static void access$3300(Audioplayer_1596621109_8f10430cad a, AudioItem item, TrackLookupResult r) { }
    static void access$5100(Audioplayer_1596621109_8f10430cad a) { }
    static void access$5300(Audioplayer_1596621109_8f10430cad a) { }
    static void access$5500(Audioplayer_1596621109_8f10430cad a) { }
}
