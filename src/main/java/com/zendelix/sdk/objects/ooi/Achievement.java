/*
 * Immutable record of a badge a user earned, with a title and the time it was earned. It is built
 * through the nested Builder, which Jackson also uses when reading the JSON keys achievement,
 * title and achievedAt.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A badge a user achieved, and when (epoch millis).
 */
@JsonDeserialize(builder = Achievement.Builder.class)
public class Achievement {

    private final Badge mAchievement;
    private final String mTitle;
    /**
     * This is a primitive long, so JSON without achievedAt, or a builder that never sets it,
     * yields 0 rather than null.
     */
    private final long mAchievedAt;

    public Badge getAchievement() {
        return mAchievement;
    }

    public String getTitle() {
        return mTitle;
    }

    public long getAchievedAt() {
        return mAchievedAt;
    }

    private Achievement(Builder builder) {
        mAchievement = builder.mAchievement;
        mTitle = builder.mTitle;
        mAchievedAt = builder.mAchievedAt;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Badge mAchievement;
        private String mTitle;
        private long mAchievedAt;

        public Builder() {
        }

        /**
         * Copies every field from an existing achievement, so newBuilder() lets a caller change
         * one field and build a new instance.
         */
        public Builder(Achievement value) {
            mAchievement = value.mAchievement;
            mTitle = value.mTitle;
            mAchievedAt = value.mAchievedAt;
        }

        @JsonProperty("achievement")
        public Builder achievement(Badge value) {
            mAchievement = value;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("achievedAt")
        public Builder achievedAt(long value) {
            mAchievedAt = value;
            return this;
        }

        public Achievement build() {
            return new Achievement(this);
        }
    }
}
