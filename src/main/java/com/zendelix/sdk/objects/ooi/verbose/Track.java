/*
 * Holds the detailed data of a track in final fields: the common detailed fields plus path,
 * bounding box, waypoints and tag properties. The path uses the same TourPath type as a tour, but
 * without the tour-only data. The nested Builder collects values from setter calls or from
 * Jackson, which maps the JSON keys named on its setters. build() passes the builder to the
 * private constructor, where TrackSnippet takes the shared part. newBuilder() seeds a builder from
 * an existing track for editing, and asSnippet() converts back to the snippet form.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Verbose model object for tracks: a recorded or imported path.
 */
@JsonDeserialize(builder = Track.Builder.class)
public class Track extends TrackSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final boolean mIsWinter;
    /**
     * Stored as given from the builder; no geometry is computed here.
     */
    private final TourPath mPath;
    /**
     * Set independently of the path and never derived from it.
     */
    private final BoundingBox mBbox;
    private final List<Waypoint> mWaypoints;
    private final List<Tag> mProperties;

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
     * Names the JSON key "isWinter" rather than the "winter" Jackson would derive, matching the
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

    public List<Tag> getProperties() {
        return mProperties;
    }

    /**
     * Passes itself with the static type Track, so overload resolution in the action picks the
     * handler by that type.
     */
    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    /**
     * Builds a separate object through TrackSnippet.Builder rather than returning this.
     */
    @Override
    public TrackSnippet asSnippet() {
        return new TrackSnippet.Builder(this).build();
    }

    /**
     * Only build() calls this. Images, coordinates, waypoints and properties pass through
     * CollectionUtils.safeCopy, while Texts, TourPath and BoundingBox are assigned directly and
     * stay shared with the builder.
     */
    private Track(Builder builder) {
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mIsWinter = builder.mIsWinter;
        mPath = builder.mPath;
        mBbox = builder.mBbox;
        mWaypoints = CollectionUtils.safeCopy(builder.mWaypoints);
        mProperties = CollectionUtils.safeCopy(builder.mProperties);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends TrackBaseBuilder<Builder, Track> implements OoiDetailedBuilder<Builder, Track> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private boolean mIsWinter;
        private TourPath mPath;
        private BoundingBox mBbox;
        private List<Waypoint> mWaypoints;
        private List<Tag> mProperties;

        /**
         * Sets the type to TRACK and creates only the image list so image edits work at once.
         * Path, bbox, waypoints and properties stay null until set.
         */
        public Builder() {
            type(OoiType.TRACK);
            mImages = new ArrayList<>();
        }

        /**
         * The type arrives through super(other). Path and bbox are shared by reference with the
         * source track.
         */
        public Builder(Track other) {
            super(other);
            mImages = CollectionUtils.safeCopy(other.mImages);
            mTexts = other.mTexts;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
            mIsWinter = other.mIsWinter;
            mPath = other.mPath;
            mBbox = other.mBbox;
            mWaypoints = CollectionUtils.safeCopy(other.mWaypoints);
            mProperties = CollectionUtils.safeCopy(other.mProperties);
        }

        /**
         * Returns this concrete Builder so setters from the generic base builder keep chaining.
         */
        @Override
        protected Builder self() {
            return this;
        }

        /**
         * Replaces the list outright; later addImage and removeImage calls act on the list given
         * here.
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

        @JsonProperty("path")
        public Builder path(TourPath value) {
            mPath = value;
            return this;
        }

        /**
         * Stored as given; nothing checks that it encloses the path.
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

        @JsonProperty("properties")
        public Builder properties(List<Tag> value) {
            mProperties = value;
            return this;
        }

        /**
         * Delegates with replace set to true; what happens to a matching image is decided in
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

        /**
         * Each call creates a new Track from the builder's current values, so the builder can be
         * reused.
         */
        @Override
        public Track build() {
            return new Track(this);
        }
    }
}
