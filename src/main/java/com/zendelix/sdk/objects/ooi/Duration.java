/*
 * Holds the durations of a tour or track as a minimal duration plus uphill, flat and downhill
 * parts, created through a nested Builder that Jackson uses to read JSON. Four of the values are
 * primitive doubles, which start at 0.0 in a fresh builder. A key absent from the JSON therefore
 * reads back as 0 and cannot be told apart from a real zero. Only the moving time is boxed.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Durations of a tour or track, in minutes; the moving time is null where none is given (a track recorded on the device).
 */
@JsonDeserialize(builder = Duration.Builder.class)
public class Duration {

    private final double mMinimal;
    /**
     * Boxed, unlike the others, so it can hold null. Callers must null-check before unboxing to
     * avoid a NullPointerException.
     */
    private final Double mMoving;
    private final double mUpHill;
    private final double mFlat;
    private final double mDownHill;

    public double getMinimal() {
        return mMinimal;
    }

    public Double getMoving() {
        return mMoving;
    }

    public double getUpHill() {
        return mUpHill;
    }

    public double getFlat() {
        return mFlat;
    }

    public double getDownHill() {
        return mDownHill;
    }

    /**
     * Primitive fields are copied by value and the moving time by reference to an immutable
     * Double, so reusing the builder afterwards does not change the result.
     */
    private Duration(Builder builder) {
        mMinimal = builder.mMinimal;
        mMoving = builder.mMoving;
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

        private double mMinimal;
        private Double mMoving;
        private double mUpHill;
        private double mFlat;
        private double mDownHill;

        public Builder() {
        }

        public Builder(Duration value) {
            mMinimal = value.mMinimal;
            mMoving = value.mMoving;
            mUpHill = value.mUpHill;
            mFlat = value.mFlat;
            mDownHill = value.mDownHill;
        }

        /**
         * Takes a primitive double, so the Builder has no way to mark the minimal duration as
         * unset.
         */
        @JsonProperty("minimal")
        public Builder minimal(double value) {
            mMinimal = value;
            return this;
        }

        @JsonProperty("moving")
        public Builder moving(Double value) {
            mMoving = value;
            return this;
        }

        @JsonProperty("upHill")
        public Builder upHill(double value) {
            mUpHill = value;
            return this;
        }

        @JsonProperty("flat")
        public Builder flat(double value) {
            mFlat = value;
            return this;
        }

        @JsonProperty("downHill")
        public Builder downHill(double value) {
            mDownHill = value;
            return this;
        }

        /**
         * Nothing here relates the parts to each other: the uphill, flat and downhill values are
         * not checked to sum to any total.
         */
        public Duration build() {
            return new Duration(this);
        }
    }
}
