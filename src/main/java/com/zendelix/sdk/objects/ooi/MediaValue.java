/*
 * Immutable pair of an optional title and a URL string, read from the JSON keys title and url
 * through its Builder. newBuilder() copies both, so one can be changed while the other is kept.
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = MediaValue.Builder.class)
public class MediaValue {

    @Nullable
    private final String mTitle;

    /**
     * url() accepts null and build() does not check it, so a MediaValue read from JSON without a
     * url key is still created and getUrl() then returns null.
     */
    @NonNull
    private final String mUrl;

    @Nullable
    public String getTitle() {
        return mTitle;
    }

    @NonNull
    public String getUrl() {
        return mUrl;
    }

    private MediaValue(@NonNull Builder builder) {
        mTitle = builder.mTitle;
        mUrl = builder.mUrl;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder pattern to create {@link MediaValue}.
     */
    public static final class Builder {

        private String mTitle;

        @NonNull
        private String mUrl;

        public Builder() {
            // Default constructor
        }

        public Builder(@NonNull MediaValue value) {
            mTitle = value.mTitle;
            mUrl = value.mUrl;
        }

        @JsonProperty("title")
        public Builder title(@Nullable String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("url")
        public Builder url(@Nullable String value) {
            mUrl = value;
            return this;
        }

        @NonNull
        public MediaValue build() {
            return new MediaValue(this);
        }
    }
}
