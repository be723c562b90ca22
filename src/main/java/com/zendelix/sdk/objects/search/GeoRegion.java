/*
 * Describes a region found in a map area, holding a title, a kind, a point and a bounding box on
 * top of the id kept by IdObject. Jackson builds it through the nested Builder, whose base builder
 * handles the id. The object is immutable, so changes go through newBuilder and build.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;

/**
 * A region found in a map area.
 */
@JsonDeserialize(builder = GeoRegion.Builder.class)
public class GeoRegion extends IdObject {

    private final String mTitle;
    private final String mType;
    private final ApiLocation mPoint;
    private final BoundingBox mBbox;

    private GeoRegion(Builder builder) {
        // Lets IdObject take the id from the builder before the region fields are set.
        super(builder);
        mTitle = builder.mTitle;
        mType = builder.mType;
        mPoint = builder.mPoint;
        mBbox = builder.mBbox;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    /**
     * The kind of region, e.g. "tourismRegion".
     */
    @JsonProperty("type")
    public String getType() {
        return mType;
    }

    @JsonProperty("point")
    public ApiLocation getPoint() {
        return mPoint;
    }

    @JsonProperty("bbox")
    public BoundingBox getBbox() {
        return mBbox;
    }

    @Override
    @JsonIgnore
    public boolean isValid() {
        // A region needs both an id and a title; type, point and bbox are optional, so consumers
        // must handle them being null.
        return hasId() && mTitle != null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, GeoRegion> {

        private String mTitle;
        private String mType;
        private ApiLocation mPoint;
        private BoundingBox mBbox;

        public Builder() {
        }

        public Builder(GeoRegion value) {
            // The base copy carries the id over and the region fields follow, so a rebuilt region
            // keeps its identity.
            super(value);
            mTitle = value.mTitle;
            mType = value.mType;
            mPoint = value.mPoint;
            mBbox = value.mBbox;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        /**
         * Takes a free-form string, not an enum, so any kind the server sends is kept as is.
         */
        @JsonProperty("type")
        public Builder type(String value) {
            mType = value;
            return this;
        }

        @JsonProperty("point")
        public Builder point(ApiLocation value) {
            mPoint = value;
            return this;
        }

        @JsonProperty("bbox")
        public Builder bbox(BoundingBox value) {
            mBbox = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public GeoRegion build() {
            return new GeoRegion(this);
        }
    }
}
