/*
 * Describes one legend row of a tour: a way type, its title, a color and the length it covers. It
 * is built through a nested Builder that Jackson uses for deserialization.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.geojson.edit.WayType;

/**
 * One way type in the legend of a tour, with its summed length in meters.
 */
@JsonDeserialize(builder = LegendEntry.Builder.class)
public class LegendEntry {

    private final WayType mType;
    private final String mTitle;
    /**
     * A primitive int, so a missing color becomes 0.
     */
    private final int mColor;
    /**
     * Also a primitive double, so an absent length reads as 0.0.
     */
    private final double mLength;

    public WayType getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getColor() {
        return mColor;
    }

    public double getLength() {
        return mLength;
    }

    private LegendEntry(Builder builder) {
        mType = builder.mType;
        mTitle = builder.mTitle;
        mColor = builder.mColor;
        mLength = builder.mLength;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private WayType mType;
        private String mTitle;
        private int mColor;
        private double mLength;

        public Builder() {
        }

        /**
         * Copies all four values. The type and title are shared references, while color and length
         * are copied by value.
         */
        public Builder(LegendEntry value) {
            mType = value.mType;
            mTitle = value.mTitle;
            mColor = value.mColor;
            mLength = value.mLength;
        }

        @JsonProperty("type")
        public Builder type(WayType value) {
            mType = value;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("color")
        public Builder color(int value) {
            mColor = value;
            return this;
        }

        @JsonProperty("length")
        public Builder length(double value) {
            mLength = value;
            return this;
        }

        /**
         * Creates a new instance on each call, so one builder can yield several entries.
         */
        public LegendEntry build() {
            return new LegendEntry(this);
        }
    }
}
