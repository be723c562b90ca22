/*
 * Immutable holder of community figures for an ooi, built through the Builder that Jackson uses
 * for rating, ratingCount and conditionCount.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Community figures of an ooi: rating and the number of ratings and conditions.
 */
@JsonDeserialize(builder = CommunityInfo.Builder.class)
public class CommunityInfo {

    /**
     * All three fields are boxed, so a missing value stays null. A caller must check for null
     * before unboxing, or a NullPointerException follows.
     */
    private final Double mRating;
    private final Integer mRatingCount;
    private final Integer mConditionCount;

    public Double getRating() {
        return mRating;
    }

    public Integer getRatingCount() {
        return mRatingCount;
    }

    public Integer getConditionCount() {
        return mConditionCount;
    }

    /**
     * No check links the rating to the rating count, so a rating can be built alongside a null or
     * zero count.
     */
    private CommunityInfo(Builder builder) {
        mRating = builder.mRating;
        mRatingCount = builder.mRatingCount;
        mConditionCount = builder.mConditionCount;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Double mRating;
        private Integer mRatingCount;
        private Integer mConditionCount;

        public Builder() {
        }

        public Builder(CommunityInfo value) {
            mRating = value.mRating;
            mRatingCount = value.mRatingCount;
            mConditionCount = value.mConditionCount;
        }

        @JsonProperty("rating")
        public Builder rating(Double value) {
            mRating = value;
            return this;
        }

        @JsonProperty("ratingCount")
        public Builder ratingCount(Integer value) {
            mRatingCount = value;
            return this;
        }

        @JsonProperty("conditionCount")
        public Builder conditionCount(Integer value) {
            mConditionCount = value;
            return this;
        }

        public CommunityInfo build() {
            return new CommunityInfo(this);
        }
    }
}
