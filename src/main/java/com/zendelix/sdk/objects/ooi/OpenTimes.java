/*
 * Holds an ooi's opening-times text and an open flag as an immutable value read by Jackson through
 * OpenTimes.Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Opening times of an ooi.
 */
@JsonDeserialize(builder = OpenTimes.Builder.class)
public class OpenTimes {

    private final String mText;
    private final boolean mIsOpen;

    public String getText() {
        return mText;
    }

    /**
     * The annotation keeps the JSON key "isOpen", which Jackson would otherwise shorten to "open"
     * for an is-getter, so it matches the builder's isOpen setter.
     */
    @JsonProperty("isOpen")
    public boolean isOpen() {
        return mIsOpen;
    }

    private OpenTimes(Builder builder) {
        mText = builder.mText;
        mIsOpen = builder.mIsOpen;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mText;
        /**
         * A primitive boolean, so a missing "isOpen" key leaves the flag false, the same as an
         * explicit false.
         */
        private boolean mIsOpen;

        public Builder() {
        }

        public Builder(OpenTimes value) {
            mText = value.mText;
            mIsOpen = value.mIsOpen;
        }

        @JsonProperty("text")
        public Builder text(String value) {
            mText = value;
            return this;
        }

        @JsonProperty("isOpen")
        public Builder isOpen(boolean value) {
            mIsOpen = value;
            return this;
        }

        public OpenTimes build() {
            return new OpenTimes(this);
        }
    }
}
