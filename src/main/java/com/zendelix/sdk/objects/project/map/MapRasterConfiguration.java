/*
 * Holds one raster tile source: a URL template, the tile size and the zoom range it covers, built
 * by Jackson through the nested Builder. Validity depends only on the path. The numeric fields are
 * primitives that read 0 when absent and are not checked against each other.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * One raster tile source of a map style or overlay.
 */
@JsonDeserialize(builder = MapRasterConfiguration.Builder.class)
public class MapRasterConfiguration implements Validatable {

    private final String mPath;
    private final int mTileSize;
    private final int mMinZoom;
    /**
     * With both zoom fields absent, the range is 0 to 0.
     */
    private final int mMaxZoom;

    private MapRasterConfiguration(Builder builder) {
        mPath = builder.mPath;
        mTileSize = builder.mTileSize;
        mMinZoom = builder.mMinZoom;
        mMaxZoom = builder.mMaxZoom;
    }

    /**
     * Tile URL template with {z}, {x} and {y}.
     */
    @JsonProperty("path")
    public String getPath() {
        return mPath;
    }

    @JsonProperty("tileSize")
    public int getTileSize() {
        return mTileSize;
    }

    @JsonProperty("minZoom")
    public int getMinZoom() {
        return mMinZoom;
    }

    @JsonProperty("maxZoom")
    public int getMaxZoom() {
        return mMaxZoom;
    }

    @Override
    @JsonIgnore
    public boolean isValid() {
        // Both null and empty paths fail, so a path of "" makes the source invalid even when a
        // tile size and zoom range are set.
        return mPath != null && !mPath.isEmpty();
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mPath;
        private int mTileSize;
        private int mMinZoom;
        private int mMaxZoom;

        public Builder() {
        }

        /**
         * Copies all four fields, so one value such as maxZoom can be changed and a new source
         * built.
         */
        public Builder(MapRasterConfiguration value) {
            mPath = value.mPath;
            mTileSize = value.mTileSize;
            mMinZoom = value.mMinZoom;
            mMaxZoom = value.mMaxZoom;
        }

        @JsonProperty("path")
        public Builder path(String value) {
            mPath = value;
            return this;
        }

        @JsonProperty("tileSize")
        public Builder tileSize(int value) {
            mTileSize = value;
            return this;
        }

        @JsonProperty("minZoom")
        public Builder minZoom(int value) {
            mMinZoom = value;
            return this;
        }

        @JsonProperty("maxZoom")
        public Builder maxZoom(int value) {
            mMaxZoom = value;
            return this;
        }

        public MapRasterConfiguration build() {
            return new MapRasterConfiguration(this);
        }
    }
}
