/*
 * Enumerates two feature switches, each read from and written as its camel-case JSON string.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum FeatureFlag {
    @JsonProperty("myMap")
    MY_MAP("myMap"),

    @JsonProperty("offlineStorage")
    OFFLINE_STORAGE("offlineStorage");

    public final String mRawValue;

    FeatureFlag(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * Returns the constant whose raw value equals the given one, or null.
     */
    public static FeatureFlag from(String rawValue) {
        // Exact, case-sensitive match: from("myMap") gives MY_MAP, while from("mymap") gives null.
        for (FeatureFlag value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}
