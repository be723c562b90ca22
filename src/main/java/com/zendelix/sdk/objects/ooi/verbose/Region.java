/*
 * Holds the detailed data of a region in final fields, which can only be set through the nested
 * Builder. Jackson also deserializes through that Builder, using the JSON keys named on its
 * setters. Values go into the builder's mutable fields, and build() passes the builder to the
 * private constructor. That constructor hands the shared part to RegionSnippet and copies the
 * detailed fields itself. newBuilder() works the other way, seeding a builder from an existing
 * Region so it can be edited and rebuilt, and asSnippet() turns the object back into its snippet
 * form.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.ProtectedAreaInfo;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.WebProfile;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Verbose model object for regions.
 */
@JsonDeserialize(builder = Region.Builder.class)
public class Region extends RegionSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final boolean mIsWinter;
    private final ProtectedAreaInfo mProtectedAreaInfo;
    private final WebProfile mWebProfile;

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
     * Without an explicit name, Jackson would derive the key "winter" from an is-prefixed getter.
     * Naming it "isWinter" matches the builder setter, so serialized output reads back into the
     * same field.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return mIsWinter;
    }

    public ProtectedAreaInfo getProtectedAreaInfo() {
        return mProtectedAreaInfo;
    }

    public WebProfile getWebProfile() {
        return mWebProfile;
    }

    /**
     * Passes itself with the static type Region, so Java overload resolution inside the action
     * picks its handler by that type; callers holding only an OoiDetailed need no instanceof
     * checks.
     */
    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    /**
     * The result comes from RegionSnippet.Builder and is a new object, not this Region.
     */
    @Override
    public RegionSnippet asSnippet() {
        return new RegionSnippet.Builder(this).build();
    }

    /**
     * Only build() reaches this constructor. The lists go through CollectionUtils.safeCopy, while
     * Texts, ProtectedAreaInfo and WebProfile are assigned directly, so those objects are shared
     * by reference with the builder.
     */
    private Region(Builder builder) {
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mIsWinter = builder.mIsWinter;
        mProtectedAreaInfo = builder.mProtectedAreaInfo;
        mWebProfile = builder.mWebProfile;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends RegionBaseBuilder<Builder, Region> implements OoiDetailedBuilder<Builder, Region> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private boolean mIsWinter;
        private ProtectedAreaInfo mProtectedAreaInfo;
        private WebProfile mWebProfile;

        /**
         * Sets the type to REGION and starts with an empty image list, so addImage and removeImage
         * can be called at once. Texts, coordinates and the other references stay null, and
         * isWinter stays false, until set.
         */
        public Builder() {
            type(OoiType.REGION);
            mImages = new ArrayList<>();
        }

        /**
         * type() is not called here; the type comes from the base builder taking over other's
         * snippet fields. Texts and the other nested objects are taken by reference.
         */
        public Builder(Region other) {
            super(other);
            mImages = CollectionUtils.safeCopy(other.mImages);
            mTexts = other.mTexts;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
            mIsWinter = other.mIsWinter;
            mProtectedAreaInfo = other.mProtectedAreaInfo;
            mWebProfile = other.mWebProfile;
        }

        /**
         * Lets the generic base builder's inherited setters return this concrete Builder, so calls
         * chain without casts.
         */
        @Override
        protected Builder self() {
            return this;
        }

        /**
         * Replaces the whole list, so later addImage and removeImage calls act on the list given
         * here. Passing null sets the field to null.
         */
        @Override
        @JsonProperty("images")
        public Builder images(List<Image> value) {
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

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean value) {
            mIsWinter = value;
            return this;
        }

        @JsonProperty("protectedAreaInfo")
        public Builder protectedAreaInfo(ProtectedAreaInfo value) {
            mProtectedAreaInfo = value;
            return this;
        }

        @JsonProperty("webProfile")
        public Builder webProfile(WebProfile value) {
            mWebProfile = value;
            return this;
        }

        /**
         * Delegates with replace set to true; how an image already in the list is treated is
         * decided in OoiUtils.addImage.
         */
        @Override
        public Builder addImage(Image image) {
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
        public Region build() {
            return new Region(this);
        }
    }
}
