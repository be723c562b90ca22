/*
 * Immutable text record of a protected-area restriction: a free-form type string, a title and a
 * body text, all plain Strings taken over unchecked from the Builder. Jackson fills the Builder
 * through the annotated setters and calls build(), and newBuilder() starts a Builder from an
 * existing instance.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A restriction of a protected area.
 */
@JsonDeserialize(builder = Restriction.Builder.class)
public class Restriction {

    /**
     * Kept as a raw String rather than an enum, so any type value in the JSON is accepted without
     * being mapped to a fixed set.
     */
    private final String mType;
    private final String mTitle;
    private final String mText;

    public String getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    private Restriction(Builder builder) {
        mType = builder.mType;
        mTitle = builder.mTitle;
        mText = builder.mText;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mType;
        private String mTitle;
        private String mText;

        public Builder() {
        }

        public Builder(Restriction value) {
            mType = value.mType;
            mTitle = value.mTitle;
            mText = value.mText;
        }

        @JsonProperty("type")
        public Builder type(String value) {
            mType = value;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("text")
        public Builder text(String value) {
            mText = value;
            return this;
        }

        public Restriction build() {
            return new Restriction(this);
        }
    }
}
