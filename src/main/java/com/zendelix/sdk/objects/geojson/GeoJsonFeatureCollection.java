/*
 * Models a GeoJSON feature collection, an ordered list of features built through its Builder or by
 * Jackson. The constructor copies the builder's list into an unmodifiable one, so the list is
 * never null and later changes to the caller's list do not show through. The joined coordinates of
 * all features come from GeoJsonUtils.join.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A GeoJSON feature collection, e.g. a route or the path of a tour segment.
 */
@JsonDeserialize(builder = GeoJsonFeatureCollection.Builder.class)
public class GeoJsonFeatureCollection extends GeoJson {

    private final List<GeoJsonFeature> mFeatures;

    private GeoJsonFeatureCollection(Builder builder) {
        super(builder, Type.FEATURE_COLLECTION);
        // A null list becomes an empty one, so getFeatures() never returns null.
        mFeatures = builder.mFeatures != null ? Collections.unmodifiableList(new ArrayList<>(builder.mFeatures)) : Collections.emptyList();
    }

    /**
     * The features; never null.
     */
    @JsonProperty("features")
    public List<GeoJsonFeature> getFeatures() {
        return mFeatures;
    }

    @Override
    public List<ApiLocation> joinedCoordinates() {
        // Lines are joined with the shared position between parts kept only once, so lines [A,B]
        // and [B,C] give [A,B,C]. Points are returned only when there is no line at all.
        return GeoJsonUtils.join(mFeatures);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends BaseBuilder<Builder, GeoJsonFeatureCollection> {

        private List<GeoJsonFeature> mFeatures;

        public Builder() {
        }

        public Builder(GeoJsonFeatureCollection value) {
            super(value);
            // Reuses the unmodifiable list; build() copies it again in any case.
            mFeatures = value.mFeatures;
        }

        @JsonProperty("features")
        public Builder features(List<GeoJsonFeature> value) {
            mFeatures = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public GeoJsonFeatureCollection build() {
            return new GeoJsonFeatureCollection(this);
        }
    }
}
