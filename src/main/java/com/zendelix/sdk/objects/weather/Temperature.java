/*
 * Immutable temperature values deserialized through the Builder, with newBuilder() giving an
 * editable copy. High and low are primitive ints. Chill is a boxed Integer, so an absent value
 * stays null.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Temperatures of a forecast.
 */
@JsonDeserialize(builder = Temperature.Builder.class)
public class Temperature {

    private final int mHigh;
    private final int mLow;
    /**
     * Boxed so that null can mean unknown. Unboxing getChill() into an int without a null check
     * throws NullPointerException.
     */
    private final Integer mChill;

    private Temperature(Builder builder) {
        mHigh = builder.mHigh;
        mLow = builder.mLow;
        mChill = builder.mChill;
    }

    /**
     * Degrees Celsius.
     */
    @JsonProperty("high")
    public int getHigh() {
        return mHigh;
    }

    @JsonProperty("low")
    public int getLow() {
        return mLow;
    }

    /**
     * The felt temperature, if known.
     */
    @JsonProperty("chill")
    public Integer getChill() {
        return mChill;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        /**
         * High and low default to 0 when missing, which cannot be told apart from a real reading
         * of 0 degrees Celsius.
         */
        private int mHigh;
        private int mLow;
        private Integer mChill;

        public Builder() {
        }

        public Builder(Temperature value) {
            mHigh = value.mHigh;
            mLow = value.mLow;
            mChill = value.mChill;
        }

        @JsonProperty("high")
        public Builder high(int value) {
            mHigh = value;
            return this;
        }

        @JsonProperty("low")
        public Builder low(int value) {
            mLow = value;
            return this;
        }

        @JsonProperty("chill")
        public Builder chill(Integer value) {
            mChill = value;
            return this;
        }

        public Temperature build() {
            return new Temperature(this);
        }
    }
}
