/*
 * Holds an immutable guide snippet with its teaser text, a category and a related region, built
 * through Builder by Jackson or by code. The base builder stamps the type GUIDE when it is
 * created, and its three @JsonProperty setters fill the pending values. build() copies those
 * values into final fields after Ooi's shared fields. newBuilder() seeds a builder from an
 * existing guide so a changed copy can be built, and apply routes the snippet to the action's
 * guide handler.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.RelatedRegion;

/**
 * Snippet model object for guides.
 */
@JsonDeserialize(builder = GuideSnippet.Builder.class)
public class GuideSnippet extends Ooi {

    private final String mTeaserText;
    /**
     * The Category and RelatedRegion objects are passed along by reference in both directions. A
     * builder from newBuilder() therefore shares these two objects with the source snippet.
     */
    private final Category mGuideCategory;
    private final RelatedRegion mGuideRegion;

    public String getTeaserText() {
        return mTeaserText;
    }

    public Category getGuideCategory() {
        return mGuideCategory;
    }

    public RelatedRegion getGuideRegion() {
        return mGuideRegion;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // The static type GuideSnippet of this selects the guide overload of handle.
        action.handle(this);
    }

    protected GuideSnippet(GuideBaseBuilder<?, ? extends GuideSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        mGuideCategory = builder.mGuideCategory;
        mGuideRegion = builder.mGuideRegion;
    }

    public static GuideBaseBuilder<?, ? extends GuideSnippet> builder() {
        return new Builder();
    }

    @Override
    public GuideBaseBuilder<?, ? extends GuideSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends GuideBaseBuilder<Builder, GuideSnippet> {

        public Builder() {
        }

        public Builder(GuideSnippet snippet) {
            super(snippet);
        }

        @Override
        public GuideSnippet build() {
            return new GuideSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    /**
     * T is the concrete builder type, so every setter returns T through self() and chains keep
     * subclass setters. V is the snippet type built.
     */
    public abstract static class GuideBaseBuilder<T extends GuideBaseBuilder<T, V>, V extends GuideSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private Category mGuideCategory;
        private RelatedRegion mGuideRegion;

        protected GuideBaseBuilder() {
            // Sets the type GUIDE before any setter runs, so a builder made this way carries that
            // type unless type() is called again.
            type(OoiType.GUIDE);
        }

        /**
         * Copies all three guide fields after super(snippet). The type is not set here.
         */
        protected GuideBaseBuilder(GuideSnippet snippet) {
            super(snippet);
            mTeaserText = snippet.mTeaserText;
            mGuideCategory = snippet.mGuideCategory;
            mGuideRegion = snippet.mGuideRegion;
        }

        @JsonProperty("teaserText")
        public T teaserText(String value) {
            mTeaserText = value;
            return self();
        }

        @JsonProperty("guideCategory")
        public T guideCategory(Category value) {
            mGuideCategory = value;
            return self();
        }

        @JsonProperty("guideRegion")
        public T guideRegion(RelatedRegion value) {
            mGuideRegion = value;
            return self();
        }
    }
}
