/*
 * Stores the full path of a track, its meta and its segments, so that cropping can be undone. It
 * is built through a plain builder without a base class. build() copies the segments into an
 * unmodifiable list and turns null into empty, while the meta may stay null.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The full path of a track kept beside its cropped path, so that cropping can be undone.
 */
@JsonDeserialize(builder = OriginalPath.Builder.class)
public class OriginalPath {

    private final TourPath.Meta mMeta;
    private final List<Segment> mSegments;

    private OriginalPath(Builder builder) {
        mMeta = builder.mMeta;
        // Null segments become an empty list, so getSegments() never returns null.
        mSegments = builder.mSegments != null ? Collections.unmodifiableList(new ArrayList<>(builder.mSegments)) : Collections.emptyList();
    }

    @JsonProperty("meta")
    public TourPath.Meta getMeta() {
        return mMeta;
    }

    @JsonProperty("segments")
    public List<Segment> getSegments() {
        return mSegments;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private TourPath.Meta mMeta;
        private List<Segment> mSegments;

        public Builder() {
        }

        public Builder(OriginalPath value) {
            mMeta = value.mMeta;
            // Shares the already unmodifiable list; build() copies it again.
            mSegments = value.mSegments;
        }

        @JsonProperty("meta")
        public Builder meta(TourPath.Meta value) {
            mMeta = value;
            return this;
        }

        @JsonProperty("segments")
        public Builder segments(List<Segment> value) {
            // The caller's list is kept until build(), so changes to it before that call still
            // show.
            mSegments = value;
            return this;
        }

        public OriginalPath build() {
            return new OriginalPath(this);
        }
    }
}
