package com.zendelix.sdk.api.sync.store.settings;

/**
 * Store for sync engine settings.
 */
public interface SyncEngineSettingsStore {

    /**
     * Set a string value for the given key.
     */
    boolean putString(final String key, final String value);

    /**
     * Get a string value for the given key.
     */
    String getString(final String key);

    /**
     * Set a timestamp for the given key.
     */
    boolean putTimestamp(final String key, final String value);

    /**
     * Get a timestamp for the given key.
     */
    String getTimestamp(final String key);

    /**
     * Delete all values in store.
     */
    boolean clearSettings();
}
