/*
 * Gastronomy is the detailed, immutable form of a gastronomy point of interest. It extends
 * GastronomySnippet with images, texts, coordinates, related regions, winter and destination
 * flags, contact and media data, a country code, and IdObject reference lists for tour
 * recommendations and accessibility reports. Jackson reads it through the nested Builder, whose
 * @JsonProperty setters collect the values before build() passes the builder to the private
 * constructor. newBuilder() reopens a built object for changes, and asSnippet() reduces it to its
 * snippet form. apply() lets an OoiDetailedAction act on it as a Gastronomy.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Media;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = Gastronomy.Builder.class)
public class Gastronomy
    extends GastronomySnippet
    implements OoiDetailed
{

    private final List<Image> mImages;

    private final Texts mTexts;

    private final List<CoordinatesItem> mCoordinates;

    private final List<RelatedRegion> mRegions;

    /**
     * This is the season flag that isWinter reports. It is false unless the builder was given
     * true.
     */
    private final boolean mIsWinter;

    private final Contact mContact;

    /**
     * Tour recommendations are held as IdObject references, in the same form as the accessibility
     * reports below.
     */
    private final List<IdObject> mTourRecommendations;

    private final List<IdObject> mAccessibilityReports;

    private final boolean mIsDestination;

    private final String mCountryCode;

    private final Media mMedia;

    @Override
    public List<Image> getImages()
    {
        return mImages;
    }

    @Override
    public Texts getTexts()
    {
        return mTexts;
    }

    @Override
    public List<CoordinatesItem> getCoordinates()
    {
        return mCoordinates;
    }

    /**
     * The explicit property name keeps the JSON key as isWinter, matching the builder setter.
     * Without it, Jackson would derive the key winter from a boolean is-getter.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter()
    {
        return mIsWinter;
    }

    public List<RelatedRegion> getRegions()
    {
        return mRegions;
    }

    /**
     * The media for this object.
     *
     * @return the media data
     */
    public Media getMedia()
    {
        return mMedia;
    }

    /**
     * The contact data for this object.
     *
     * @return the contact object
     */
    public Contact getContact()
    {
        return mContact;
    }

    /**
     * The accessibility reports for this object.
     *
     * @return the list of accessibility report references
     */
    public List<IdObject> getAccessibilityReports()
    {
        return mAccessibilityReports;
    }

    /**
     * The tour recommendations for this object.
     *
     * @return the list of tour recommendation references
     */
    public List<IdObject> getTourRecommendations()
    {
        return mTourRecommendations;
    }

    /**
     * @return true, if it is a destination
     */
    @JsonProperty("isDestination")
    public boolean isDestination()
    {
        // The key is named explicitly for the same reason as isWinter, so the serialized and
        // deserialized keys agree.
        return mIsDestination;
    }

    /**
     * @return the country code
     */
    public String getCountryCode()
    {
        return mCountryCode;
    }

    @Override
    public void apply(OoiDetailedAction action)
    {
        // This is double dispatch: here `this` is statically a Gastronomy, so the Gastronomy
        // overload of handle is chosen.
        action.handle(this);
    }

    /**
     * Return a GastronomySnippet representation of this object with the same values.
     *
     * @return the snippet representation
     */
    @Override
    public GastronomySnippet asSnippet()
    {
        // Seeds GastronomySnippet.Builder with this object, so the result can go to code that
        // accepts only snippets.
        return new GastronomySnippet.Builder(this).build();
    }

    private Gastronomy(Builder builder)
    {
        // The inherited fields are set first. The lists below go through CollectionUtils.safeCopy,
        // while texts, contact, media and the country code keep the builder's references.
        super(builder);

        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
        mIsWinter = builder.mIsWinter;
        mContact = builder.mContact;
        mTourRecommendations = CollectionUtils.safeCopy(builder.mTourRecommendations);
        mAccessibilityReports = CollectionUtils.safeCopy(builder.mAccessibilityReports);
        mIsDestination = builder.mIsDestination;
        mCountryCode = builder.mCountryCode;
        mMedia = builder.mMedia;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @Override
    public Builder newBuilder()
    {
        // The returned builder starts with every field of this object, so a changed Gastronomy can
        // be built from it.
        return new Builder(this);
    }

    /**
     * Builder for {@link Gastronomy}.
     */
    public static final class Builder
        extends GastroBaseBuilder<Builder, Gastronomy>
        implements OoiDetailedBuilder<Builder, Gastronomy>
    {

        private List<Image> mImages;

        private Texts mTexts;

        private List<CoordinatesItem> mCoordinates;

        private List<RelatedRegion> mRegions;

        private boolean mIsWinter;

        private Contact mContact;

        private List<IdObject> mTourRecommendations;

        private List<IdObject> mAccessibilityReports;

        private boolean mIsDestination;

        private String mCountryCode;

        private Media mMedia;

        public Builder()
        {
            // Sets the type and starts only images as an empty list, since addImage and
            // removeImage work on that list. Every other list stays null until its setter is
            // called, and both booleans start false.
            type(OoiType.GASTRONOMY);

            mImages = new ArrayList<>();
        }

        public Builder(Gastronomy other)
        {
            // super(other) carries over the snippet fields, and the detailed fields are then read
            // from other just as the constructor reads them from a builder.
            super(other);

            mImages = CollectionUtils.safeCopy(other.mImages);
            mTexts = other.mTexts;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
            mRegions = CollectionUtils.safeCopy(other.mRegions);
            mIsWinter = other.mIsWinter;
            mContact = other.mContact;
            mTourRecommendations = CollectionUtils.safeCopy(other.mTourRecommendations);
            mAccessibilityReports = CollectionUtils.safeCopy(other.mAccessibilityReports);
            mIsDestination = other.mIsDestination;
            mCountryCode = other.mCountryCode;
            mMedia = other.mMedia;
        }

        @Override
        protected Builder self()
        {
            // Lets the generic GastroBaseBuilder return this concrete Builder from its chained
            // setters.
            return this;
        }

        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions)
        {
            // The list is stored as given and passes through CollectionUtils.safeCopy only when
            // build() runs.
            mRegions = regions;
            return this;
        }

        @JsonProperty("contact")
        public Builder contact(Contact contact)
        {
            mContact = contact;
            return this;
        }

        @JsonProperty("tourRecommendations")
        public Builder tourRecommendations(List<IdObject> tourRecommendations)
        {
            mTourRecommendations = tourRecommendations;
            return this;
        }

        @JsonProperty("accessibilityReports")
        public Builder accessibilityReports(List<IdObject> accessibilityReports)
        {
            mAccessibilityReports = accessibilityReports;
            return this;
        }

        @JsonProperty("isDestination")
        public Builder isDestination(boolean isDestination)
        {
            mIsDestination = isDestination;
            return this;
        }

        @JsonProperty("countryCode")
        public Builder countryCode(String countryCode)
        {
            mCountryCode = countryCode;
            return this;
        }

        @JsonProperty("media")
        public Builder media(Media media)
        {
            mMedia = media;
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images)
        {
            // Replaces the list that addImage and removeImage work on. The given list is used
            // directly, so those calls change it.
            mImages = images;
            return this;
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts)
        {
            mTexts = texts;
            return this;
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates)
        {
            mCoordinates = coordinates;
            return this;
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter)
        {
            // Unlike in Facility, the flag is kept here and later returned by isWinter().
            mIsWinter = isWinter;
            return this;
        }

        @Override
        public Builder addImage(Image image)
        {
            // Same as addImage(image, true); the list handling lives in OoiUtils.addImage.
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean replace)
        {
            OoiUtils.addImage(mImages, image, replace);
            return this;
        }

        @Override
        public Builder removeImage(Image image)
        {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        public Gastronomy build()
        {
            // Each call creates a new Gastronomy from the current builder state, so the builder
            // can be reused for further objects.
            return new Gastronomy(this);
        }
    }

}
