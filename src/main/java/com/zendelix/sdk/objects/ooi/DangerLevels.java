package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Avalanche danger levels (1 to 5) above and below the border altitude.
 */
@JsonDeserialize(builder = DangerLevels.Builder.class)
public class DangerLevels {

    private final Integer mTop;
    private final Integer mBottom;
    private final Integer mBorder;

    public Integer getTop() {
        return mTop;
    }

    public Integer getBottom() {
        return mBottom;
    }

    public Integer getBorder() {
        return mBorder;
    }

    private DangerLevels(Builder builder) {
        mTop = builder.mTop;
        mBottom = builder.mBottom;
        mBorder = builder.mBorder;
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
        private Integer mBorder;

        public Builder() {
        }

        public Builder(DangerLevels value) {
            mTop = value.mTop;
            mBottom = value.mBottom;
            mBorder = value.mBorder;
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

        @JsonProperty("border")
        public Builder border(Integer value) {
            mBorder = value;
            return this;
        }

        public DangerLevels build() {
            return new DangerLevels(this);
        }
    }
}
