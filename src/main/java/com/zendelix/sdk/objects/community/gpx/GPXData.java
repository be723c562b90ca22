/*
 * Immutable GPX payload, made of Base64 file content and an optional file name, read and written
 * as JSON through Jackson; deserialization goes through the Builder's annotated setters and
 * build().
 */
package com.zendelix.sdk.objects.community.gpx;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A GPX file sent to or received from the server.
 */
@JsonDeserialize(builder = GPXData.Builder.class)
public class GPXData implements Validatable {

    private final String mData;
    private final String mFilename;

    private GPXData(Builder builder) {
        mData = builder.mData;
        mFilename = builder.mFilename;
    }

    /**
     * The GPX file, Base64 encoded.
     */
    @JsonProperty("data")
    public String getData() {
        return mData;
    }

    @JsonProperty("filename")
    public String getFilename() {
        return mFilename;
    }

    @Override
    @JsonIgnore
    public boolean isValid() {
        return mData != null && !mData.isEmpty();
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mData;
        private String mFilename;

        public Builder() {
        }

        /**
         * Copy constructor behind newBuilder(), for changing one field and rebuilding.
         */
        public Builder(GPXData value) {
            mData = value.mData;
            mFilename = value.mFilename;
        }

        @JsonProperty("data")
        public Builder data(String value) {
            mData = value;
            return this;
        }

        @JsonProperty("filename")
        public Builder filename(String value) {
            mFilename = value;
            return this;
        }

        public GPXData build() {
            return new GPXData(this);
        }
    }
}
