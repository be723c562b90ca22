/*
 * Models a story snippet: the shared ooi fields plus teaser text. It is built through the
 * self-typed StoryBaseBuilder chain, with the final Builder on top. Jackson and builder() both
 * start from a Builder whose type is preset to STORY.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Snippet model object for stories.
 */
@JsonDeserialize(builder = StorySnippet.Builder.class)
public class StorySnippet extends Ooi {

    private final String mTeaserText;

    public String getTeaserText() {
        return mTeaserText;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    /**
     * Ooi copies the shared fields first, leaving only the teaser text for this level.
     */
    protected StorySnippet(StoryBaseBuilder<?, ? extends StorySnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
    }

    public static StoryBaseBuilder<?, ? extends StorySnippet> builder() {
        return new Builder();
    }

    @Override
    public StoryBaseBuilder<?, ? extends StorySnippet> newBuilder() {
        return new Builder(this);
    }

    /**
     * Final leaf of the builder chain. It binds T to itself so self() can return this, and binds
     * build() to StorySnippet.
     */
    public static final class Builder extends StoryBaseBuilder<Builder, StorySnippet> {

        public Builder() {
        }

        public Builder(StorySnippet snippet) {
            super(snippet);
        }

        @Override
        public StorySnippet build() {
            return new StorySnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    public abstract static class StoryBaseBuilder<T extends StoryBaseBuilder<T, V>, V extends StorySnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;

        protected StoryBaseBuilder() {
            // Sets STORY through the regular setter, which calls self(). The concrete Builder's
            // self() just returns this and needs no field of its own, so calling it during
            // construction works.
            type(OoiType.STORY);
        }

        /**
         * Copies the teaser text after the shared fields, so newBuilder() keeps every value of the
         * story.
         */
        protected StoryBaseBuilder(StorySnippet snippet) {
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
