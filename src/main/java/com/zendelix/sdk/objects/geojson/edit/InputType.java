package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonProperty;

    /**
     * How the path of a segment was made: drawn by hand, by the router, recorded or imported from a GPX file.
     */
    public enum InputType {
        @JsonProperty("manual")
        MANUAL("manual"),

        @JsonProperty("routing")
        ROUTING("routing"),

        @JsonProperty("recorded")
        RECORDED("recorded"),

        @JsonProperty("gpx")
        GPX("gpx");

        public final String mRawValue;

        InputType(String rawValue) {
            mRawValue = rawValue;
        }

        public static InputType from(String rawValue) {
            for (InputType value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }
