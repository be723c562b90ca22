/*
 * Models a ski resort snippet: the shared ooi fields plus teaser text. The abstract
 * SkiResortBaseBuilder presets the SKIRESORT type and holds the teaser text. The final Builder
 * supplies self() and build(), and Jackson uses it through @JsonDeserialize.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Snippet model object for ski resorts.
 */
@JsonDeserialize(builder = SkiResortSnippet.Builder.class)
public class SkiResortSnippet extends Ooi {

    private final String mTeaserText;

    public String getTeaserText() {
        return mTeaserText;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Calls the SkiResortSnippet overload of handle, chosen at compile time from the type of
        // this.
        action.handle(this);
    }

    protected SkiResortSnippet(SkiResortBaseBuilder<?, ? extends SkiResortSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
    }

    /**
     * Hides the concrete Builder behind its wildcard base. Callers still chain setters and get a
     * SkiResortSnippet from build().
     */
    public static SkiResortBaseBuilder<?, ? extends SkiResortSnippet> builder() {
        return new Builder();
    }

    @Override
    public SkiResortBaseBuilder<?, ? extends SkiResortSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends SkiResortBaseBuilder<Builder, SkiResortSnippet> {

        public Builder() {
        }

        public Builder(SkiResortSnippet snippet) {
            super(snippet);
        }

        @Override
        public SkiResortSnippet build() {
            return new SkiResortSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    public abstract static class SkiResortBaseBuilder<T extends SkiResortBaseBuilder<T, V>, V extends SkiResortSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;

        /**
         * The no-argument path always sets SKIRESORT, so a JSON object without a "type" property
         * still ends up typed.
         */
        protected SkiResortBaseBuilder() {
            type(OoiType.SKIRESORT);
        }

        protected SkiResortBaseBuilder(SkiResortSnippet snippet) {
            super(snippet);
            mTeaserText = snippet.mTeaserText;
        }

        /**
         * Replaces any earlier teaser text, and a null value clears it.
         */
        @JsonProperty("teaserText")
        public T teaserText(String value) {
            mTeaserText = value;
            return self();
        }
    }
}
