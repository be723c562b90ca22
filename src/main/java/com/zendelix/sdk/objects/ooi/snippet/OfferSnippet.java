/*
 * Holds an immutable offer snippet with its teaser text, built by Jackson or by code through
 * Builder. The base builder stamps the type OFFER when it is created, and teaserText stores the
 * pending text. build() copies the text into the final field after Ooi's shared fields.
 * newBuilder() seeds a builder from an existing offer so an edited copy can be built, and apply
 * passes the snippet to the action's offer handler.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Snippet model object for offers.
 */
@JsonDeserialize(builder = OfferSnippet.Builder.class)
public class OfferSnippet extends Ooi {

    private final String mTeaserText;

    public String getTeaserText() {
        return mTeaserText;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Passing this with the static type OfferSnippet selects the offer overload of handle.
        action.handle(this);
    }

    protected OfferSnippet(OfferBaseBuilder<?, ? extends OfferSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
    }

    public static OfferBaseBuilder<?, ? extends OfferSnippet> builder() {
        return new Builder();
    }

    @Override
    public OfferBaseBuilder<?, ? extends OfferSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends OfferBaseBuilder<Builder, OfferSnippet> {

        public Builder() {
        }

        public Builder(OfferSnippet snippet) {
            super(snippet);
        }

        @Override
        public OfferSnippet build() {
            return new OfferSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    /**
     * The self-typed T keeps teaserText returning the concrete builder, so chained calls keep
     * subclass methods.
     */
    public abstract static class OfferBaseBuilder<T extends OfferBaseBuilder<T, V>, V extends OfferSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;

        protected OfferBaseBuilder() {
            type(OoiType.OFFER);
        }

        /**
         * Copies the teaser text after super(snippet). No type() call happens here.
         */
        protected OfferBaseBuilder(OfferSnippet snippet) {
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
