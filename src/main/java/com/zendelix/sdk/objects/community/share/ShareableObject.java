/*
 * Immutable share link read from JSON through its Builder and written back under the same "id" and
 * "url" keys; newBuilder() copies an instance into a fresh Builder for edited copies.
 */
package com.zendelix.sdk.objects.community.share;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A share link of a content object or a buddy beacon.
 */
@JsonDeserialize(builder = ShareableObject.Builder.class)
public class ShareableObject implements Validatable {

    private final String mId;
    private final String mUrl;

    /**
     * No checks at build time, so an empty Builder yields an object whose isValid() is false.
     */
    private ShareableObject(Builder builder) {
        mId = builder.mId;
        mUrl = builder.mUrl;
    }

    @JsonProperty("id")
    public String getId() {
        return mId;
    }

    /**
     * The public link to the shared content.
     */
    @JsonProperty("url")
    public String getUrl() {
        return mUrl;
    }

    /**
     * Only the url decides validity: a null or empty url is invalid, while a missing id is
     * accepted.
     */
    @Override
    @JsonIgnore
    public boolean isValid() {
        return mUrl != null && !mUrl.isEmpty();
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mId;
        private String mUrl;

        public Builder() {
        }

        public Builder(ShareableObject value) {
            mId = value.mId;
            mUrl = value.mUrl;
        }

        @JsonProperty("id")
        public Builder id(String value) {
            mId = value;
            return this;
        }

        @JsonProperty("url")
        public Builder url(String value) {
            mUrl = value;
            return this;
        }

        public ShareableObject build() {
            return new ShareableObject(this);
        }
    }
}
