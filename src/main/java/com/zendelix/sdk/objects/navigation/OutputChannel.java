/*
 * Names the outputs an announcement is given on, with their raw strings, and maps a raw string
 * back to its constant.
 */
package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;

    /**
     * Where a navigation announcement is given.
     */
    public enum OutputChannel {
        @JsonProperty("ui")
        UI("ui"),

        @JsonProperty("speech")
        SPEECH("speech"),

        @JsonProperty("watch")
        WATCH("watch");

        public final String mRawValue;

        OutputChannel(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Exact, case-sensitive match: from("watch") gives WATCH, and anything else, null
         * included, gives null.
         */
        public static OutputChannel from(String rawValue) {
            for (OutputChannel value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }
