/*
 * Holds an immutable custom-page snippet whose only own field is the teaser text, built by Jackson
 * or by callers through Builder. The base builder sets the type CUSTOM_PAGE when it is created,
 * and teaserText fills its field. build() then copies that field into the final field after Ooi's
 * shared fields are set. newBuilder() reverses this so that a copy can be edited, and apply
 * dispatches to the action's custom-page handler.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Snippet model object for custom pages.
 */
@JsonDeserialize(builder = CustomPageSnippet.Builder.class)
public class CustomPageSnippet extends Ooi {

    private final String mTeaserText;

    public String getTeaserText() {
        return mTeaserText;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Here this has the static type CustomPageSnippet, which selects the matching handle
        // overload.
        action.handle(this);
    }

    protected CustomPageSnippet(CustomPageBaseBuilder<?, ? extends CustomPageSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
    }

    public static CustomPageBaseBuilder<?, ? extends CustomPageSnippet> builder() {
        return new Builder();
    }

    @Override
    public CustomPageBaseBuilder<?, ? extends CustomPageSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends CustomPageBaseBuilder<Builder, CustomPageSnippet> {

        public Builder() {
        }

        public Builder(CustomPageSnippet snippet) {
            super(snippet);
        }

        @Override
        public CustomPageSnippet build() {
            return new CustomPageSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    /**
     * The self-type T lets teaserText return the concrete builder, so a chain such as
     * builder().teaserText(x) continues with subclass methods.
     */
    public abstract static class CustomPageBaseBuilder<T extends CustomPageBaseBuilder<T, V>, V extends CustomPageSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;

        protected CustomPageBaseBuilder() {
            type(OoiType.CUSTOM_PAGE);
        }

        /**
         * Copies the teaser text after super(snippet) fills the shared fields. No type() call is
         * made here.
         */
        protected CustomPageBaseBuilder(CustomPageSnippet snippet) {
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
