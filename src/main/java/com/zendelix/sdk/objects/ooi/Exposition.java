/*
 * Lists the eight compass directions a slope can face. Each is read from and written as its one-
 * or two-letter uppercase JSON abbreviation.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Exposition {
    @JsonProperty("N")
    NORTH("N"),

    @JsonProperty("NE")
    NORTH_EAST("NE"),

    @JsonProperty("E")
    EAST("E"),

    @JsonProperty("SE")
    SOUTH_EAST("SE"),

    @JsonProperty("S")
    SOUTH("S"),

    @JsonProperty("SW")
    SOUTH_WEST("SW"),

    @JsonProperty("W")
    WEST("W"),

    @JsonProperty("NW")
    NORTH_WEST("NW");

    public final String mRawValue;

    Exposition(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * Returns the constant whose raw value equals the given one, or null.
     */
    public static Exposition from(String rawValue) {
        // Case-sensitive scan: from("NE") gives NORTH_EAST, while from("ne") or an unlisted value
        // such as "NNE" gives null.
        for (Exposition value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}
