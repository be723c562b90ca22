/*
 * Immutable set of seven social profile strings, one per network. Jackson deserializes it through
 * Builder's @JsonProperty setters and build(). Each value is an independent String that may be
 * null, and nothing here checks or normalises it. newBuilder() returns a Builder holding all seven
 * current values, so a caller can change one network and build a new profile while the original
 * stays as it was.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Social network profiles of a user, organisation, event or offer.
 */
@JsonDeserialize(builder = WebProfile.Builder.class)
public class WebProfile {

    private final String mFacebook;
    private final String mGoogle;
    private final String mInstagram;
    private final String mLinkedIn;
    private final String mTwitter;
    private final String mXing;
    private final String mYoutube;

    public String getFacebook() {
        return mFacebook;
    }

    public String getGoogle() {
        return mGoogle;
    }

    public String getInstagram() {
        return mInstagram;
    }

    public String getLinkedIn() {
        return mLinkedIn;
    }

    public String getTwitter() {
        return mTwitter;
    }

    public String getXing() {
        return mXing;
    }

    public String getYoutube() {
        return mYoutube;
    }

    /**
     * Copies all seven fields one by one. Adding a network needs a new field here, a getter, a
     * builder field, a setter with its JSON key, and a line in the Builder copy constructor;
     * without that last line, newBuilder() would drop the value.
     */
    private WebProfile(Builder builder) {
        mFacebook = builder.mFacebook;
        mGoogle = builder.mGoogle;
        mInstagram = builder.mInstagram;
        mLinkedIn = builder.mLinkedIn;
        mTwitter = builder.mTwitter;
        mXing = builder.mXing;
        mYoutube = builder.mYoutube;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mFacebook;
        private String mGoogle;
        private String mInstagram;
        private String mLinkedIn;
        private String mTwitter;
        private String mXing;
        private String mYoutube;

        public Builder() {
        }

        /**
         * Starting point for edited copies: all seven values carry over, so only the setters
         * called afterwards change the result.
         */
        public Builder(WebProfile value) {
            mFacebook = value.mFacebook;
            mGoogle = value.mGoogle;
            mInstagram = value.mInstagram;
            mLinkedIn = value.mLinkedIn;
            mTwitter = value.mTwitter;
            mXing = value.mXing;
            mYoutube = value.mYoutube;
        }

        @JsonProperty("facebook")
        public Builder facebook(String value) {
            mFacebook = value;
            return this;
        }

        @JsonProperty("google")
        public Builder google(String value) {
            mGoogle = value;
            return this;
        }

        @JsonProperty("instagram")
        public Builder instagram(String value) {
            mInstagram = value;
            return this;
        }

        @JsonProperty("linkedIn")
        public Builder linkedIn(String value) {
            mLinkedIn = value;
            return this;
        }

        @JsonProperty("twitter")
        public Builder twitter(String value) {
            mTwitter = value;
            return this;
        }

        @JsonProperty("xing")
        public Builder xing(String value) {
            mXing = value;
            return this;
        }

        @JsonProperty("youtube")
        public Builder youtube(String value) {
            mYoutube = value;
            return this;
        }

        /**
         * Each call returns a new WebProfile from the builder's current values, so one builder can
         * produce several profiles as its setters change between calls.
         */
        public WebProfile build() {
            return new WebProfile(this);
        }
    }
}
