/*
 * Carries an open count and a total count as an immutable value, filled by Jackson through
 * LiftsInfo.Builder from the keys "open" and "total" and fixed by build().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * How many lifts of a ski resort are open.
 */
@JsonDeserialize(builder = LiftsInfo.Builder.class)
public class LiftsInfo {

    private final int mOpen;
    private final int mTotal;

    public int getOpen() {
        return mOpen;
    }

    public int getTotal() {
        return mTotal;
    }

    private LiftsInfo(Builder builder) {
        mOpen = builder.mOpen;
        mTotal = builder.mTotal;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        /**
         * Primitive ints, so a key missing from the JSON leaves its count at 0 rather than null,
         * and callers cannot tell an absent count from a real zero.
         */
        private int mOpen;
        private int mTotal;

        public Builder() {
        }

        public Builder(LiftsInfo value) {
            mOpen = value.mOpen;
            mTotal = value.mTotal;
        }

        @JsonProperty("open")
        public Builder open(int value) {
            mOpen = value;
            return this;
        }

        @JsonProperty("total")
        public Builder total(int value) {
            mTotal = value;
            return this;
        }

        public LiftsInfo build() {
            return new LiftsInfo(this);
        }
    }
}
