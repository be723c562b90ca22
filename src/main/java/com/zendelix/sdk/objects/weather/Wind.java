/*
 * Immutable wind values of a forecast: speed, a strength level on the Importance scale and a
 * direction string. Jackson builds it through the Builder, with each JSON key calling its setter
 * before build(). newBuilder() starts an edited copy from the current values.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Wind of a forecast.
 */
@JsonDeserialize(builder = Wind.Builder.class)
public class Wind {

    private final double mSpeed;
    /**
     * Left null when the JSON has no strength key.
     */
    private final Importance mStrength;
    /**
     * Free text taken as sent; it is not checked against compass points here.
     */
    private final String mDirection;

    private Wind(Builder builder) {
        mSpeed = builder.mSpeed;
        mStrength = builder.mStrength;
        mDirection = builder.mDirection;
    }

    /**
     * Kilometers per hour.
     */
    @JsonProperty("speed")
    public double getSpeed() {
        return mSpeed;
    }

    @JsonProperty("strength")
    public Importance getStrength() {
        return mStrength;
    }

    /**
     * Compass direction the wind comes from, e.g. "NW".
     */
    @JsonProperty("direction")
    public String getDirection() {
        return mDirection;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        /**
         * Speed defaults to 0.0 when absent, so calm wind and missing wind both read as 0.
         */
        private double mSpeed;
        private Importance mStrength;
        private String mDirection;

        public Builder() {
        }

        public Builder(Wind value) {
            mSpeed = value.mSpeed;
            mStrength = value.mStrength;
            mDirection = value.mDirection;
        }

        @JsonProperty("speed")
        public Builder speed(double value) {
            mSpeed = value;
            return this;
        }

        @JsonProperty("strength")
        public Builder strength(Importance value) {
            mStrength = value;
            return this;
        }

        @JsonProperty("direction")
        public Builder direction(String value) {
            mDirection = value;
            return this;
        }

        public Wind build() {
            return new Wind(this);
        }
    }
}
