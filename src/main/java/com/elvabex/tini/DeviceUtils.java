package com.elvabex.tini;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the device's screen.
 */
final class DeviceUtils {
    /**
     * A tablet has at least 600dp on its smallest side.
     */
    static boolean isTablet(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
