/*
 * Gender values, each serialized as its lowercase string; from() maps a raw string back to a
 * constant.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Gender {
    @JsonProperty("male")
    MALE("male"),

    @JsonProperty("female")
    FEMALE("female"),

    @JsonProperty("other")
    OTHER("other");

    public final String mRawValue;

    Gender(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * Returns the constant whose raw value equals the given one, or null.
     */
    public static Gender from(String rawValue) {
        // Exact match only. Any string other than the three listed, including null, yields null
        // rather than OTHER.
        for (Gender value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}
