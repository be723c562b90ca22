/*
 * Holds the point and zoom level a map opens at. It is built by Jackson through the nested
 * Builder, or in code through builder() and newBuilder(), and it has no validity check of its own.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;

/**
 * Where the map opens: a point and a zoom level.
 */
@JsonDeserialize(builder = MapCenter.Builder.class)
public class MapCenter {

    private final ApiLocation mPoint;
    /**
     * A primitive int, so a JSON object without zoom gives 0.
     */
    private final int mZoom;

    private MapCenter(Builder builder) {
        mPoint = builder.mPoint;
        mZoom = builder.mZoom;
    }

    @JsonProperty("point")
    public ApiLocation getPoint() {
        return mPoint;
    }

    @JsonProperty("zoom")
    public int getZoom() {
        return mZoom;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private ApiLocation mPoint;
        private int mZoom;

        public Builder() {
        }

        /**
         * Copies both fields, so a center can be adjusted, for example to another zoom, and
         * rebuilt without changing this one.
         */
        public Builder(MapCenter value) {
            mPoint = value.mPoint;
            mZoom = value.mZoom;
        }

        @JsonProperty("point")
        public Builder point(ApiLocation value) {
            mPoint = value;
            return this;
        }

        @JsonProperty("zoom")
        public Builder zoom(int value) {
            mZoom = value;
            return this;
        }

        public MapCenter build() {
            return new MapCenter(this);
        }
    }
}
