/*
 * Models the detailed form of a challenge: beside images, texts, coordinates and a winter flag it
 * records whether terms must be accepted, whether user comments are allowed, and a prize button
 * URL. Values reach the private constructor only through the nested Builder, filled by code or by
 * Jackson via its @JsonProperty setters, and newBuilder() turns a built challenge back into a
 * builder. The boolean accessors carry explicit JSON names so serialized output uses the same keys
 * the builder reads.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Verbose model object for challenges; texts.terms holds the terms to accept.
 */
@JsonDeserialize(builder = Challenge.Builder.class)
public class Challenge extends ChallengeSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final boolean mIsWinter;
    /**
     * Every boolean here defaults to false when the builder never sets it, so a challenge read
     * from JSON without these keys neither requires terms nor allows comments.
     */
    private final boolean mAcceptTermsRequired;
    private final boolean mAllowUserComments;
    /**
     * Stored as the raw string given; nothing here parses or checks it as a URL.
     */
    private final String mPrizeButtonUrl;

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
     * Jackson would otherwise expose this is-prefixed getter as winter, not the isWinter key the
     * builder expects.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return mIsWinter;
    }

    /**
     * Jackson does not detect methods without a get or is prefix as properties, so this annotation
     * is what puts the value into serialized JSON.
     */
    @JsonProperty("acceptTermsRequired")
    public boolean acceptTermsRequired() {
        return mAcceptTermsRequired;
    }

    /**
     * Needs the explicit name for the same reason as acceptTermsRequired.
     */
    @JsonProperty("allowUserComments")
    public boolean allowUserComments() {
        return mAllowUserComments;
    }

    /**
     * A plain getter, so Jackson names it prizeButtonUrl, matching the builder setter.
     */
    public String getPrizeButtonUrl() {
        return mPrizeButtonUrl;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    @Override
    public ChallengeSnippet asSnippet() {
        // The ChallengeSnippet built here has none of this class's fields, including the terms and
        // comment flags and the prize URL.
        return new ChallengeSnippet.Builder(this).build();
    }

    private Challenge(Builder builder) {
        // Inherited state first, then lists through CollectionUtils.safeCopy and the remaining
        // values as set on the builder.
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mIsWinter = builder.mIsWinter;
        mAcceptTermsRequired = builder.mAcceptTermsRequired;
        mAllowUserComments = builder.mAllowUserComments;
        mPrizeButtonUrl = builder.mPrizeButtonUrl;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends ChallengeBaseBuilder<Builder, Challenge> implements OoiDetailedBuilder<Builder, Challenge> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private boolean mIsWinter;
        private boolean mAcceptTermsRequired;
        private boolean mAllowUserComments;
        private String mPrizeButtonUrl;

        public Builder() {
            // Starts typed CHALLENGE with an empty image list so image edits work on a fresh
            // builder.
            type(OoiType.CHALLENGE);
            mImages = new ArrayList<>();
        }

        public Builder(Challenge other) {
            // Lists pass through safeCopy; texts and the URL string are shared with other, and the
            // booleans are copied.
            super(other);
            mImages = CollectionUtils.safeCopy(other.mImages);
            mTexts = other.mTexts;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
            mIsWinter = other.mIsWinter;
            mAcceptTermsRequired = other.mAcceptTermsRequired;
            mAllowUserComments = other.mAllowUserComments;
            mPrizeButtonUrl = other.mPrizeButtonUrl;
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

        @JsonProperty("acceptTermsRequired")
        public Builder acceptTermsRequired(boolean value) {
            mAcceptTermsRequired = value;
            return this;
        }

        @JsonProperty("allowUserComments")
        public Builder allowUserComments(boolean value) {
            mAllowUserComments = value;
            return this;
        }

        @JsonProperty("prizeButtonUrl")
        public Builder prizeButtonUrl(String value) {
            mPrizeButtonUrl = value;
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
        public Challenge build() {
            // Builds without validating any field.
            return new Challenge(this);
        }
    }
}
