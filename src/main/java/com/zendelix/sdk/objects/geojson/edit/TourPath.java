package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.GeoJsonFeature;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The editable path of a tour or track: its segments in order, from the start point to the last
 * waypoint, and the path's meta with the statistics ({@link TourPathSummary}) computed from the
 * segments each time a path is built.
 */
@JsonDeserialize(builder = TourPath.Builder.class)
public class TourPath {

    private final List<Segment> mSegments;
    private final Meta mMeta;
    private final OriginalPath mOriginal;
    private final boolean mModified;

    private TourPath(Builder builder) {
        mSegments = builder.mSegments != null ? Collections.unmodifiableList(new ArrayList<>(builder.mSegments)) : Collections.emptyList();
        mOriginal = builder.mOriginal;
        mModified = builder.mModified;
        Meta meta = builder.mMeta != null ? builder.mMeta : Meta.builder().build();
        // mSegments is set, so the summary can be computed from this path.
        mMeta = meta.newBuilder().summary(TourPathSummary.from(this, meta.getSummary())).build();
    }

    /**
     * The segments; never null.
     */
    @JsonProperty("segments")
    public List<Segment> getSegments() {
        return mSegments;
    }

    /**
     * The meta, never null; its summary always describes the segments.
     */
    @JsonProperty("meta")
    public Meta getMeta() {
        return mMeta;
    }

    /**
     * The path as it was before the user cropped it, if it was.
     */
    @JsonProperty("original")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public OriginalPath getOriginal() {
        return mOriginal;
    }

    /**
     * True when the path was changed on the device and has to be uploaded.
     */
    @JsonProperty("isModified")
    public boolean isModified() {
        return mModified;
    }

    /**
     * The start point: the point of the first segment.
     */
    @JsonIgnore
    public ApiLocation getPoint() {
        return mSegments.isEmpty() ? null : mSegments.get(0).getPoint();
    }

    /**
     * The box around the whole path, or null for an empty path.
     */
    @JsonIgnore
    public BoundingBox getBbox() {
        return asGeoJson().getBbox();
    }

    /**
     * True when the path has no positions.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return asGeoJson().isEmpty();
    }

    /**
     * The index of the first segment with the given id, or -1.
     */
    public int getFirstSegmentIndexWithId(String id) {
        for (int i = 0; i < mSegments.size(); i++) {
            if (mSegments.get(i).getId() != null && mSegments.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same as {@link #getFirstSegmentIndexWithId(String)}.
     */
    public int indexOfSegment(String id) {
        return getFirstSegmentIndexWithId(id);
    }

    /**
     * All segments' features in one collection.
     */
    public GeoJsonFeatureCollection asGeoJson() {
        List<GeoJsonFeature> features = new ArrayList<>();
        for (Segment segment : mSegments) {
            features.addAll(segment.getMain().getFeatures());
        }
        return GeoJsonFeatureCollection.builder().features(features).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private List<Segment> mSegments = new ArrayList<>();
        private Meta mMeta;
        private OriginalPath mOriginal;
        private boolean mModified;

        public Builder() {
        }

        public Builder(TourPath value) {
            mSegments = new ArrayList<>(value.mSegments);
            mMeta = value.mMeta;
            mOriginal = value.mOriginal;
            // a path built from another one is changed on the device (cropped, restored, planned): it is to be uploaded
            mModified = true;
        }

        @JsonProperty("segments")
        public Builder segments(List<Segment> value) {
            mSegments = value != null ? new ArrayList<>(value) : new ArrayList<>();
            return this;
        }

        public Builder add(Segment segment) {
            mSegments.add(segment);
            return this;
        }

        public Builder add(int index, Segment segment) {
            mSegments.add(index, segment);
            return this;
        }

        public Builder replace(int index, Segment segment) {
            mSegments.set(index, segment);
            return this;
        }

        public Builder remove(Segment segment) {
            mSegments.remove(segment);
            return this;
        }

        public Builder remove(int index) {
            mSegments.remove(index);
            return this;
        }

        @JsonProperty("meta")
        public Builder meta(Meta value) {
            mMeta = value;
            return this;
        }

        @JsonProperty("original")
        public Builder original(OriginalPath value) {
            mOriginal = value;
            return this;
        }

        @JsonProperty("isModified")
        public Builder isModified(boolean value) {
            mModified = value;
            return this;
        }

        public TourPath build() {
            return new TourPath(this);
        }
    }

    /**
     * How the path was made, the tour it was copied from, and its statistics.
     */
    @JsonDeserialize(builder = Meta.Builder.class)
    public static class Meta {

        private final TourPathSummary mSummary;
        private final InputType mInputType;
        private final Routing mRouting;
        private final String mOriginalTourId;

        private Meta(Builder builder) {
            mSummary = builder.mSummary;
            mInputType = builder.mInputType;
            mRouting = builder.mRouting;
            mOriginalTourId = builder.mOriginalTourId;
        }

        @JsonProperty("summary")
        public TourPathSummary getSummary() {
            return mSummary;
        }

        @JsonProperty("inputType")
        public InputType getInputType() {
            return mInputType;
        }

        @JsonProperty("routing")
        public Routing getRouting() {
            return mRouting;
        }

        /**
         * The id of the tour or track the path was copied from.
         */
        @JsonProperty("originalTourId")
        public String getOriginalTourId() {
            return mOriginalTourId;
        }

        public static Builder builder() {
            return new Builder();
        }

        public Builder newBuilder() {
            return new Builder(this);
        }

        public static final class Builder {

            private TourPathSummary mSummary;
            private InputType mInputType;
            private Routing mRouting;
            private String mOriginalTourId;

            public Builder() {
            }

            public Builder(Meta value) {
                mSummary = value.mSummary;
                mInputType = value.mInputType;
                mRouting = value.mRouting;
                mOriginalTourId = value.mOriginalTourId;
            }

            @JsonProperty("summary")
            public Builder summary(TourPathSummary value) {
                mSummary = value;
                return this;
            }

            @JsonProperty("inputType")
            public Builder inputType(InputType value) {
                mInputType = value;
                return this;
            }

            @JsonProperty("routing")
            public Builder routing(Routing value) {
                mRouting = value;
                return this;
            }

            @JsonProperty("originalTourId")
            public Builder originalTourId(String value) {
                mOriginalTourId = value;
                return this;
            }

            public Meta build() {
                return new Meta(this);
            }
        }
    }
}
