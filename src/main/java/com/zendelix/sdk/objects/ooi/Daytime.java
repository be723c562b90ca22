/*
 * Names the part of the day an avalanche danger applies to: the whole day, forenoon or afternoon.
 * Each constant is mapped to and from its lowercase JSON string.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Daytime {
    @JsonProperty("allday")
    ALLDAY("allday"),

    @JsonProperty("forenoon")
    FORENOON("forenoon"),

    @JsonProperty("afternoon")
    AFTERNOON("afternoon");

    public final String mRawValue;

    Daytime(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * Returns the constant whose raw value equals the given one, or null.
     */
    public static Daytime from(String rawValue) {
        // Case-sensitive scan of all three constants. from("forenoon") gives FORENOON, while
        // from("Forenoon") or from(null) gives null.
        for (Daytime value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}
