/*
 * Lists the routers a segment can come from, each with its raw string. Jackson uses the
 * @JsonProperty names, and from() maps a raw string back, returning null for any string that
 * matches no constant, null included.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonProperty;

    /**
     * The router that made a segment.
     */
    public enum RoutingEngine {
        @JsonProperty("zendelix")
        ZENDELIX("zendelix"),

        @JsonProperty("osrm")
        OSRM("osrm"),

        @JsonProperty("unknown")
        UNKNOWN("unknown");

        public final String mRawValue;

        RoutingEngine(String rawValue) {
            mRawValue = rawValue;
        }

        public static RoutingEngine from(String rawValue) {
            for (RoutingEngine value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }
