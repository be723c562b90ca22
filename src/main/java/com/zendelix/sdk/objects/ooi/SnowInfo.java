/*
 * Immutable holder of one snow-depth number, read from the JSON key snowfallTotalTop through the
 * Builder's annotated setter and copied back into a new Builder by newBuilder().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Snow depth at the top of a ski resort, in centimeters.
 */
@JsonDeserialize(builder = SnowInfo.Builder.class)
public class SnowInfo {

    /**
     * A primitive int, so a response without this key yields 0, which cannot be told apart from a
     * measured depth of zero.
     */
    private final int mSnowfallTotalTop;

    public int getSnowfallTotalTop() {
        return mSnowfallTotalTop;
    }

    private SnowInfo(Builder builder) {
        mSnowfallTotalTop = builder.mSnowfallTotalTop;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private int mSnowfallTotalTop;

        public Builder() {
        }

        public Builder(SnowInfo value) {
            mSnowfallTotalTop = value.mSnowfallTotalTop;
        }

        @JsonProperty("snowfallTotalTop")
        public Builder snowfallTotalTop(int value) {
            mSnowfallTotalTop = value;
            return this;
        }

        public SnowInfo build() {
            return new SnowInfo(this);
        }
    }
}
