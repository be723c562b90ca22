package com.zendelix.sdk.api.sync.store.keyvalue;

import java.util.List;

/**
 * Key-value store to store and retrieve data by a certain key. Used by the sync engine.
 */
public interface SyncEngineKeyValueStore {

    /**
     * Stores set of {@link KeyValuePair}s to database.
     */
    boolean setKeyValuePairs(List<KeyValuePair> keyValuePair);

    /**
     * Remove list of values stored for given keys.
     */
    boolean removeValuesForKeys(List<String> keys);

    /**
     * Retrieves all stored {@link KeyValuePair}s of type {@link String} from database.
     */
    List<KeyValuePair> getKeyValuePairs();

    /**
     * Removes recently updated ids by an amount of days old.
     */
    boolean removeRecentlyUpdatedIds(long timesInDaysInThePast);

    /**
     * Adds given ooi id to cache to check if ooi has been updated recently.
     */
    boolean addUpdatedId(String ooiId);

    /**
     * Retrieves previous updated ooi ids.
     */
    List<String> recentlyUpdatedIds();
}
