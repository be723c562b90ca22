/*
 * Records how a segment was routed: the mode, the speed, the router's category name and the
 * engine. Every field may be null. It is immutable and is read by Jackson through Builder, whose
 * property names match the getters. Builder(Routing) copies all four fields, so
 * newBuilder().speed(x).build() changes only the speed. The enums are read and written by their
 * @JsonProperty names.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * How a segment was routed.
 */
@JsonDeserialize(builder = Routing.Builder.class)
public class Routing {

    private final RoutingMode mMode;
    /**
     * A boxed Double lets a missing speed stay null instead of reading as 0 km/h.
     */
    private final Double mSpeed;
    private final String mCategoryName;
    private final RoutingEngine mEngine;

    private Routing(Builder builder) {
        mMode = builder.mMode;
        mSpeed = builder.mSpeed;
        mCategoryName = builder.mCategoryName;
        mEngine = builder.mEngine;
    }

    @JsonProperty("mode")
    public RoutingMode getMode() {
        return mMode;
    }

    /**
     * The speed the segment was routed with, km/h.
     */
    @JsonProperty("speed")
    public Double getSpeed() {
        return mSpeed;
    }

    /**
     * The router's name of the category.
     */
    @JsonProperty("categoryName")
    public String getCategoryName() {
        return mCategoryName;
    }

    @JsonProperty("engine")
    public RoutingEngine getEngine() {
        return mEngine;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private RoutingMode mMode;
        private Double mSpeed;
        private String mCategoryName;
        private RoutingEngine mEngine;

        public Builder() {
        }

        /**
         * Copies every field so that an edited copy keeps the values it does not set.
         */
        public Builder(Routing value) {
            mMode = value.mMode;
            mSpeed = value.mSpeed;
            mCategoryName = value.mCategoryName;
            mEngine = value.mEngine;
        }

        @JsonProperty("mode")
        public Builder mode(RoutingMode value) {
            mMode = value;
            return this;
        }

        @JsonProperty("speed")
        public Builder speed(Double value) {
            // Null clears the speed.
            mSpeed = value;
            return this;
        }

        @JsonProperty("categoryName")
        public Builder categoryName(String value) {
            mCategoryName = value;
            return this;
        }

        @JsonProperty("engine")
        public Builder engine(RoutingEngine value) {
            mEngine = value;
            return this;
        }

        /**
         * No field is checked, so a Routing with every field null can be built.
         */
        public Routing build() {
            return new Routing(this);
        }
    }
}
