/*
 * Immutable precipitation values of a forecast, read from JSON through the Builder. Each key calls
 * the setter of the same name, and build() passes the builder to the private constructor. Amounts
 * and probability are primitives, so keys absent from the JSON come out as 0 rather than null.
 * newBuilder() copies all four values into a new Builder for edited copies.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Precipitation of a forecast.
 */
@JsonDeserialize(builder = Precipitation.Builder.class)
public class Precipitation {

    private final double mRain;
    private final double mSnow;
    /**
     * Held as an int percentage. The builder accepts any int, so the 0 to 100 range is not
     * enforced here.
     */
    private final int mProbability;
    private final double mSnowLine;

    private Precipitation(Builder builder) {
        mRain = builder.mRain;
        mSnow = builder.mSnow;
        mProbability = builder.mProbability;
        mSnowLine = builder.mSnowLine;
    }

    /**
     * Millimeters.
     */
    @JsonProperty("rain")
    public double getRain() {
        return mRain;
    }

    /**
     * Centimeters.
     */
    @JsonProperty("snow")
    public double getSnow() {
        return mSnow;
    }

    /**
     * Percent.
     */
    @JsonProperty("probability")
    public int getProbability() {
        return mProbability;
    }

    /**
     * Altitude of the snow line in meters; 0 when unknown.
     */
    @JsonProperty("snowLine")
    public double getSnowLine() {
        return mSnowLine;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private double mRain;
        private double mSnow;
        /**
         * An absent probability key yields 0, the same value as an explicit zero percent, so the
         * two cannot be told apart.
         */
        private int mProbability;
        /**
         * The default 0 matches the unknown-snow-line convention described on getSnowLine().
         */
        private double mSnowLine;

        public Builder() {
        }

        public Builder(Precipitation value) {
            mRain = value.mRain;
            mSnow = value.mSnow;
            mProbability = value.mProbability;
            mSnowLine = value.mSnowLine;
        }

        @JsonProperty("rain")
        public Builder rain(double value) {
            mRain = value;
            return this;
        }

        @JsonProperty("snow")
        public Builder snow(double value) {
            mSnow = value;
            return this;
        }

        @JsonProperty("probability")
        public Builder probability(int value) {
            mProbability = value;
            return this;
        }

        @JsonProperty("snowLine")
        public Builder snowLine(double value) {
            mSnowLine = value;
            return this;
        }

        public Precipitation build() {
            return new Precipitation(this);
        }
    }
}
