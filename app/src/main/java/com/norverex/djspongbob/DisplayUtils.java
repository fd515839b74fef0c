/*
 * Static helpers that read the screen layout and display metrics from a Context's resources.
 */
package com.norverex.djspongbob;

import android.content.Context;
import android.content.res.Configuration;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * True for a screen-layout size of large or more.
     */
    public static boolean isLargeScreen(Context context) {
        // The size constants rise from undefined 0 through small 1 and normal 2 to large 3 and
        // xlarge 4, so xlarge passes and undefined does not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The width of the display in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
