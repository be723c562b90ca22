/*
 * Carries the full record of an offer: the OfferSnippet fields plus images, texts, coordinates, a
 * winter flag, a duration, price info and a web profile. Field values flow from the nested
 * Builder's setters, which Jackson calls per JSON key, into the private constructor at build time.
 * newBuilder reverses that path to seed a builder from an existing offer. apply dispatches to an
 * OoiDetailedAction, and asSnippet yields the OfferSnippet form.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.WebProfile;
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Verbose model object for offers; duration in minutes.
 */
@JsonDeserialize(builder = Offer.Builder.class)
public class Offer extends OfferSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final boolean mIsWinter;
    /**
     * Not range-checked in this class; a builder that never receives duration leaves 0.0, the same
     * value as an explicit zero.
     */
    private final double mDuration;
    private final PriceInfo mPriceInfo;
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

    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return mIsWinter;
    }

    public double getDuration() {
        return mDuration;
    }

    public PriceInfo getPriceInfo() {
        return mPriceInfo;
    }

    public WebProfile getWebProfile() {
        return mWebProfile;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // The static type of this is Offer here, which fixes the call to handle(Offer) without any
        // cast.
        action.handle(this);
    }

    @Override
    public OfferSnippet asSnippet() {
        // The returned object is made by OfferSnippet.Builder from this offer; duration, price
        // info and web profile are fields of Offer alone.
        return new OfferSnippet.Builder(this).build();
    }

    private Offer(Builder builder) {
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mIsWinter = builder.mIsWinter;
        // Primitive values are copied, so the offer's duration cannot change after build even if
        // the builder is reused.
        mDuration = builder.mDuration;
        // PriceInfo and WebProfile keep the builder's references, while only the two lists pass
        // through CollectionUtils.safeCopy.
        mPriceInfo = builder.mPriceInfo;
        mWebProfile = builder.mWebProfile;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends OfferBaseBuilder<Builder, Offer> implements OoiDetailedBuilder<Builder, Offer> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private boolean mIsWinter;
        private double mDuration;
        private PriceInfo mPriceInfo;
        private WebProfile mWebProfile;

        public Builder() {
            // Jackson creates builders through this constructor, so an offer read from JSON starts
            // with the OFFER type and an empty image list.
            type(OoiType.OFFER);
            mImages = new ArrayList<>();
        }

        public Builder(Offer other) {
            // super(other) carries the snippet fields across; the rest mirrors the Offer
            // constructor field for field.
            super(other);
            mImages = CollectionUtils.safeCopy(other.mImages);
            mTexts = other.mTexts;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
            mIsWinter = other.mIsWinter;
            mDuration = other.mDuration;
            mPriceInfo = other.mPriceInfo;
            mWebProfile = other.mWebProfile;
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

        /**
         * A JSON number under "duration" arrives here; an integer such as 90 widens to 90.0, which
         * getDuration() then returns.
         */
        @JsonProperty("duration")
        public Builder duration(double value) {
            mDuration = value;
            return this;
        }

        @JsonProperty("priceInfo")
        public Builder priceInfo(PriceInfo value) {
            mPriceInfo = value;
            return this;
        }

        @JsonProperty("webProfile")
        public Builder webProfile(WebProfile value) {
            mWebProfile = value;
            return this;
        }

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
        public Offer build() {
            return new Offer(this);
        }
    }
}
