package com.zendelix.skyline.misc;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public final class VEUtils {

    private VEUtils() {
    }

    /** Lets the screen follow the device orientation again after it was held for a capture. */
    public static void enableRotation(Activity activity) {
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
