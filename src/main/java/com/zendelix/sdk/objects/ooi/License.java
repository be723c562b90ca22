/*
 * Holds a license's short form, title and URL as an immutable value that Jackson creates through
 * License.Builder. Each JSON key is routed to the builder method annotated with that name, and
 * build() passes the builder to the private constructor, whose super(builder) call lets IdObject
 * take its share. newBuilder() seeds a fresh builder from an existing license, so a changed copy
 * can be made while the original stays as it is.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * The license of an ooi or image.
 */
@JsonDeserialize(builder = License.Builder.class)
public class License extends IdObject {

    private final String mShort;
    private final String mTitle;
    private final String mUrl;

    public String getShort() {
        return mShort;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    private License(Builder builder) {
        super(builder);
        mShort = builder.mShort;
        mTitle = builder.mTitle;
        mUrl = builder.mUrl;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, License> {

        private String mShort;
        private String mTitle;
        private String mUrl;

        public Builder() {
        }

        public Builder(License value) {
            super(value);
            mShort = value.mShort;
            mTitle = value.mTitle;
            mUrl = value.mUrl;
        }

        @JsonProperty("short")
        public Builder shortTitle(String value) {
            mShort = value;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("url")
        public Builder url(String value) {
            mUrl = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public License build() {
            return new License(this);
        }
    }
}
