/*
 * Wraps the language of an ooi's texts in a single-field value, built through a nested Builder
 * that Jackson uses to read JSON.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Language of the texts of an ooi.
 */
@JsonDeserialize(builder = I18n.Builder.class)
public class I18n {

    /**
     * Held as a plain String with no format check or normalization, so it stays exactly as the
     * JSON gave it.
     */
    private final String mLanguage;

    public String getLanguage() {
        return mLanguage;
    }

    private I18n(Builder builder) {
        mLanguage = builder.mLanguage;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mLanguage;

        public Builder() {
        }

        /**
         * Copies the single field, so newBuilder() can start a modified copy.
         */
        public Builder(I18n value) {
            mLanguage = value.mLanguage;
        }

        @JsonProperty("language")
        public Builder language(String value) {
            mLanguage = value;
            return this;
        }

        public I18n build() {
            return new I18n(this);
        }
    }
}
