/*
 * Facility is the detailed, immutable form of a facility point of interest. It adds images,
 * documents, texts, coordinates, activity categories and signpost info to the fields it inherits
 * from FacilitySnippet. Jackson deserializes it through the nested Builder, calling each
 * @JsonProperty setter and then build(), which hands the builder to the private constructor. A
 * built object can be reopened with newBuilder() for edits or reduced with asSnippet(). Winter
 * status is not supported: the getter answers false and the builder setter discards its argument.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.SignpostInfo;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic ooi model for facilities.
 * 
 * @see OoiType
 */
@JsonDeserialize(builder = Facility.Builder.class)
public class Facility
    extends FacilitySnippet
    implements OoiDetailed
{

    private final List<Image> mImages;

    private final List<Document> mDocuments;

    private final Texts mTexts;

    private final List<CoordinatesItem> mCoordinates;

    private final List<Category> mActivities;

    private final SignpostInfo mSignpostInfo;

    @Override
    public List<Image> getImages()
    {
        return mImages;
    }

    public List<Document> getDocuments()
    {
        return mDocuments;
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

    public List<Category> getActivities()
    {
        return mActivities;
    }

    /**
     * @return The {@link SignpostInfo} object
     */
    public SignpostInfo getSignpostInfo()
    {
        return mSignpostInfo;
    }

    @Override
    public void apply(OoiDetailedAction action)
    {
        // This is double dispatch: here `this` has the static type Facility, so the compiler picks
        // the Facility overload of handle and the action receives the verbose type.
        action.handle(this);
    }

    /**
     * Return a FacilitySnippet representation of this object with the same values.
     *
     * @return the snippet representation
     */
    @Override
    public FacilitySnippet asSnippet()
    {
        // Seeds FacilitySnippet.Builder with this object and builds from it, so code that accepts
        // only snippets can be given a verbose facility.
        return new FacilitySnippet.Builder(this).build();
    }

    /**
     * This stays false whatever JSON was read, because Builder.isWinter ignores its argument.
     */
    @Override
    public boolean isWinter()
    {
        // Facility doesn't support isWinter.
        return false;
    }

    private Facility(Builder builder)
    {
        // The inherited snippet fields are set from the builder first, and the verbose fields
        // follow.
        super(builder);

        // The list fields pass through CollectionUtils.safeCopy. The texts and the signpost info
        // are stored as the same references the builder holds.
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mDocuments = CollectionUtils.safeCopy(builder.mDocuments);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mActivities = CollectionUtils.safeCopy(builder.mActivities);
        mSignpostInfo = builder.mSignpostInfo;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @Override
    public Builder newBuilder()
    {
        // The returned builder starts with every field of this object, so a changed Facility can
        // be built from it.
        return new Builder(this);
    }

    /**
     * Builder for {@link Facility}.
     */
    public static final class Builder
        extends FacilityBaseBuilder<Builder, Facility>
        implements OoiDetailedBuilder<Builder, Facility>
    {

        private List<Image> mImages;

        private List<Document> mDocuments;

        private Texts mTexts;

        private List<CoordinatesItem> mCoordinates;

        private List<Category> mActivities;

        private SignpostInfo mSignpostInfo;

        public Builder()
        {
            // Fixes the type for the base builder and starts images and documents as empty lists,
            // so addImage and addDocument can append right away. Coordinates, activities, texts
            // and signpost info stay null until they are set.
            type(OoiType.FACILITY);

            mImages = new ArrayList<>();
            mDocuments = new ArrayList<>();
        }

        public Builder(Facility other)
        {
            // super(other) carries over the inherited snippet fields, and the verbose fields are
            // then read from other in the same way the Facility constructor reads them.
            super(other);

            mImages = CollectionUtils.safeCopy(other.mImages);
            mDocuments = CollectionUtils.safeCopy(other.mDocuments);
            mTexts = other.mTexts;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
            mActivities = CollectionUtils.safeCopy(other.mActivities);
            mSignpostInfo = other.mSignpostInfo;
        }

        @Override
        protected Builder self()
        {
            // Lets the generic FacilityBaseBuilder return this concrete Builder from its chained
            // setters.
            return this;
        }

        @JsonProperty("documents")
        public Builder documents(List<Document> documents)
        {
            // Stores the caller's list itself, so later addDocument and removeDocument calls
            // change that same list. Passing null makes both of those calls do nothing.
            mDocuments = documents;
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images)
        {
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

        @JsonProperty("activities")
        public Builder activities(List<Category> activities)
        {
            mActivities = activities;
            return this;
        }

        /**
         * @param signpostInfo The {@link SignpostInfo} object
         * @return This builder
         */
        @JsonProperty("signpostInfo")
        public Builder signpostInfo(SignpostInfo signpostInfo)
        {
            mSignpostInfo = signpostInfo;
            return this;
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter)
        {
            // Accepts the property so JSON that carries isWinter still deserializes. The value is
            // dropped, and a warning goes to standard error on each call.
            System.err.println("This type does not support the isWinter property");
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

        public Builder addDocument(Document document)
        {
            // By default an equal document that is already present gets replaced.
            return addDocument(document, true);
        }

        /**
         * Adds or updates the document. If <code>document</code> does not exist, it gets
         * added. If it already exists and <code>replace</code> is true, it's replaced
         * with the new version. In case, if <code>replace</code> is false, nothing will be
         * updated.
         *
         * @param document the new document
         * @param replace  <code>true</code> to replace an existing similar document
         *
         * @return the builder
         */
        public Builder addDocument(Document document, boolean replace)
        {
            // When the list is null, for example after documents(null), the call does nothing and
            // no list is created.
            if (mDocuments == null) {
                return this;
            }

            // indexOf matches by Document.equals, so only the first equal entry counts, and -1
            // means there is no match.
            int documentIndex = mDocuments.indexOf(document);

            if (documentIndex != -1) {
                if (replace) {
                    // Removing and then inserting at the same index keeps the order. With [A, B,
                    // C] and a new B2 equal to B, the list becomes [A, B2, C]. With replace false,
                    // it stays [A, B, C].
                    mDocuments.remove(documentIndex);
                    mDocuments.add(documentIndex, document);
                }
            }
            else {
                // A document with no equal entry is appended at the end.
                mDocuments.add(document);
            }

            return this;
        }

        /**
         * Removes a document.
         *
         * @param document the document to remove
         *
         * @return the builder
         */
        public Builder removeDocument(Document document)
        {
            if (mDocuments != null) {
                // Removes only the first entry equal to document. A document that is not in the
                // list leaves it unchanged.
                mDocuments.remove(document);
            }

            return this;
        }

        @Override
        public Facility build()
        {
            // Each call creates a new Facility from the builder's current state, so one builder
            // can produce several objects.
            return new Facility(this);
        }
    }
}
