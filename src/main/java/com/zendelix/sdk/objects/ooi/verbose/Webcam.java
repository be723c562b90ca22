/*
 * Holds a webcam object with final fields, built either by code or by Jackson, which the class
 * annotation points at Builder. A Builder starts either empty, with its type already set to
 * WEBCAM, or from an existing Webcam through newBuilder. It collects fields through fluent setters
 * and image helpers, then passes itself to the private constructor in build. Snippet-level fields
 * belong to the WebcamSnippet superclass and WebcamBaseBuilder, and this class adds images, texts,
 * coordinates, regions, contact, country code and two flags. asSnippet turns a finished object
 * back into the WebcamSnippet form.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Webcam class.</p>
 *
 */
@JsonDeserialize(builder = Webcam.Builder.class)
public class Webcam extends WebcamSnippet implements OoiDetailed {

    /**
     * Filled from the builder's list through CollectionUtils.safeCopy; a freshly started builder
     * holds an empty list here rather than null.
     */
    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final boolean mIsWinter;
    private final List<RelatedRegion> mRegions;
    private final Contact mContact;
    private final boolean mIsDestination;
    private final String mCountryCode;

    /** {@inheritDoc} */
    @Override
    public List<Image> getImages() {
        return mImages;
    }

    /** {@inheritDoc} */
    @Override
    public Texts getTexts() {
        return mTexts;
    }

