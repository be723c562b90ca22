package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Snow depths of a ski resort, in centimeters.
 */
@JsonDeserialize(builder = SnowInfo.Builder.class)
public class SnowInfo {

    private final int mSnowfallTotalTop;
    private final int mSnowfallTotalBottom;

    public int getSnowfallTotalTop() {
        return mSnowfallTotalTop;
    }

    public int getSnowfallTotalBottom() {
        return mSnowfallTotalBottom;
    }

    private SnowInfo(Builder builder) {
        mSnowfallTotalTop = builder.mSnowfallTotalTop;
        mSnowfallTotalBottom = builder.mSnowfallTotalBottom;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private int mSnowfallTotalTop;
        private int mSnowfallTotalBottom;

        public Builder() {
        }

        public Builder(SnowInfo value) {
            mSnowfallTotalTop = value.mSnowfallTotalTop;
            mSnowfallTotalBottom = value.mSnowfallTotalBottom;
        }

        @JsonProperty("snowfallTotalTop")
        public Builder snowfallTotalTop(int value) {
            mSnowfallTotalTop = value;
            return this;
        }

        @JsonProperty("snowfallTotalBottom")
        public Builder snowfallTotalBottom(int value) {
            mSnowfallTotalBottom = value;
            return this;
        }

        public SnowInfo build() {
            return new SnowInfo(this);
        }
    }
}
