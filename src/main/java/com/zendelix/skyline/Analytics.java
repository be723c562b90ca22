package com.zendelix.skyline;

import android.util.Log;

/**
 * Usage events of the skyline screens; they go to the log.
 */
public final class Analytics {

    private static final String TAG = "SkylineAnalytics";

    private Analytics() {
    }

    public static void userSharedSkylinePhoto() {
        Log.i(TAG, "user shared skyline photo");
    }
}
