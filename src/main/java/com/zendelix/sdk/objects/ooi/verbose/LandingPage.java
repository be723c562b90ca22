/*
 * Holds the detailed form of a landing page on top of its snippet fields by adding images, texts
 * and coordinates. Its fields are final and are filled only from the nested Builder. Jackson fills
 * that builder through the JSON-named setters and calls build(), while code starts from builder()
 * or from newBuilder() on an existing landing page. asSnippet() returns to the snippet type, and
 * apply() passes the page to an action.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Verbose model object for landing pages.
 */
@JsonDeserialize(builder = LandingPage.Builder.class)
public class LandingPage extends LandingPageSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;

    @Override
    public List<Image> getImages() {
        return mImages;
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    /**
     * This type has no winter flag.
     */
    @Override
    @JsonIgnore
    public boolean isWinter() {
        return false;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // With the static type LandingPage, overload resolution picks the handle variant most
        // specific to landing pages.
        action.handle(this);
    }

    @Override
    public LandingPageSnippet asSnippet() {
        // The snippet builder is seeded from this page; through the declared snippet return type,
        // the verbose getters are out of reach.
        return new LandingPageSnippet.Builder(this).build();
    }

    private LandingPage(Builder builder) {
        // The snippet base reads its part from the builder before the verbose fields below are
        // set.
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        // Texts is assigned by reference and shared with the builder, while both lists pass
        // through CollectionUtils.safeCopy.
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends LandingPageBaseBuilder<Builder, LandingPage> implements OoiDetailedBuilder<Builder, LandingPage> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;

        public Builder() {
            // Images start as an empty list for the add and remove helpers, while texts and
            // coordinates stay null until they are set.
            type(OoiType.LANDING_PAGE);
            mImages = new ArrayList<>();
        }

        public Builder(LandingPage other) {
            // Seeds every field from an existing landing page, so newBuilder() can change a few
            // values and build a separate page.
            super(other);
            mImages = CollectionUtils.safeCopy(other.mImages);
            mTexts = other.mTexts;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
        }

        @Override
        protected Builder self() {
            return this;
        }

        /**
         * The explicit JSON name lets Jackson bind this method, since it lacks the default with
         * prefix that Jackson matches on builders.
         */
        @Override
        @JsonProperty("images")
        public Builder images(List<Image> value) {
            // Replacing the list drops images added earlier, and later add or remove calls work on
            // the list passed here.
            mImages = value;
            return this;
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(Texts value) {
            mTexts = value;
            return this;
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> value) {
            mCoordinates = value;
            return this;
        }

        /**
         * Ignores the value and returns the builder, matching isWinter(), which always returns
         * false on the built page.
         */
        @Override
        public Builder isWinter(boolean isWinter) {
            return this;
        }

        @Override
        public Builder addImage(Image image) {
            // Delegates with replace set to true.
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean replace) {
            OoiUtils.addImage(mImages, image, replace);
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        public LandingPage build() {
            // Each call builds a new landing page from the current state and leaves the builder
            // unchanged.
            return new LandingPage(this);
        }
    }
}
