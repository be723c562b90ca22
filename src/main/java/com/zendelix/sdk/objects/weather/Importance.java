/*
 * Maps a fixed five-level scale between Java constants and lowercase JSON strings. Jackson uses
 * the @JsonProperty names, and from() does the same lookup by hand for callers that hold a raw
 * string.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;

    public enum Importance {
        @JsonProperty("none")
        NONE("none"),

        @JsonProperty("low")
        LOW("low"),

        @JsonProperty("medium")
        MEDIUM("medium"),

        @JsonProperty("high")
        HIGH("high"),

        @JsonProperty("extreme")
        EXTREME("extreme");

        public final String mRawValue;

        Importance(String rawValue) {
            mRawValue = rawValue;
        }

        public static Importance from(String rawValue) {
            for (Importance value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            // Unknown, differently cased or null input ends here with null rather than an
            // exception, so callers must handle a missing level.
            return null;
        }
    }
