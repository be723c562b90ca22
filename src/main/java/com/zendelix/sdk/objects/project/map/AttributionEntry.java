/*
 * Holds a map or overlay attribution as an immutable pair of short text and link, built by Jackson
 * through the nested Builder. Two entries are equal when both fields match, with null matching
 * null, so entries can be compared or kept in hash-based collections.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * The attribution of a map or overlay's data.
 */
@JsonDeserialize(builder = AttributionEntry.Builder.class)
public class AttributionEntry implements Validatable {

    private final String mShort;
    private final String mLink;

    private AttributionEntry(Builder builder) {
        mShort = builder.mShort;
        mLink = builder.mLink;
    }

    /**
     * The short attribution text shown on the map.
     */
    @JsonProperty("short")
    public String getShort() {
        return mShort;
    }

    /**
     * Where the attribution links to.
     */
    @JsonProperty("link")
    public String getLink() {
        return mLink;
    }

    @Override
    @JsonIgnore
    public boolean isValid() {
        // Only the short text is required; a null link still passes, so callers must handle a
        // missing link.
        return mShort != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AttributionEntry)) return false;
        AttributionEntry that = (AttributionEntry) o;
        return java.util.Objects.equals(mShort, that.mShort) && java.util.Objects.equals(mLink, that.mLink);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals(), so equal entries always get equal hash
        // codes.
        return java.util.Objects.hash(mShort, mLink);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mShort;
        private String mLink;

        public Builder() {
        }

        /**
         * Copies both fields, so a changed entry can be built without touching this one.
         */
        public Builder(AttributionEntry value) {
            mShort = value.mShort;
            mLink = value.mLink;
        }

        @JsonProperty("short")
        public Builder shortText(String value) {
            mShort = value;
            return this;
        }

        @JsonProperty("link")
        public Builder link(String value) {
            mLink = value;
            return this;
        }

        public AttributionEntry build() {
            return new AttributionEntry(this);
        }
    }
}
