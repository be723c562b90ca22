/*
 * Models a GeoJSON MultiPoint: positions kept in order that form no line. It reads and writes each
 * position with the Position serializers, and it is built only through its Builder. build() copies
 * the list into an unmodifiable one and turns null into empty. Because its type is not POINT,
 * GeoJsonUtils.join puts its positions together with lines, and GeoJsonUtils.reverse reverses them
 * just as it does a line.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.zendelix.sdk.objects.ApiLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A GeoJSON multi-point: positions that belong together but form no line.
 */
@JsonDeserialize(builder = MultiPoint.Builder.class)
public class MultiPoint extends GeoJson {

    private final List<ApiLocation> mCoordinates;

    private MultiPoint(Builder builder) {
        super(builder, Type.MULTI_POINT);
        // Copying here keeps the caller's later changes out of the built object.
        mCoordinates = builder.mCoordinates != null ? Collections.unmodifiableList(new ArrayList<>(builder.mCoordinates)) : Collections.emptyList();
    }

    @JsonProperty("coordinates")
    @JsonSerialize(contentUsing = PositionSerializer.class)
    public List<ApiLocation> getCoordinates() {
        return mCoordinates;
    }

    @Override
    public List<ApiLocation> joinedCoordinates() {
        // No joining is needed, so the stored list is the result.
        return mCoordinates;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends BaseBuilder<Builder, MultiPoint> {

        private List<ApiLocation> mCoordinates;

        public Builder() {
        }

        public Builder(MultiPoint value) {
            super(value);
            // Shares the unmodifiable list; build() copies it again.
            mCoordinates = value.mCoordinates;
        }

        @JsonProperty("coordinates")
        @JsonDeserialize(contentUsing = PositionDeserializer.class)
        public Builder coordinates(List<ApiLocation> value) {
            // Null is kept here and becomes an empty list at build().
            mCoordinates = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public MultiPoint build() {
            return new MultiPoint(this);
        }
    }
}
