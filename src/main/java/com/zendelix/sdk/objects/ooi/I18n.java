package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Language of the texts of an ooi.
 */
@JsonDeserialize(builder = I18n.Builder.class)
public class I18n {

    private final String mLanguage;
    private final boolean mIsFallback;

    public String getLanguage() {
        return mLanguage;
    }

    @JsonProperty("isFallback")
    public boolean isFallback() {
        return mIsFallback;
    }

    private I18n(Builder builder) {
        mLanguage = builder.mLanguage;
        mIsFallback = builder.mIsFallback;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mLanguage;
        private boolean mIsFallback;

        public Builder() {
        }

        public Builder(I18n value) {
            mLanguage = value.mLanguage;
            mIsFallback = value.mIsFallback;
        }

        @JsonProperty("language")
        public Builder language(String value) {
            mLanguage = value;
            return this;
        }

        @JsonProperty("isFallback")
        public Builder isFallback(boolean value) {
            mIsFallback = value;
            return this;
        }

        public I18n build() {
            return new I18n(this);
        }
    }
}
