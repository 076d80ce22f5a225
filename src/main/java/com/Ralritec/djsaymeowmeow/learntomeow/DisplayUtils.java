package com.Ralritec.djsaymeowmeow.learntomeow;

import android.content.Context;

// SKELETON: to be written for real
public final class DisplayUtils {
    public static boolean isTablet(Context context) { throw new UnsupportedOperationException(); }
    public static int getScreenWidth(Context context) { throw new UnsupportedOperationException(); }
}
