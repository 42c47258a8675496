/*
 * Static helpers that read the adaptive-grid flag and the target grid width from resources, so
 * both can differ by resource qualifier.
 */
package com.rennelin.tembangkenanganmp3;

import android.content.Context;

/**
 * Reads the grid display settings from resources.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static boolean isAdaptiveGrid(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_grid);
    }

    // Target width of the whole grid, in pixels
    public static int getTargetGridWidth(Context context) {
        // getDimensionPixelSize converts the dimension to pixels and rounds it to a whole number.
        return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
    }
}
