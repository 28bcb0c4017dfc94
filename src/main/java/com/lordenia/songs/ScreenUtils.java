/*
 * Two static helpers that read the current configuration and display metrics.
 */
package com.lordenia.songs;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that ColumnGridLayoutManager sizes its columns by.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** Whether the grid may widen its span count: on any screen but a small one. */
    public static boolean tryVariousSpanCounts(Context context) {
        // The mask keeps only the size bits of screenLayout. Any result other than SMALL, an
        // undefined size included, allows wider span counts.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size != Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /** Half the screen's width, in pixels. */
    public static int getHalfScreenWidth(Context context) {
        // Integer division rounds down, so a width of 1081 pixels gives 540.
        return context.getResources().getDisplayMetrics().widthPixels / 2;
    }
}
