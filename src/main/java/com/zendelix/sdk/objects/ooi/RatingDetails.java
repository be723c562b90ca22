/*
 * Keeps one nullable Integer count per star level from one to five, immutable once built. Jackson
 * fills RatingDetails.Builder from the keys "oneStar" to "fiveStar", and build() passes the
 * builder to the private constructor. newBuilder() seeds a builder from an existing instance.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * How many ratings of each star count an ooi got.
 */
@JsonDeserialize(builder = RatingDetails.Builder.class)
public class RatingDetails {

    /**
     * These are boxed counts, so a level missing from the JSON is null, not 0; unboxing a null
     * count throws NullPointerException, so code that sums the five levels has to check each one
     * first.
     */
    private final Integer mOneStar;
    private final Integer mTwoStar;
    private final Integer mThreeStar;
    private final Integer mFourStar;
    private final Integer mFiveStar;

    public Integer getOneStar() {
        return mOneStar;
    }

    public Integer getTwoStar() {
        return mTwoStar;
    }

    public Integer getThreeStar() {
        return mThreeStar;
    }

    public Integer getFourStar() {
        return mFourStar;
    }

    public Integer getFiveStar() {
        return mFiveStar;
    }

    private RatingDetails(Builder builder) {
        mOneStar = builder.mOneStar;
        mTwoStar = builder.mTwoStar;
        mThreeStar = builder.mThreeStar;
        mFourStar = builder.mFourStar;
        mFiveStar = builder.mFiveStar;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Integer mOneStar;
        private Integer mTwoStar;
        private Integer mThreeStar;
        private Integer mFourStar;
        private Integer mFiveStar;

        public Builder() {
        }

        /**
         * Copies the five references straight over; Integer values are immutable, so the new
         * builder and the source cannot affect each other.
         */
        public Builder(RatingDetails value) {
            mOneStar = value.mOneStar;
            mTwoStar = value.mTwoStar;
            mThreeStar = value.mThreeStar;
            mFourStar = value.mFourStar;
            mFiveStar = value.mFiveStar;
        }

        @JsonProperty("oneStar")
        public Builder oneStar(Integer value) {
            mOneStar = value;
            return this;
        }

        @JsonProperty("twoStar")
        public Builder twoStar(Integer value) {
            mTwoStar = value;
            return this;
        }

        @JsonProperty("threeStar")
        public Builder threeStar(Integer value) {
            mThreeStar = value;
            return this;
        }

        @JsonProperty("fourStar")
        public Builder fourStar(Integer value) {
            mFourStar = value;
            return this;
        }

        @JsonProperty("fiveStar")
        public Builder fiveStar(Integer value) {
            mFiveStar = value;
            return this;
        }

        /**
         * Each call makes a new instance from the current counts, so one builder can produce
         * several snapshots.
         */
        public RatingDetails build() {
            return new RatingDetails(this);
        }
    }
}
