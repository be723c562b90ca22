/*
 * Holds the detailed data of a ski resort in final fields: contact, lifts, snow, open percentage
 * and transmission time on top of the common detailed fields. Values are collected in the nested
 * Builder, either by setter calls or by Jackson through the JSON keys on those setters. build()
 * then passes the builder to the private constructor, which lets SkiResortSnippet take the shared
 * part. newBuilder() seeds a fresh builder from an existing object for editing, and asSnippet()
 * goes back to the snippet form.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.LiftsInfo;
import com.zendelix.sdk.objects.ooi.SnowInfo;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Verbose model object for ski resorts.
 */
@JsonDeserialize(builder = SkiResort.Builder.class)
public class SkiResort extends SkiResortSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final boolean mIsWinter;
    private final Contact mContact;
    private final LiftsInfo mLiftsInfo;
    private final SnowInfo mSnowInfo;
    /**
     * A primitive, so it is 0.0 when the builder never set it; nothing here checks its range.
     */
    private final double mOpenPercent;
    /**
     * Kept as the raw string it was given; this class does no parsing or format check.
     */
    private final String mTransmissionTime;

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
     * Names the JSON key "isWinter" instead of the "winter" Jackson would derive from the
     * is-prefix, matching the builder setter.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return mIsWinter;
    }

    public Contact getContact() {
        return mContact;
    }

    public LiftsInfo getLiftsInfo() {
        return mLiftsInfo;
    }

    public SnowInfo getSnowInfo() {
        return mSnowInfo;
    }

    public double getOpenPercent() {
        return mOpenPercent;
    }

    public String getTransmissionTime() {
        return mTransmissionTime;
    }

    /**
     * Passes itself with the static type SkiResort, so overload resolution in the action selects
     * the handler by that type.
     */
    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    /**
     * The result comes from SkiResortSnippet.Builder, a new object separate from this one.
     */
    @Override
    public SkiResortSnippet asSnippet() {
        return new SkiResortSnippet.Builder(this).build();
    }

    /**
     * Only build() calls this. Images and coordinates pass through CollectionUtils.safeCopy, while
     * Contact, LiftsInfo, SnowInfo and Texts are assigned directly and so stay shared with the
     * builder.
     */
    private SkiResort(Builder builder) {
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mIsWinter = builder.mIsWinter;
        mContact = builder.mContact;
        mLiftsInfo = builder.mLiftsInfo;
        mSnowInfo = builder.mSnowInfo;
        mOpenPercent = builder.mOpenPercent;
        mTransmissionTime = builder.mTransmissionTime;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends SkiResortBaseBuilder<Builder, SkiResort> implements OoiDetailedBuilder<Builder, SkiResort> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private boolean mIsWinter;
        private Contact mContact;
        private LiftsInfo mLiftsInfo;
        private SnowInfo mSnowInfo;
        private double mOpenPercent;
        private String mTransmissionTime;

        /**
         * Sets the type to SKIRESORT and creates an empty image list so image edits work at once.
         * Every other reference starts null, openPercent 0.0 and isWinter false.
         */
        public Builder() {
            type(OoiType.SKIRESORT);
            mImages = new ArrayList<>();
        }

        /**
         * Does not call type(); the type comes through super(other). The nested info objects are
         * taken by reference, not rebuilt.
         */
        public Builder(SkiResort other) {
            super(other);
            mImages = CollectionUtils.safeCopy(other.mImages);
            mTexts = other.mTexts;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
            mIsWinter = other.mIsWinter;
            mContact = other.mContact;
            mLiftsInfo = other.mLiftsInfo;
            mSnowInfo = other.mSnowInfo;
            mOpenPercent = other.mOpenPercent;
            mTransmissionTime = other.mTransmissionTime;
        }

        /**
         * Returns this concrete Builder so setters inherited from the generic base builder keep
         * chaining.
         */
        @Override
        protected Builder self() {
            return this;
        }

        /**
         * Replaces the list outright; addImage and removeImage then work on whatever list was
         * passed, including null.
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

        @JsonProperty("contact")
        public Builder contact(Contact value) {
            mContact = value;
            return this;
        }

        @JsonProperty("liftsInfo")
        public Builder liftsInfo(LiftsInfo value) {
            mLiftsInfo = value;
            return this;
        }

        @JsonProperty("snowInfo")
        public Builder snowInfo(SnowInfo value) {
            mSnowInfo = value;
            return this;
        }

        /**
         * Takes any double as given, with no bounds check.
         */
        @JsonProperty("openPercent")
        public Builder openPercent(double value) {
            mOpenPercent = value;
            return this;
        }

        @JsonProperty("transmissionTime")
        public Builder transmissionTime(String value) {
            mTransmissionTime = value;
            return this;
        }

        /**
         * Delegates with replace set to true; the rule for an image already present lives in
         * OoiUtils.addImage.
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
        public SkiResort build() {
            return new SkiResort(this);
        }
    }
}
