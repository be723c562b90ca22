/*
 * Immutable record of four time stamps held under the JSON keys createdAt, lastModifiedAt,
 * firstPublishedAt and changedByClientAt, read through the nested Builder and copied back into one
 * by newBuilder(). Values are kept as raw strings: nothing here parses, validates or orders them,
 * so a malformed stamp is stored as is and a missing key reads back as null. Callers that need
 * dates must parse the strings themselves and handle null.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * ISO 8601 time stamps of an ooi.
 */
@JsonDeserialize(builder = Timestamp.Builder.class)
public class Timestamp {

    private final String mCreatedAt;
    private final String mLastModifiedAt;
    private final String mFirstPublishedAt;
    private final String mChangedByClientAt;

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public String getLastModifiedAt() {
        return mLastModifiedAt;
    }

    public String getFirstPublishedAt() {
        return mFirstPublishedAt;
    }

    public String getChangedByClientAt() {
        return mChangedByClientAt;
    }

    /**
     * Copies the four builder values unchanged; nothing checks that, for example, createdAt comes
     * before lastModifiedAt.
     */
    private Timestamp(Builder builder) {
        mCreatedAt = builder.mCreatedAt;
        mLastModifiedAt = builder.mLastModifiedAt;
        mFirstPublishedAt = builder.mFirstPublishedAt;
        mChangedByClientAt = builder.mChangedByClientAt;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mCreatedAt;
        private String mLastModifiedAt;
        private String mFirstPublishedAt;
        private String mChangedByClientAt;

        public Builder() {
        }

        public Builder(Timestamp value) {
            mCreatedAt = value.mCreatedAt;
            mLastModifiedAt = value.mLastModifiedAt;
            mFirstPublishedAt = value.mFirstPublishedAt;
            mChangedByClientAt = value.mChangedByClientAt;
        }

        @JsonProperty("createdAt")
        public Builder createdAt(String value) {
            mCreatedAt = value;
            return this;
        }

        @JsonProperty("lastModifiedAt")
        public Builder lastModifiedAt(String value) {
            mLastModifiedAt = value;
            return this;
        }

        @JsonProperty("firstPublishedAt")
        public Builder firstPublishedAt(String value) {
            mFirstPublishedAt = value;
            return this;
        }

        /**
         * Like the other setters, accepts null or any string, and a later call replaces an earlier
         * one.
         */
        @JsonProperty("changedByClientAt")
        public Builder changedByClientAt(String value) {
            mChangedByClientAt = value;
            return this;
        }

        public Timestamp build() {
            return new Timestamp(this);
        }
    }
}
