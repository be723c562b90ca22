package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Hotel star category of a lodging.
 */
@JsonDeserialize(builder = StarCategory.Builder.class)
public class StarCategory {

    private final Double mValue;
    private final boolean mIsSuperior;

    public Double getValue() {
        return mValue;
    }

    @JsonProperty("isSuperior")
    public boolean isSuperior() {
        return mIsSuperior;
    }

    private StarCategory(Builder builder) {
        mValue = builder.mValue;
        mIsSuperior = builder.mIsSuperior;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Double mValue;
        private boolean mIsSuperior;

        public Builder() {
        }

        public Builder(StarCategory value) {
            mValue = value.mValue;
            mIsSuperior = value.mIsSuperior;
        }

        @JsonProperty("value")
        public Builder value(Double value) {
            mValue = value;
            return this;
        }

        @JsonProperty("isSuperior")
        public Builder isSuperior(boolean value) {
            mIsSuperior = value;
            return this;
        }

        public StarCategory build() {
            return new StarCategory(this);
        }
    }
}
