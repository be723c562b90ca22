package com.zendelix.showcase;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The developer switches of the settings screen; all off outside developer mode.
 */
public class DeveloperSettings {

    static final String KEY_MAP_INFORMATION = "preference_key_app_developer_map_information";
    static final String KEY_FORCE_MAP_CONFIGURATION_RELOAD = "preference_key_app_developer_force_map_configuration_reload";
    static final String KEY_CUSTOM_MAP_FPS = "app_developer_custom_map_view_fps";

    private final AppConfig appConfig;
    private final SharedPreferences preferences;

    DeveloperSettings(Context context, AppConfig appConfig) {
        this.appConfig = appConfig;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /** The map shows its camera and tile information. */
    public boolean isMapInformationEnabled() {
        return appConfig.isDeveloperMode() && preferences.getBoolean(KEY_MAP_INFORMATION, false);
    }

    /** The map configuration is loaded again instead of read from the cache. */
    public boolean isMapConfigurationReloadForced() {
        return appConfig.isDeveloperMode() && preferences.getBoolean(KEY_FORCE_MAP_CONFIGURATION_RELOAD, false);
    }

    /** The map's frame rate chosen in the developer settings (a ListPreference, stored as text), or -1 for the default. */
    public int getCustomMapFps() {
        String fps = appConfig.isDeveloperMode() ? preferences.getString(KEY_CUSTOM_MAP_FPS, null) : null;
        return fps != null && fps.matches("\\d+") ? Integer.parseInt(fps) : -1;
    }
}
