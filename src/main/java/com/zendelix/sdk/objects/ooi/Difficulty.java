/*
 * Carries one difficulty rating as a free-text type name with a numeric value, built through a
 * nested Builder that Jackson uses for deserialization.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * One difficulty rating (for example a climbing scale) of a tour.
 */
@JsonDeserialize(builder = Difficulty.Builder.class)
public class Difficulty {

    /**
     * A plain String rather than an enum, so any type name the JSON holds is kept.
     */
    private final String mType;
    /**
     * Boxed, so a rating missing from the JSON stays null instead of reading as 0.
     */
    private final Integer mValue;

    public String getType() {
        return mType;
    }

    public Integer getValue() {
        return mValue;
    }

    private Difficulty(Builder builder) {
        mType = builder.mType;
        mValue = builder.mValue;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mType;
        private Integer mValue;

        public Builder() {
        }

        /**
         * Seeds a builder with this rating's two values, so one value can be changed while the
         * source stays as it is.
         */
        public Builder(Difficulty value) {
            mType = value.mType;
            mValue = value.mValue;
        }

        @JsonProperty("type")
        public Builder type(String value) {
            mType = value;
            return this;
        }

        @JsonProperty("value")
        public Builder value(Integer value) {
            mValue = value;
            return this;
        }

        public Difficulty build() {
            return new Difficulty(this);
        }
    }
}
