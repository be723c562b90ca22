/*
 * Carries the full record of an organisation: the OrganizationSnippet fields plus images, texts,
 * coordinates, contact, stats and a web profile, but no stored winter flag. The nested Builder
 * collects values, from code or from Jackson through its @JsonProperty setters, and build passes
 * them to the private constructor. newBuilder seeds a builder from an existing organisation. To
 * meet the OoiDetailed and OoiDetailedBuilder contracts, the winter getter and setter exist but
 * hold nothing.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Stats;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.WebProfile;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Verbose model object for organisations.
 */
@JsonDeserialize(builder = Organization.Builder.class)
public class Organization extends OrganizationSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final Contact mContact;
    private final Stats mStats;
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

    public Contact getContact() {
        return mContact;
    }

    public Stats getStats() {
        return mStats;
    }

    public WebProfile getWebProfile() {
        return mWebProfile;
    }

    /**
     * This type has no winter flag.
     */
    @Override
    @JsonIgnore
    public boolean isWinter() {
        // The constant keeps the result fixed at false, and @JsonIgnore keeps isWinter out of what
        // Jackson writes, so output carries no winter value for an organisation.
        return false;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // Resolves to handle(Organization), since this has that static type here.
        action.handle(this);
    }

    @Override
    public OrganizationSnippet asSnippet() {
        // Built through OrganizationSnippet.Builder from this organisation; contact, stats and web
        // profile are fields of Organization alone.
        return new OrganizationSnippet.Builder(this).build();
    }

    private Organization(Builder builder) {
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        // Contact, Stats and WebProfile keep the builder's references; only the two lists pass
        // through CollectionUtils.safeCopy.
        mContact = builder.mContact;
        mStats = builder.mStats;
        mWebProfile = builder.mWebProfile;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends OrganizationBaseBuilder<Builder, Organization> implements OoiDetailedBuilder<Builder, Organization> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private Contact mContact;
        private Stats mStats;
        private WebProfile mWebProfile;

        public Builder() {
            // Jackson creates builders through this constructor, so every organisation read from
            // JSON starts with the ORGANIZATION type and an empty image list.
            type(OoiType.ORGANIZATION);
            mImages = new ArrayList<>();
        }

        public Builder(Organization other) {
            // No winter value is copied because the class holds none; the remaining lines mirror
            // the Organization constructor, reading other's private fields directly.
            super(other);
            mImages = CollectionUtils.safeCopy(other.mImages);
            mTexts = other.mTexts;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
            mContact = other.mContact;
            mStats = other.mStats;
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

        @JsonProperty("contact")
        public Builder contact(Contact value) {
            mContact = value;
            return this;
        }

        @JsonProperty("stats")
        public Builder stats(Stats value) {
            mStats = value;
            return this;
        }

        @JsonProperty("webProfile")
        public Builder webProfile(WebProfile value) {
            mWebProfile = value;
            return this;
        }

        @Override
        public Builder isWinter(boolean isWinter) {
            // Ignores its argument and only returns this so chained calls keep working; for
            // example builder().isWinter(true).build().isWinter() still gives false.
            return this;
        }

        @Override
        public Builder addImage(Image image) {
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean replace) {
            // OoiUtils gets the builder's own list, which build later hands to the Organization
            // constructor.
            OoiUtils.addImage(mImages, image, replace);
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        public Organization build() {
            return new Organization(this);
        }
    }
}
