/*
 * Holds the avalanche danger levels for the upper and lower zone together with the dividing
 * altitude, built through a nested Builder that Jackson uses to read JSON. All three values are
 * boxed Integers, so a key missing from the JSON leaves the value null rather than 0. Readers must
 * check for null before unboxing.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Avalanche danger levels (1 to 5) above and below the altitude, if the report splits them.
 */
@JsonDeserialize(builder = DangerLevels.Builder.class)
public class DangerLevels {

    /**
     * No range check is made, so a level outside the documented range is stored exactly as the
     * JSON gives it.
     */
    private final Integer mTop;
    private final Integer mBottom;
    private final Integer mAltitude;

    public Integer getTop() {
        return mTop;
    }

    public Integer getBottom() {
        return mBottom;
    }

    public Integer getAltitude() {
        return mAltitude;
    }

    private DangerLevels(Builder builder) {
        mTop = builder.mTop;
        mBottom = builder.mBottom;
        mAltitude = builder.mAltitude;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Integer mTop;
        private Integer mBottom;
        private Integer mAltitude;

        public Builder() {
        }

        /**
         * Copies the three references. Integer is immutable, so the new builder and the source
         * cannot affect each other.
         */
        public Builder(DangerLevels value) {
            mTop = value.mTop;
            mBottom = value.mBottom;
            mAltitude = value.mAltitude;
        }

        @JsonProperty("top")
        public Builder top(Integer value) {
            mTop = value;
            return this;
        }

        @JsonProperty("bottom")
        public Builder bottom(Integer value) {
            mBottom = value;
            return this;
        }

        @JsonProperty("altitude")
        public Builder altitude(Integer value) {
            mAltitude = value;
            return this;
        }

        /**
         * Each call returns a fresh instance, so one builder can produce several.
         */
        public DangerLevels build() {
            return new DangerLevels(this);
        }
    }
}
