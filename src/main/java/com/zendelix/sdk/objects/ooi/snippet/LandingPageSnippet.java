/*
 * Holds an immutable landing-page snippet whose only own field is the teaser text, built by
 * Jackson or by code through Builder. The base builder sets the type LANDING_PAGE when it is
 * created, and teaserText stores the pending text. build() copies that text into the final field
 * after Ooi's shared fields. newBuilder() starts from an existing snippet so that an edited copy
 * can be built, and apply routes the snippet to the action's landing-page handler.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Snippet model object for landing pages.
 */
@JsonDeserialize(builder = LandingPageSnippet.Builder.class)
public class LandingPageSnippet extends Ooi {

    private final String mTeaserText;

    public String getTeaserText() {
        return mTeaserText;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Here this has the static type LandingPageSnippet, so the landing-page overload of handle
        // is chosen.
        action.handle(this);
    }

    protected LandingPageSnippet(LandingPageBaseBuilder<?, ? extends LandingPageSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
    }

    public static LandingPageBaseBuilder<?, ? extends LandingPageSnippet> builder() {
        return new Builder();
    }

    @Override
    public LandingPageBaseBuilder<?, ? extends LandingPageSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends LandingPageBaseBuilder<Builder, LandingPageSnippet> {

        public Builder() {
        }

        public Builder(LandingPageSnippet snippet) {
            super(snippet);
        }

        @Override
        public LandingPageSnippet build() {
            return new LandingPageSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    /**
     * The self-type T makes teaserText return the concrete builder, so chains keep working on
     * subclass builders.
     */
    public abstract static class LandingPageBaseBuilder<T extends LandingPageBaseBuilder<T, V>, V extends LandingPageSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;

        protected LandingPageBaseBuilder() {
            type(OoiType.LANDING_PAGE);
        }

        /**
         * Copies the teaser text after super(snippet). Unlike the no-arg constructor, it does not
         * call type().
         */
        protected LandingPageBaseBuilder(LandingPageSnippet snippet) {
            super(snippet);
            mTeaserText = snippet.mTeaserText;
        }

        @JsonProperty("teaserText")
        public T teaserText(String value) {
            mTeaserText = value;
            return self();
        }
    }
}
