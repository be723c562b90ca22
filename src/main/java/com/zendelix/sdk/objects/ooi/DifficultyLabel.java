/*
 * Coarse difficulty rating with four values, read from and written as lowercase JSON strings.
 * UNKNOWN is a regular constant, distinct from the null that from() returns for an unrecognized
 * string.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum DifficultyLabel {
    @JsonProperty("easy")
    EASY("easy"),

    @JsonProperty("moderate")
    MODERATE("moderate"),

    @JsonProperty("difficult")
    DIFFICULT("difficult"),

    @JsonProperty("unknown")
    UNKNOWN("unknown");

    public final String mRawValue;

    DifficultyLabel(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * Returns the constant whose raw value equals the given one, or null.
     */
    public static DifficultyLabel from(String rawValue) {
        // Case-sensitive, so from("Easy") returns null, not EASY.
        for (DifficultyLabel value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}
