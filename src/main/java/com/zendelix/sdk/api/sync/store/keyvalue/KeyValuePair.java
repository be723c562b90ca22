package com.zendelix.sdk.api.sync.store.keyvalue;

/**
 * A stored key with its value; the sync engine keeps each backend id with its last synced timestamp.
 */
public class KeyValuePair {

    private final String mKey;
    private final String mValue;

    public KeyValuePair(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }
}
