/*
 * Enum of two skiing techniques. Each constant's annotation lets Jackson map the JSON strings
 * "classic" and "skating", and from() does the same lookup for raw strings, returning null when
 * nothing matches case-sensitively.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum SkiingTechnique {
    @JsonProperty("classic")
    CLASSIC("classic"),

    @JsonProperty("skating")
    SKATING("skating");

    public final String mRawValue;

    SkiingTechnique(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * Returns the constant whose raw value equals the given one, or null.
     */
    public static SkiingTechnique from(String rawValue) {
        for (SkiingTechnique value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}
