package com.zendelix.showcase;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The app's build and developer switches, as OAApplication hands them out. This is the release
 * build without ads and in-app purchases (see settings/VersionInfo); developer mode and its
 * switches are user preferences.
 */
public class AppConfig {

    static final String KEY_DEVELOPER_MODE = "preference_key_app_developer_mode";
    static final String KEY_DEBUG_LOGGING = "preference_key_app_developer_write_log";
    static final String KEY_DISABLE_SPLIT_SCREEN = "preference_key_app_developer_force_split_screen";
    static final String KEY_SKIP_SNAP_TO_NETWORK = "preference_key_app_developer_skip_snap_to_network";

    private final SharedPreferences preferences;

    AppConfig(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public boolean isDebugBuild() {
        return false;
    }

    public boolean isDeveloperMode() {
        return preferences.getBoolean(KEY_DEVELOPER_MODE, false);
    }

    /** Debug output is written only in developer mode with the log switch on. */
    public boolean isDebuggingEnabled() {
        return isDeveloperMode() && preferences.getBoolean(KEY_DEBUG_LOGGING, false);
    }

    public boolean isDebugEnabled() {
        return isDebuggingEnabled();
    }

    public boolean isDebugLoggingEnabled() {
        return isDebuggingEnabled();
    }

    public boolean isPlayerLoggingEnabled() {
        return isDebuggingEnabled();
    }

    /** Seconds are offered as intervals (buddy beacon) only to developers. */
    public boolean isSecondsEnabled() {
        return isDeveloperMode();
    }

    public boolean isAdsDisabled() {
        return true;
    }

    public boolean getPurchasesActivated() {
        return false;
    }

    public boolean isProAccountUpgradesActivated() {
        return false;
    }

    /** Whether this is the paid edition of the app (it is not; pro comes with a membership). */
    public boolean isPro() {
        return false;
    }

    public boolean isNavigationEnabled() {
        return true;
    }

    public boolean isNavigationDisabled() {
        return !isNavigationEnabled();
    }

    public boolean isSplitScreenDisabled() {
        return isDeveloperMode() && preferences.getBoolean(KEY_DISABLE_SPLIT_SCREEN, false);
    }

    /** Developer switch: navigation follows the tour's own line instead of snapping it to the road network. */
    public boolean skipSnapToNetwork() {
        return isDeveloperMode() && preferences.getBoolean(KEY_SKIP_SNAP_TO_NETWORK, false);
    }

    public boolean isSidePaddingEnabled() {
        return true;
    }
}
