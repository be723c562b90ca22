/*
 * Holds a tour's difficulty, experience, landscape, stamina and technique ratings as nullable
 * Integers, immutable once built, and derives a DifficultyLabel from the difficulty; @JsonIgnore
 * keeps that derived label out of the serialized JSON. Jackson fills RatingInfo.Builder through
 * one annotated setter per JSON key, and build() passes the builder to the private constructor.
 * newBuilder() seeds a builder from an existing instance so single ratings can be changed.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Ratings (1 to 6) of a tour.
 */
@JsonDeserialize(builder = RatingInfo.Builder.class)
public class RatingInfo {

    /**
     * Boxed Integer, so each rating can be missing (null) rather than 0; for difficulty, null and
     * 0 both lead getDifficultyLabel to UNKNOWN.
     */
    private final Integer mDifficulty;
    private final Integer mExperience;
    private final Integer mLandscape;
    private final Integer mStamina;
    private final Integer mTechnique;

    public Integer getDifficulty() {
        return mDifficulty;
    }

    public Integer getExperience() {
        return mExperience;
    }

    public Integer getLandscape() {
        return mLandscape;
    }

    public Integer getStamina() {
        return mStamina;
    }

    public Integer getTechnique() {
        return mTechnique;
    }

    /**
     * Maps the difficulty (1 to 6) to a label: 1-2 easy, 3-4 moderate, 5-6 difficult, else unknown.
     */
    @JsonIgnore
    public DifficultyLabel getDifficultyLabel() {
        // The null check must come first because the comparisons below unbox mDifficulty and would
        // throw NullPointerException on a missing rating.
        if (mDifficulty == null) {
            return DifficultyLabel.UNKNOWN;
        }
        // The ranges include both ends: 2 gives EASY, 4 gives MODERATE and 6 gives DIFFICULT.
        if (mDifficulty >= 1 && mDifficulty <= 2) {
            return DifficultyLabel.EASY;
        }
        if (mDifficulty >= 3 && mDifficulty <= 4) {
            return DifficultyLabel.MODERATE;
        }
        if (mDifficulty >= 5 && mDifficulty <= 6) {
            return DifficultyLabel.DIFFICULT;
        }
        // Anything outside 1 to 6, such as 0, 7 or a negative value, ends here as UNKNOWN rather
        // than being clamped to the nearest label.
        return DifficultyLabel.UNKNOWN;
    }

    private RatingInfo(Builder builder) {
        mDifficulty = builder.mDifficulty;
        mExperience = builder.mExperience;
        mLandscape = builder.mLandscape;
        mStamina = builder.mStamina;
        mTechnique = builder.mTechnique;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Integer mDifficulty;
        private Integer mExperience;
        private Integer mLandscape;
        private Integer mStamina;
        private Integer mTechnique;

        public Builder() {
        }

        public Builder(RatingInfo value) {
            mDifficulty = value.mDifficulty;
            mExperience = value.mExperience;
            mLandscape = value.mLandscape;
            mStamina = value.mStamina;
            mTechnique = value.mTechnique;
        }

        @JsonProperty("difficulty")
        public Builder difficulty(Integer value) {
            mDifficulty = value;
            return this;
        }

        @JsonProperty("experience")
        public Builder experience(Integer value) {
            mExperience = value;
            return this;
        }

        @JsonProperty("landscape")
        public Builder landscape(Integer value) {
            mLandscape = value;
            return this;
        }

        @JsonProperty("stamina")
        public Builder stamina(Integer value) {
            mStamina = value;
            return this;
        }

        @JsonProperty("technique")
        public Builder technique(Integer value) {
            mTechnique = value;
            return this;
        }

        public RatingInfo build() {
            return new RatingInfo(this);
        }
    }
}
