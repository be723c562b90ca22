/*
 * Holds the detailed data of a tour in final fields. These cover the route path and bounding box,
 * waypoints, way types, season, tags, seals, difficulties, winter details, exposition and related
 * regions, on top of the common detailed fields. The nested Builder gathers these from setter
 * calls or from Jackson, which maps each JSON key named on a setter. build() then hands the
 * builder to the private constructor, where TourSnippet takes the shared part. newBuilder()
 * reverses this so an existing tour can be edited and rebuilt, and asSnippet() reduces it to the
 * snippet form. Path, bounding box and waypoints are stored independently; nothing here keeps them
 * consistent with one another.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Difficulty;
import com.zendelix.sdk.objects.ooi.Exposition;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Season;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.TourClientEdit;
import com.zendelix.sdk.objects.ooi.WayTypeInfo;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.WinterInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Verbose model object for tours: the planned route (path), its waypoints and all tour data.
 */
@JsonDeserialize(builder = Tour.Builder.class)
public class Tour extends TourSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final boolean mIsWinter;
    /**
     * Stored as given from the builder; no geometry is computed or checked here.
     */
    private final TourPath mPath;
    /**
     * Taken from the builder as is, not derived from the path, so it matches the path only if the
     * caller set it that way.
     */
    private final BoundingBox mBbox;
    /**
     * A separate list from the path; nothing here ties waypoint positions to the route.
     */
    private final List<Waypoint> mWaypoints;
    private final WayTypeInfo mWayTypeInfo;
    private final TourClientEdit mClientEdit;
    private final Season mSeason;
    private final List<Tag> mProperties;
    private final List<Tag> mSeals;
    private final List<Difficulty> mDifficulties;
    private final WinterInfo mWinterInfo;
    /**
     * A Set, so a given exposition appears at most once by its equality, unlike the tag and
     * difficulty lists.
     */
    private final Set<Exposition> mExposition;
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

    /**
     * Keeps the JSON key as "isWinter" instead of Jackson's is-stripped "winter", matching the
     * builder setter.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return mIsWinter;
    }

    public TourPath getPath() {
        return mPath;
    }

    public BoundingBox getBbox() {
        return mBbox;
    }

    public List<Waypoint> getWaypoints() {
        return mWaypoints;
    }

    public WayTypeInfo getWayTypeInfo() {
        return mWayTypeInfo;
    }

    public TourClientEdit getClientEdit() {
        return mClientEdit;
    }

    public Season getSeason() {
        return mSeason;
    }

    public List<Tag> getProperties() {
        return mProperties;
    }

    public List<Tag> getSeals() {
        return mSeals;
    }

    public List<Difficulty> getDifficulties() {
        return mDifficulties;
    }

    public WinterInfo getWinterInfo() {
        return mWinterInfo;
    }

    public Set<Exposition> getExposition() {
        return mExposition;
    }

    public List<RelatedRegion> getRegions() {
        return mRegions;
    }

    /**
     * Passes itself with the static type Tour, so overload resolution in the action selects the
     * handler by that type.
     */
    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    /**
     * Builds a new object through TourSnippet.Builder; the result is not this Tour.
     */
    @Override
    public TourSnippet asSnippet() {
        return new TourSnippet.Builder(this).build();
    }

    /**
     * Only build() reaches this. Every list and the exposition set pass through
     * CollectionUtils.safeCopy. TourPath, BoundingBox, WayTypeInfo, TourClientEdit, Season,
     * WinterInfo and Texts are assigned directly, so they stay shared with the builder and with
     * any builder made later by newBuilder().
     */
    private Tour(Builder builder) {
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mIsWinter = builder.mIsWinter;
        mPath = builder.mPath;
        mBbox = builder.mBbox;
        mWaypoints = CollectionUtils.safeCopy(builder.mWaypoints);
        mWayTypeInfo = builder.mWayTypeInfo;
        mClientEdit = builder.mClientEdit;
        mSeason = builder.mSeason;
        mProperties = CollectionUtils.safeCopy(builder.mProperties);
        mSeals = CollectionUtils.safeCopy(builder.mSeals);
        mDifficulties = CollectionUtils.safeCopy(builder.mDifficulties);
        mWinterInfo = builder.mWinterInfo;
        mExposition = CollectionUtils.safeCopy(builder.mExposition);
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends TourBaseBuilder<Builder, Tour> implements OoiDetailedBuilder<Builder, Tour> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private boolean mIsWinter;
        private TourPath mPath;
        private BoundingBox mBbox;
        private List<Waypoint> mWaypoints;
        private WayTypeInfo mWayTypeInfo;
        private TourClientEdit mClientEdit;
        private Season mSeason;
        private List<Tag> mProperties;
        private List<Tag> mSeals;
        private List<Difficulty> mDifficulties;
        private WinterInfo mWinterInfo;
        private Set<Exposition> mExposition;
        private List<RelatedRegion> mRegions;

        /**
         * Sets the type to TOUR and creates only the image list, so addImage and removeImage work
         * on a fresh builder. Path, bbox, waypoints and every other list stay null, and isWinter
         * false, until set.
         */
        public Builder() {
            type(OoiType.TOUR);
            mImages = new ArrayList<>();
        }

        /**
         * The type arrives through super(other) rather than a type() call. Collections go through
         * safeCopy; the other nested objects are shared by reference with the source tour.
         */
        public Builder(Tour other) {
            super(other);
            mImages = CollectionUtils.safeCopy(other.mImages);
            mTexts = other.mTexts;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
            mIsWinter = other.mIsWinter;
            mPath = other.mPath;
            mBbox = other.mBbox;
            mWaypoints = CollectionUtils.safeCopy(other.mWaypoints);
            mWayTypeInfo = other.mWayTypeInfo;
            mClientEdit = other.mClientEdit;
            mSeason = other.mSeason;
            mProperties = CollectionUtils.safeCopy(other.mProperties);
            mSeals = CollectionUtils.safeCopy(other.mSeals);
            mDifficulties = CollectionUtils.safeCopy(other.mDifficulties);
            mWinterInfo = other.mWinterInfo;
            mExposition = CollectionUtils.safeCopy(other.mExposition);
            mRegions = CollectionUtils.safeCopy(other.mRegions);
        }

        /**
         * Returns this concrete Builder so setters inherited from the generic base builder chain.
         */
        @Override
        protected Builder self() {
            return this;
        }

        /**
         * Replaces the list outright; later image edits act on the list passed here, including a
         * null one.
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

        /**
         * Sets only the path; bbox and waypoints are left as they were and must be updated
         * separately if the route changes.
         */
        @JsonProperty("path")
        public Builder path(TourPath value) {
            mPath = value;
            return this;
        }

        /**
         * Stored as given, with no check against the path.
         */
        @JsonProperty("bbox")
        public Builder bbox(BoundingBox value) {
            mBbox = value;
            return this;
        }

        @JsonProperty("waypoints")
        public Builder waypoints(List<Waypoint> value) {
            mWaypoints = value;
            return this;
        }

        @JsonProperty("wayTypeInfo")
        public Builder wayTypeInfo(WayTypeInfo value) {
            mWayTypeInfo = value;
            return this;
        }

        @JsonProperty("clientEdit")
        public Builder clientEdit(TourClientEdit value) {
            mClientEdit = value;
            return this;
        }

        @JsonProperty("season")
        public Builder season(Season value) {
            mSeason = value;
            return this;
        }

        @JsonProperty("properties")
        public Builder properties(List<Tag> value) {
            mProperties = value;
            return this;
        }

        @JsonProperty("seals")
        public Builder seals(List<Tag> value) {
            mSeals = value;
            return this;
        }

        @JsonProperty("difficulties")
        public Builder difficulties(List<Difficulty> value) {
            mDifficulties = value;
            return this;
        }

        @JsonProperty("winterInfo")
        public Builder winterInfo(WinterInfo value) {
            mWinterInfo = value;
            return this;
        }

        /**
         * Kept as the caller's set until the constructor passes it through safeCopy.
         */
        @JsonProperty("exposition")
        public Builder exposition(Set<Exposition> value) {
            mExposition = value;
            return this;
        }

        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> value) {
            mRegions = value;
            return this;
        }

        /**
         * Delegates with replace set to true; OoiUtils.addImage decides how a matching image is
         * handled.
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

        /**
         * Every call creates a new Tour from the current builder values, so one builder can
         * produce several tours.
         */
        @Override
        public Tour build() {
            return new Tour(this);
        }
    }
}
