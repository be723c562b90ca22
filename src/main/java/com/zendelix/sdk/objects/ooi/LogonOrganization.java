/*
 * Describes a group the user can log on for, as an immutable title and logo id on top of
 * IdObject's state. Jackson fills LogonOrganization.Builder from the "title" and "logoId" keys,
 * and build() hands the builder to the private constructor, which passes it on to IdObject through
 * super(builder). newBuilder() starts a builder seeded from an existing instance.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * An organisation the user can log on for (a user group).
 */
@JsonDeserialize(builder = LogonOrganization.Builder.class)
public class LogonOrganization extends IdObject {

    private final String mTitle;
    private final String mLogoId;

    public String getTitle() {
        return mTitle;
    }

    public String getLogoId() {
        return mLogoId;
    }

    private LogonOrganization(Builder builder) {
        super(builder);
        mTitle = builder.mTitle;
        mLogoId = builder.mLogoId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, LogonOrganization> {

        private String mTitle;
        private String mLogoId;

        public Builder() {
        }

        public Builder(LogonOrganization value) {
            // The IdObject part of the source goes to the base builder through super(value); only
            // the two fields below are copied here.
            super(value);
            mTitle = value.mTitle;
            mLogoId = value.mLogoId;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("logoId")
        public Builder logoId(String value) {
            mLogoId = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public LogonOrganization build() {
            return new LogonOrganization(this);
        }
    }
}
