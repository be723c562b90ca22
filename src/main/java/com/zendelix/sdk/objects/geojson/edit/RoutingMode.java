package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonProperty;

    /**
     * What the router optimises for: the category's activity, the shortest way, or a straight line.
     */
    public enum RoutingMode {
        @JsonProperty("activity")
        ACTIVITY("activity"),

        @JsonProperty("shortest")
        SHORTEST("shortest"),

        @JsonProperty("direct")
        DIRECT("direct");

        public final String mRawValue;

        RoutingMode(String rawValue) {
            mRawValue = rawValue;
        }

        public static RoutingMode from(String rawValue) {
            for (RoutingMode value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }
