/*
 * Converts dp to pixels by the display density and rounds to the nearest pixel, e.g. 10 dp at
 * density 2.75 is 27.5, which becomes 28.
 */
package com.zendelix.skyline.misc;

import android.content.Context;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** Density-independent pixels in screen pixels, rounded. */
    public static int dp(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
