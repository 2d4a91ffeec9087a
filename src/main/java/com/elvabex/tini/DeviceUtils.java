/*
 * Two static helpers that read the current Resources: one decides "tablet" from the smallest width
 * in dp, and the other gives the screen's shorter side in pixels.
 */
package com.elvabex.tini;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Facts about the device's screen.
 */
final class DeviceUtils {
    /**
     * A tablet has at least 600dp on its smallest side.
     */
    static boolean isTablet(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // smallestScreenWidthDp does not change with rotation, so the answer is the same in both
        // orientations.
        return configuration.smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width in pixels held upright (its shorter side), so that a tablet turned
     * sideways fits more grid columns of the same width.
     */
    static int getScreenWidth(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // E.g. a 1080x1920 screen gives 1080 in portrait and in landscape.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
