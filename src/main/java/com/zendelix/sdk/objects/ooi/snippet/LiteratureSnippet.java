/*
 * Holds an immutable literature snippet with its teaser text, built through Builder by Jackson or
 * by code. The base builder's no-arg constructor sets the type LITERATURE first, and teaserText
 * then stores the text. build() copies the text into the final field after Ooi's shared fields.
 * newBuilder() seeds a builder from an existing snippet so a changed copy can be built, and apply
 * hands the snippet to the action's literature handler.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Snippet model object for literature (books and maps).
 */
@JsonDeserialize(builder = LiteratureSnippet.Builder.class)
public class LiteratureSnippet extends Ooi {

    private final String mTeaserText;

    public String getTeaserText() {
        return mTeaserText;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // The static type LiteratureSnippet of this selects the literature overload of handle.
        action.handle(this);
    }

    protected LiteratureSnippet(LiteratureBaseBuilder<?, ? extends LiteratureSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
    }

    public static LiteratureBaseBuilder<?, ? extends LiteratureSnippet> builder() {
        return new Builder();
    }

    @Override
    public LiteratureBaseBuilder<?, ? extends LiteratureSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends LiteratureBaseBuilder<Builder, LiteratureSnippet> {

        public Builder() {
        }

        public Builder(LiteratureSnippet snippet) {
            super(snippet);
        }

        @Override
        public LiteratureSnippet build() {
            return new LiteratureSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    /**
     * T is the concrete builder type returned by teaserText through self(), so chained calls keep
     * subclass methods. V is the snippet type built.
     */
    public abstract static class LiteratureBaseBuilder<T extends LiteratureBaseBuilder<T, V>, V extends LiteratureSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;

        protected LiteratureBaseBuilder() {
            type(OoiType.LITERATURE);
        }

        /**
         * Copies the teaser text once super(snippet) has filled the shared fields. The type is not
         * set here.
         */
        protected LiteratureBaseBuilder(LiteratureSnippet snippet) {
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
