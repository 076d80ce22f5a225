package com.Ralritec.djsaymeowmeow.learntomeow;

import android.app.Activity;

// SKELETON: to be written for real
public class Audioplayer_1614346930_e7754b5189 extends Activity {
    String failedTransactionId;
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
    boolean trackInfoReady;
    static void access$3300(Audioplayer_1614346930_e7754b5189 a, AudioItem item, LookupResult r) { }
    static void access$5100(Audioplayer_1614346930_e7754b5189 a) { }
    static void access$5300(Audioplayer_1614346930_e7754b5189 a) { }
    static void access$5500(Audioplayer_1614346930_e7754b5189 a) { }
}
