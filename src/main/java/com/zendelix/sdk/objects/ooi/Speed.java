/*
 * Immutable set of six optional speed values for a track: default, average, maximum, and one each
 * for uphill, flat and downhill. Each is a boxed Double that stays null when the JSON omits it.
 * Jackson fills the Builder through annotated setters and calls build(), and newBuilder() copies
 * all six values back into a Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Speeds of a track, in km/h.
 */
@JsonDeserialize(builder = Speed.Builder.class)
public class Speed {

    /**
     * Boxed, so an absent value is null rather than 0.0. Callers unboxing into a double must check
     * for null first, or they get a NullPointerException.
     */
    private final Double mDefault;
    private final Double mAverage;
    private final Double mMax;
    private final Double mUpHill;
    private final Double mFlat;
    private final Double mDownHill;

    public Double getDefault() {
        return mDefault;
    }

    public Double getAverage() {
        return mAverage;
    }

    public Double getMax() {
        return mMax;
    }

    public Double getUpHill() {
        return mUpHill;
    }

    public Double getFlat() {
        return mFlat;
    }

    public Double getDownHill() {
        return mDownHill;
    }

    private Speed(Builder builder) {
        mDefault = builder.mDefault;
        mAverage = builder.mAverage;
        mMax = builder.mMax;
        mUpHill = builder.mUpHill;
        mFlat = builder.mFlat;
        mDownHill = builder.mDownHill;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Double mDefault;
        private Double mAverage;
        private Double mMax;
        private Double mUpHill;
        private Double mFlat;
        private Double mDownHill;

        public Builder() {
        }

        public Builder(Speed value) {
            mDefault = value.mDefault;
            mAverage = value.mAverage;
            mMax = value.mMax;
            mUpHill = value.mUpHill;
            mFlat = value.mFlat;
            mDownHill = value.mDownHill;
        }

        /**
         * Named defaultValue because default is a Java keyword; the annotation still binds it to
         * the JSON key "default".
         */
        @JsonProperty("default")
        public Builder defaultValue(Double value) {
            mDefault = value;
            return this;
        }

        @JsonProperty("average")
        public Builder average(Double value) {
            mAverage = value;
            return this;
        }

        @JsonProperty("max")
        public Builder max(Double value) {
            mMax = value;
            return this;
        }

        @JsonProperty("upHill")
        public Builder upHill(Double value) {
            mUpHill = value;
            return this;
        }

        @JsonProperty("flat")
        public Builder flat(Double value) {
            mFlat = value;
            return this;
        }

        @JsonProperty("downHill")
        public Builder downHill(Double value) {
            mDownHill = value;
            return this;
        }

        /**
         * Performs no checks between the values, so a max below the average, for example, is built
         * as given.
         */
        public Speed build() {
            return new Speed(this);
        }
    }
}
