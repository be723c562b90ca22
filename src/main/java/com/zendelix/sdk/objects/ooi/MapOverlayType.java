package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum MapOverlayType {
    @JsonProperty("cycling")
    CYCLING("cycling"),

    @JsonProperty("mtb")
    MTB("mtb"),

    @JsonProperty("hiking")
    HIKING("hiking");

    public final String mRawValue;

    MapOverlayType(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * Returns the constant whose raw value equals the given one, or null.
     */
    public static MapOverlayType from(String rawValue) {
        for (MapOverlayType value : values()) {
            // The match is case-sensitive and tolerates null: from("mtb") gives MTB, while "MTB"
            // or null fall through to null.
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}
