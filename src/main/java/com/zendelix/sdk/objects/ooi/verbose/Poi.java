/*
 * Carries the full record of a point of interest: the PoiSnippet fields plus images, texts,
 * coordinates, a winter flag, contact, holder and landlord info, and a list of related regions.
 * Values gather in the nested Builder, set by code or by Jackson through the @JsonProperty
 * setters, and build passes them once to the private constructor. newBuilder goes the other way,
 * seeding a builder from an existing poi for a changed copy. apply dispatches to an
 * OoiDetailedAction, and asSnippet returns the PoiSnippet form.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.HolderInfo;
import com.zendelix.sdk.objects.ooi.LandlordInfo;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Verbose model object for points of interest.
 */
@JsonDeserialize(builder = Poi.Builder.class)
public class Poi extends PoiSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final boolean mIsWinter;
    private final Contact mContact;
    private final HolderInfo mHolderInfo;
    private final LandlordInfo mLandlordInfo;
    /**
     * Related regions are a third collection and, like images and coordinates, pass through
     * CollectionUtils.safeCopy on build and on copy.
     */
    private final List<RelatedRegion> mRegions;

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

    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return mIsWinter;
    }

    public Contact getContact() {
        return mContact;
    }

    public HolderInfo getHolderInfo() {
        return mHolderInfo;
    }

    public LandlordInfo getLandlordInfo() {
        return mLandlordInfo;
    }

    public List<RelatedRegion> getRegions() {
        return mRegions;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // The static type of this is Poi here, so Java binds the call to handle(Poi).
        action.handle(this);
    }

    @Override
    public PoiSnippet asSnippet() {
        // Built through PoiSnippet.Builder from this poi; the regions and the info objects are
        // fields of Poi alone.
        return new PoiSnippet.Builder(this).build();
    }

    private Poi(Builder builder) {
        // super(builder) must run before any field of this class is assigned and fills the snippet
        // fields from the base part of the builder.
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mIsWinter = builder.mIsWinter;
        mContact = builder.mContact;
        // The info objects keep the builder's references rather than being passed through
        // safeCopy.
        mHolderInfo = builder.mHolderInfo;
        mLandlordInfo = builder.mLandlordInfo;
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends PoiBaseBuilder<Builder, Poi> implements OoiDetailedBuilder<Builder, Poi> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        /**
         * A primitive, so a builder that never receives isWinter builds a poi whose isWinter() is
         * false.
         */
        private boolean mIsWinter;
        private Contact mContact;
        private HolderInfo mHolderInfo;
        private LandlordInfo mLandlordInfo;
        /**
         * Starts null, unlike mImages; it is set only by regions(...) or by the copy constructor.
         */
        private List<RelatedRegion> mRegions;

        public Builder() {
            // Jackson creates builders through this constructor, so every poi read from JSON
            // starts with the POI type and an empty image list.
            type(OoiType.POI);
            mImages = new ArrayList<>();
        }

        public Builder(Poi other) {
            // super(other) brings the snippet fields; the lines below mirror the Poi constructor,
            // including the regions list.
            super(other);
            mImages = CollectionUtils.safeCopy(other.mImages);
            mTexts = other.mTexts;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
            mIsWinter = other.mIsWinter;
            mContact = other.mContact;
            mHolderInfo = other.mHolderInfo;
            mLandlordInfo = other.mLandlordInfo;
            mRegions = CollectionUtils.safeCopy(other.mRegions);
        }

        @Override
        protected Builder self() {
            return this;
        }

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

        @JsonProperty("contact")
        public Builder contact(Contact value) {
            mContact = value;
            return this;
        }

        @JsonProperty("holderInfo")
        public Builder holderInfo(HolderInfo value) {
            mHolderInfo = value;
            return this;
        }

        @JsonProperty("landlordInfo")
        public Builder landlordInfo(LandlordInfo value) {
            mLandlordInfo = value;
            return this;
        }

        /**
         * Replaces the list as a whole; there is no add or remove helper for regions as there is
         * for images.
         */
        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> value) {
            mRegions = value;
            return this;
        }

        @Override
        public Builder addImage(Image image) {
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean replace) {
            // The helper gets the builder's own image list, so its change reaches the Poi when
            // build passes mImages to the constructor.
            OoiUtils.addImage(mImages, image, replace);
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        public Poi build() {
            // Each call makes a new Poi from the builder's current values.
            return new Poi(this);
        }
    }
}
