/*
 * Holds the detailed form of an image on top of its snippet fields by adding texts, coordinates
 * and a list of further images. Its fields are final and are set only from the nested Builder.
 * That builder can start blank, from an existing image through newBuilder(), or from a bare
 * ImageSnippet, and Jackson fills it through the JSON-named setters before it calls build().
 * asSnippet() goes back to the snippet type, and apply() passes the image to an action.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Verbose model object for images.
 */
@JsonDeserialize(builder = Image.Builder.class)
public class Image extends ImageSnippet implements OoiDetailed {

    /**
     * Each image can itself carry a list of images of this same verbose type.
     */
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
        // With the static type Image, overload resolution picks the handle variant most specific
        // to images.
        action.handle(this);
    }

    @Override
    public ImageSnippet asSnippet() {
        // The snippet builder is seeded from this image; through the declared return type, the
        // verbose getters are out of reach.
        return new ImageSnippet.Builder(this).build();
    }

    private Image(Builder builder) {
        // The snippet base reads its fields from the builder before the verbose fields below.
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

    public static final class Builder extends ImageBaseBuilder<Builder, Image> implements OoiDetailedBuilder<Builder, Image> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;

        public Builder() {
            // Images start as an empty list for the add and remove helpers; texts and coordinates
            // stay null until they are set.
            type(OoiType.IMAGE);
            mImages = new ArrayList<>();
        }

        public Builder(Image other) {
            // Seeds every field from an existing image so that newBuilder() can change some values
            // and build a separate image.
            super(other);
            mImages = CollectionUtils.safeCopy(other.mImages);
            mTexts = other.mTexts;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> value) {
            // Replacing the list drops images added earlier through addImage, and later add or
            // remove calls act on the list passed here.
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
         * Ignores the value and returns the builder, matching isWinter() on the built image, which
         * always returns false.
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

        /**
         * Starts from the snippet values of an image; the verbose fields start empty.
         */
        public Builder(ImageSnippet snippet) {
            super(snippet);
            // The verbose fields are private to this class, so super(snippet) cannot set them;
            // images get an empty list here as in the no-arg constructor, and texts and
            // coordinates stay null.
            mImages = new ArrayList<>();
        }

        @Override
        public Image build() {
            // Each call builds a new image from the current state without resetting the builder.
            return new Image(this);
        }
    }
}
