/*
 * Maps each way kind of a routed segment's features to its raw string. Jackson reads and writes
 * the @JsonProperty names, and from gives the same lookup to code that holds the raw string
 * itself.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonProperty;

    /**
     * The kind of way a part of a routed segment runs on (the "waytype" property of its features).
     */
    public enum WayType {
        @JsonProperty("asphalt")
        ASPHALT("asphalt"),

        @JsonProperty("gravel")
        GRAVEL("gravel"),

        @JsonProperty("street")
        STREET("street"),

        @JsonProperty("way")
        WAY("way"),

        @JsonProperty("path")
        PATH("path"),

        @JsonProperty("withoutWay")
        WITHOUT_WAY("withoutWay"),

        @JsonProperty("mountaineering")
        MOUNTAINEERING("mountaineering"),

        @JsonProperty("ferrata")
        FERRATA("ferrata"),

        @JsonProperty("chain")
        CHAIN("chain"),

        @JsonProperty("carry")
        CARRY("carry"),

        @JsonProperty("lift")
        LIFT("lift"),

        @JsonProperty("ferry")
        FERRY("ferry"),

        @JsonProperty("unknown")
        UNKNOWN("unknown");

        public final String mRawValue;

        WayType(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Runs a linear, case-sensitive search over values(). For example, from("gravel") gives
         * GRAVEL, while from("Gravel"), an unlisted string or null gives null rather than UNKNOWN,
         * so callers must handle null themselves.
         */
        public static WayType from(String rawValue) {
            for (WayType value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }
