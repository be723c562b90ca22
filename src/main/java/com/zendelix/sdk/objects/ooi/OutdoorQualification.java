/*
 * Describes one outdoor qualification of a user as an immutable title and country on top of
 * IdObject's state. Jackson fills OutdoorQualification.Builder from the "title" and "country"
 * keys, and build() passes the builder to the private constructor, whose super(builder) call gives
 * IdObject its share. newBuilder() seeds a builder from an existing instance.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * An outdoor qualification of a user.
 */
@JsonDeserialize(builder = OutdoorQualification.Builder.class)
public class OutdoorQualification extends IdObject {

    private final String mTitle;
    private final String mCountry;

    public String getTitle() {
        return mTitle;
    }

    public String getCountry() {
        return mCountry;
    }

    private OutdoorQualification(Builder builder) {
        super(builder);
        mTitle = builder.mTitle;
        mCountry = builder.mCountry;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, OutdoorQualification> {

        private String mTitle;
        private String mCountry;

        public Builder() {
        }

        public Builder(OutdoorQualification value) {
            // The base builder receives the source through super(value); only title and country
            // are copied here.
            super(value);
            mTitle = value.mTitle;
            mCountry = value.mCountry;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("country")
        public Builder country(String value) {
            mCountry = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public OutdoorQualification build() {
            return new OutdoorQualification(this);
        }
    }
}
