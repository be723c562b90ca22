/*
 * Holds an immutable event snippet with its teaser text, built by Jackson or by code through
 * Builder. The base builder's no-arg constructor sets the type EVENT first, and teaserText then
 * stores the text. build() copies the text into the final field after Ooi's shared fields.
 * newBuilder() starts a builder from an existing snippet so that a modified copy can be built, and
 * apply sends the snippet to the action's event handler.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Snippet model object for events.
 */
@JsonDeserialize(builder = EventSnippet.Builder.class)
public class EventSnippet extends Ooi {

    private final String mTeaserText;

    public String getTeaserText() {
        return mTeaserText;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Passing this with the static type EventSnippet picks the event overload of handle.
        action.handle(this);
    }

    protected EventSnippet(EventBaseBuilder<?, ? extends EventSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
    }

    public static EventBaseBuilder<?, ? extends EventSnippet> builder() {
        return new Builder();
    }

    @Override
    public EventBaseBuilder<?, ? extends EventSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends EventBaseBuilder<Builder, EventSnippet> {

        public Builder() {
        }

        public Builder(EventSnippet snippet) {
            super(snippet);
        }

        @Override
        public EventSnippet build() {
            return new EventSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    /**
     * The self-typed T keeps teaserText returning the concrete builder, so chained calls keep
     * subclass methods available.
     */
    public abstract static class EventBaseBuilder<T extends EventBaseBuilder<T, V>, V extends EventSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;

        protected EventBaseBuilder() {
            type(OoiType.EVENT);
        }

        /**
         * Carries the teaser text over after super(snippet). No type() call happens here.
         */
        protected EventBaseBuilder(EventSnippet snippet) {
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
