/*
 * Models a region snippet: the shared ooi fields plus teaser text. Builder, whose abstract base
 * presets the REGION type, serves both builder() and Jackson. newBuilder() seeds a builder from an
 * existing snippet so a changed copy can be built.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Snippet model object for regions.
 */
@JsonDeserialize(builder = RegionSnippet.Builder.class)
public class RegionSnippet extends Ooi {

    private final String mTeaserText;

    public String getTeaserText() {
        return mTeaserText;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // The overload of handle is chosen from the static type of this, so the action receives a
        // RegionSnippet.
        action.handle(this);
    }

    protected RegionSnippet(RegionBaseBuilder<?, ? extends RegionSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
    }

    public static RegionBaseBuilder<?, ? extends RegionSnippet> builder() {
        return new Builder();
    }

    @Override
    public RegionBaseBuilder<?, ? extends RegionSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends RegionBaseBuilder<Builder, RegionSnippet> {

        public Builder() {
        }

        public Builder(RegionSnippet snippet) {
            super(snippet);
        }

        @Override
        public RegionSnippet build() {
            return new RegionSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    public abstract static class RegionBaseBuilder<T extends RegionBaseBuilder<T, V>, V extends RegionSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;

        /**
         * Runs on every new builder, including the one Jackson creates, so the type is REGION
         * unless something sets it later.
         */
        protected RegionBaseBuilder() {
            type(OoiType.REGION);
        }

        /**
         * Takes the type with the other shared fields from the snippet, instead of presetting it.
         */
        protected RegionBaseBuilder(RegionSnippet snippet) {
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
