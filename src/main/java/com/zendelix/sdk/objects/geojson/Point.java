/*
 * Models a GeoJSON Point, a single position that may be null. It is read with PositionDeserializer
 * and written with PositionSerializer. joinedCoordinates gives a list of zero or one positions.
 * GeoJsonUtils.join collects these apart from lines and uses them only when the parts contain no
 * line.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.zendelix.sdk.objects.ApiLocation;

import java.util.Collections;
import java.util.List;

/**
 * A GeoJSON point.
 */
@JsonDeserialize(builder = Point.Builder.class)
public class Point extends GeoJson {

    private final ApiLocation mCoordinates;

    private Point(Builder builder) {
        super(builder, Type.POINT);
        // The position is stored by reference; build() does not copy it.
        mCoordinates = builder.mCoordinates;
    }

    @JsonProperty("coordinates")
    @JsonSerialize(using = PositionSerializer.class)
    public ApiLocation getCoordinates() {
        return mCoordinates;
    }

    @Override
    public List<ApiLocation> joinedCoordinates() {
        // A point at A gives [A], and a point without a position gives [], never a list that
        // contains null.
        return mCoordinates != null ? Collections.singletonList(mCoordinates) : Collections.emptyList();
    }

    @Override
    public boolean isValid() {
        // A point without a position is invalid even when the base checks pass.
        return super.isValid() && mCoordinates != null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends BaseBuilder<Builder, Point> {

        private ApiLocation mCoordinates;

        public Builder() {
        }

        public Builder(Point value) {
            super(value);
            mCoordinates = value.mCoordinates;
        }

        @JsonProperty("coordinates")
        @JsonDeserialize(using = PositionDeserializer.class)
        public Builder coordinates(ApiLocation value) {
            mCoordinates = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public Point build() {
            return new Point(this);
        }
    }
}
