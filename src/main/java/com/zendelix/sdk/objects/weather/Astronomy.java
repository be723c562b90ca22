/*
 * Holds the sunrise and sunset of one day as plain time values, read from JSON through the nested
 * Builder; no validity check exists.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Sun times of a day.
 */
@JsonDeserialize(builder = Astronomy.Builder.class)
public class Astronomy {

    /**
     * A primitive long, so a missing "sunrise" key leaves 0, and nothing tells an absent time
     * apart from 0.
     */
    private final long mSunrise;
    /**
     * Stored the same way as the sunrise; a missing key also leaves 0.
     */
    private final long mSunset;

    private Astronomy(Builder builder) {
        mSunrise = builder.mSunrise;
        mSunset = builder.mSunset;
    }

    /**
     * Unix time in milliseconds.
     */
    @JsonProperty("sunrise")
    public long getSunrise() {
        return mSunrise;
    }

    @JsonProperty("sunset")
    public long getSunset() {
        return mSunset;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private long mSunrise;
        private long mSunset;

        public Builder() {
        }

        /**
         * Copies both times so that one of them can be changed on a rebuilt copy.
         */
        public Builder(Astronomy value) {
            mSunrise = value.mSunrise;
            mSunset = value.mSunset;
        }

        @JsonProperty("sunrise")
        public Builder sunrise(long value) {
            mSunrise = value;
            return this;
        }

        @JsonProperty("sunset")
        public Builder sunset(long value) {
            mSunset = value;
            return this;
        }

        public Astronomy build() {
            return new Astronomy(this);
        }
    }
}
