/*
 * Answers two questions about the device's screen from a Context, computing each answer fresh on
 * every call with no cached state.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

// Screen facts for layouts that adapt to the device
public final class DisplayUtils {

    /**
     * A tablet is a screen whose smallest width is 600dp or more (the sw600dp qualifier).
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The width of the default display in pixels.
     */
    public static int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // getSize writes into the Point it is given, and its x follows the current orientation, so
        // the width changes when the device rotates.
        windowManager.getDefaultDisplay().getSize(size);
        return size.x;
    }
}