    /** {@inheritDoc} */
    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    /** {@inheritDoc} */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        // The explicit JSON name keeps the is prefix; without it Jackson would derive the name
        // winter from this boolean getter, which would not match the isWinter key the builder
        // reads.
        return mIsWinter;
    }

    /**
     * <p>Getter for the field <code>mRegions</code>.</p>
     *
     * @return mRegions
     */
    public List<RelatedRegion> getRegions() {
        return mRegions;
    }

    /**
     * <p>Getter for the field <code>mContact</code>.</p>
     *
     * @return mContact
     */
    public Contact getContact() {
        return mContact;
    }

    /**
     * <p>isDestination.</p>
     *
     * @return a boolean
     */
    @JsonProperty("isDestination")
    public boolean isDestination() {
        // Annotated for the same reason as isWinter, so the written key matches the isDestination
        // key that Builder.isDestination accepts.
        return mIsDestination;
    }

    /**
     * <p>Getter for the field <code>mCountryCode</code>.</p>
     *
     * @return mCountryCode
     */
    public String getCountryCode() {
        return mCountryCode;
    }

    /** {@inheritDoc} */
    @Override
    public void apply(OoiDetailedAction action) {
        // Double dispatch: passing this with its static type Webcam lets the action pick its
        // Webcam-specific handle overload.
        action.handle(this);
    }

    /** {@inheritDoc} */
    @Override
    public WebcamSnippet asSnippet() {
        // Hands this object to WebcamSnippet.Builder and builds from it, which works because a
        // Webcam is itself a WebcamSnippet.
        return new WebcamSnippet.Builder(this).build();
    }

    private Webcam(Builder builder)
    {
        // The superclass constructor reads the snippet-level fields from the same builder and must
        // run before the fields below are assigned.
        super(builder);

        // List fields pass through CollectionUtils.safeCopy, while texts, contact and country code
        // keep the same references the builder held.
        this.mImages = CollectionUtils.safeCopy(builder.mImages);
        this.mTexts = builder.mTexts;
        this.mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        this.mRegions = CollectionUtils.safeCopy(builder.mRegions);
        this.mIsWinter = builder.mIsWinter;
        this.mContact = builder.mContact;
        this.mIsDestination = builder.mIsDestination;
        this.mCountryCode = builder.mCountryCode;
    }

    /**
     * <p>builder.</p>
     *
     * @return a {@link com.zendelix.sdk.objects.ooi.verbose.Webcam.Builder} object
     */
    public static Builder builder() {return new Builder();}

    /**
     * <p>newBuilder.</p>
     *
     * @return a {@link com.zendelix.sdk.objects.ooi.verbose.Webcam.Builder} object
     */
    @Override
    public Builder newBuilder() {return new Builder(this);}

    /**
     * <p>Builder class.</p>
     *
     */
    public static final class Builder extends WebcamBaseBuilder<Builder, Webcam> implements OoiDetailedBuilder<Builder, Webcam> {

        private List<Image> mImages;

        private Texts mTexts;

        private List<CoordinatesItem> mCoordinates;

        /**
         * Primitive flags stay false in a fresh builder when the JSON omits them.
         */
        private boolean mIsWinter;

        private List<RelatedRegion> mRegions;

        private Contact mContact;

        private boolean mIsDestination;

        private String mCountryCode;

        /**
         * <p>Constructor for Builder.</p>
         */
        public Builder()
        {
            super();

            // Setting the type here means a freshly started builder already carries OoiType.WEBCAM
            // without the caller setting it.
            type(OoiType.WEBCAM);

            // addImage and removeImage pass this list to OoiUtils, so a fresh builder needs one;
            // coordinates and regions stay null until set.
            this.mImages = new ArrayList<>();
        }

        /**
         * <p>Constructor for Builder.</p>
         *
         * @param initialContent a {@link com.zendelix.sdk.objects.ooi.verbose.Webcam} object
         */
        public Builder(Webcam initialContent)
        {
            // Restores the superclass fields first, then mirrors the Webcam constructor field by
            // field, so newBuilder().build() gives back the same field values.
            super(initialContent);

            this.mImages = CollectionUtils.safeCopy(initialContent.mImages);
            this.mTexts = initialContent.mTexts;
            this.mCoordinates = CollectionUtils.safeCopy(initialContent.mCoordinates);
            this.mRegions = CollectionUtils.safeCopy(initialContent.mRegions);
            this.mIsWinter = initialContent.mIsWinter;
            this.mContact = initialContent.mContact;
            this.mIsDestination = initialContent.mIsDestination;
            this.mCountryCode = initialContent.mCountryCode;
        }

        /**
         * <p>regions.</p>
         *
         * @param regions a {@link java.util.List} object
         * @return a {@link com.zendelix.sdk.objects.ooi.verbose.Webcam.Builder} object
         */
        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions)
        {
            // Stores the caller's list reference as is; it goes through CollectionUtils.safeCopy
            // only when build runs.
            this.mRegions = regions;
            return this;
        }

        /**
         * <p>contact.</p>
         *
         * @param contact a {@link com.zendelix.sdk.objects.ooi.Contact} object
         * @return a {@link com.zendelix.sdk.objects.ooi.verbose.Webcam.Builder} object
         */
        @JsonProperty("contact")
        public Builder contact(Contact contact)
        {
            this.mContact = contact;
            return this;
        }

        /**
         * <p>isDestination.</p>
         *
         * @param isDestination a boolean
         * @return a {@link com.zendelix.sdk.objects.ooi.verbose.Webcam.Builder} object
         */
        @JsonProperty("isDestination")
        public Builder isDestination(boolean isDestination)
        {
            this.mIsDestination = isDestination;
            return this;
        }

        /**
         * <p>countryCode.</p>
         *
         * @param countryCode a {@link java.lang.String} object
         * @return a {@link com.zendelix.sdk.objects.ooi.verbose.Webcam.Builder} object
         */
        @JsonProperty("countryCode")
        public Builder countryCode(String countryCode)
        {
            this.mCountryCode = countryCode;
            return this;
        }

        /**
         * <p>images.</p>
         *
         * @param images a {@link java.util.List} object
         * @return a {@link com.zendelix.sdk.objects.ooi.verbose.Webcam.Builder} object
         */
        @JsonProperty("images")
        @Override
        public Builder images(List<Image> images)
        {
            // Replaces the working list, so later addImage or removeImage calls act on the list
            // passed here.
            this.mImages = images;
            return this;
        }

        /** {@inheritDoc} */
        @JsonProperty("texts")
        @Override
        public Builder texts(Texts texts)
        {
            this.mTexts = texts;
            return this;
        }

        /** {@inheritDoc} */
        @JsonProperty("coordinates")
        @Override
        public Builder coordinates(List<CoordinatesItem> coordinates)
        {
            this.mCoordinates = coordinates;
            return this;
        }

        /** {@inheritDoc} */
        @JsonProperty("isWinter")
        @Override
        public Builder isWinter(boolean winter)
        {
            this.mIsWinter = winter;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public Builder addImage(Image image)
        {
            // The one-argument form is the same as addImage(image, true).
            return addImage(image, true);
        }

        /** {@inheritDoc} */
        @Override
        public Builder addImage(Image image, boolean front)
        {
            // Edits only the builder's working list; the change reaches a Webcam at the next
            // build.
            OoiUtils.addImage(this.mImages, image, front);
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public Builder removeImage(Image image)
        {
            OoiUtils.removeImage(this.mImages, image);
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public Webcam build()
        {
            // Jackson finds this method by its default builder method name, build, after applying
            // the annotated setters.
            return new Webcam(this); }

        /**
         * Gives the generic WebcamBaseBuilder setters a receiver typed as Builder, so inherited
         * setters can chain into the ones declared here.
         */
        @Override
        protected Builder self()
        {
            return this;
        }
    }
}
