/*
 * Carries the full record of a lodging: the LodgingSnippet fields plus images, texts, coordinates,
 * a winter flag and the contact, holder and landlord value objects. Objects are made only by the
 * nested Builder's build, after Jackson or calling code has set fields through its fluent setters.
 * newBuilder starts a builder from an existing lodging so a changed copy can be built. apply and
 * asSnippet give type dispatch and the snippet form.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.HolderInfo;
import com.zendelix.sdk.objects.ooi.LandlordInfo;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Verbose model object for lodgings.
 */
@JsonDeserialize(builder = Lodging.Builder.class)
public class Lodging extends LodgingSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final boolean mIsWinter;
    private final Contact mContact;
    private final HolderInfo mHolderInfo;
    private final LandlordInfo mLandlordInfo;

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

    @Override
    public void apply(OoiDetailedAction action) {
        // The overload is chosen from the static type Lodging, so an action reached through an
        // OoiDetailed reference still lands in handle(Lodging).
        action.handle(this);
    }

    @Override
    public LodgingSnippet asSnippet() {
        // Goes through LodgingSnippet.Builder, so the returned object is built from this lodging
        // by the snippet builder; the fields declared in Lodging are set only by Lodging's own
        // constructor.
        return new LodgingSnippet.Builder(this).build();
    }

    private Lodging(Builder builder) {
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mIsWinter = builder.mIsWinter;
        // Contact, HolderInfo and LandlordInfo are kept as the same references the builder held;
        // only the two lists pass through CollectionUtils.safeCopy.
        mContact = builder.mContact;
        mHolderInfo = builder.mHolderInfo;
        mLandlordInfo = builder.mLandlordInfo;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        // Hands this lodging to Builder(Lodging), so calling build() straight away gives a second
        // Lodging with its fields taken from this one.
        return new Builder(this);
    }

    public static final class Builder extends LodgingBaseBuilder<Builder, Lodging> implements OoiDetailedBuilder<Builder, Lodging> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private boolean mIsWinter;
        private Contact mContact;
        private HolderInfo mHolderInfo;
        private LandlordInfo mLandlordInfo;

        public Builder() {
            // Jackson builds objects through this constructor, so every lodging read from JSON
            // starts with the LODGING type.
            type(OoiType.LODGING);
            // Only the image list is created up front, so addImage and removeImage have a list on
            // a fresh builder; coordinates stay null until coordinates(...) is called.
            mImages = new ArrayList<>();
        }

        public Builder(Lodging other) {
            // super(other) copies the snippet fields; the lines below read other's private fields
            // directly, which a nested class may do.
            super(other);
            mImages = CollectionUtils.safeCopy(other.mImages);
            mTexts = other.mTexts;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
            mIsWinter = other.mIsWinter;
            mContact = other.mContact;
            mHolderInfo = other.mHolderInfo;
            mLandlordInfo = other.mLandlordInfo;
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
            // Stored in a primitive, so a builder that never receives isWinter yields a lodging
            // whose isWinter() is false.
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
        public Lodging build() {
            // Each call makes a new Lodging from the builder's current values, so one builder can
            // build several lodgings.
            return new Lodging(this);
        }
    }
}
