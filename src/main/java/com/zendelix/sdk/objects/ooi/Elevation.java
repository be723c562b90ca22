/*
 * Collects the ascent, descent and lowest and highest altitude of a tour or track, built through a
 * nested Builder that Jackson uses to read JSON. Every value is a boxed Integer, so any figure the
 * JSON omits stays null. Callers must check for null before unboxing.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Elevation figures of a tour or track, in meters.
 */
@JsonDeserialize(builder = Elevation.Builder.class)
public class Elevation {

    /**
     * Stored exactly as given. Nothing enforces that the minimum altitude is below the maximum or
     * that ascent and descent are non-negative.
     */
    private final Integer mAscent;
    private final Integer mDescent;
    private final Integer mMinAltitude;
    private final Integer mMaxAltitude;

    public Integer getAscent() {
        return mAscent;
    }

    public Integer getDescent() {
        return mDescent;
    }

    public Integer getMinAltitude() {
        return mMinAltitude;
    }

    public Integer getMaxAltitude() {
        return mMaxAltitude;
    }

    /**
     * Copies four references. Integer is immutable and builder fields are only reassigned, so
     * later builder calls cannot alter this instance.
     */
    private Elevation(Builder builder) {
        mAscent = builder.mAscent;
        mDescent = builder.mDescent;
        mMinAltitude = builder.mMinAltitude;
        mMaxAltitude = builder.mMaxAltitude;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Integer mAscent;
        private Integer mDescent;
        private Integer mMinAltitude;
        private Integer mMaxAltitude;

        public Builder() {
        }

        /**
         * Lets a caller derive a variant. For example, newBuilder().ascent(500).build() keeps the
         * descent and both altitudes and replaces only the ascent.
         */
        public Builder(Elevation value) {
            mAscent = value.mAscent;
            mDescent = value.mDescent;
            mMinAltitude = value.mMinAltitude;
            mMaxAltitude = value.mMaxAltitude;
        }

        @JsonProperty("ascent")
        public Builder ascent(Integer value) {
            mAscent = value;
            return this;
        }

        @JsonProperty("descent")
        public Builder descent(Integer value) {
            mDescent = value;
            return this;
        }

        @JsonProperty("minAltitude")
        public Builder minAltitude(Integer value) {
            mMinAltitude = value;
            return this;
        }

        @JsonProperty("maxAltitude")
        public Builder maxAltitude(Integer value) {
            mMaxAltitude = value;
            return this;
        }

        public Elevation build() {
            return new Elevation(this);
        }
    }
}
