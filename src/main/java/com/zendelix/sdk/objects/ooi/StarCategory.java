/*
 * Immutable wrapper around one optional Double star value, filled by Jackson from the JSON key
 * "value" through the Builder and copied back into a new Builder by newBuilder().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Hotel star category of a lodging.
 */
@JsonDeserialize(builder = StarCategory.Builder.class)
public class StarCategory {

    /**
     * Boxed, so a missing value is null; a fractional number such as 3.5 is kept as given.
     */
    private final Double mValue;

    public Double getValue() {
        return mValue;
    }

    private StarCategory(Builder builder) {
        mValue = builder.mValue;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Double mValue;

        public Builder() {
        }

        public Builder(StarCategory value) {
            mValue = value.mValue;
        }

        @JsonProperty("value")
        public Builder value(Double value) {
            mValue = value;
            return this;
        }

        public StarCategory build() {
            return new StarCategory(this);
        }
    }
}
