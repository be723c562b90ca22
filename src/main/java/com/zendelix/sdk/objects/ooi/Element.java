/*
 * Marks one stretch of a tour with a way type and a title, with its bounds given as fractions of
 * the tour's length. It is built through a nested Builder that Jackson uses for deserialization.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.geojson.edit.WayType;

/**
 * One way-type stretch of a tour, as relative positions (0 to 1) along it.
 */
@JsonDeserialize(builder = Element.Builder.class)
public class Element {

    private final WayType mType;
    /**
     * Stored as given: nothing here clamps the value to 0..1 or checks that from is not above to.
     * For example, from 0.25 and to 0.5 describes the second quarter of the tour.
     */
    private final double mFrom;
    private final double mTo;
    private final String mTitle;

    public WayType getType() {
        return mType;
    }

    public double getFrom() {
        return mFrom;
    }

    public double getTo() {
        return mTo;
    }

    public String getTitle() {
        return mTitle;
    }

    private Element(Builder builder) {
        mType = builder.mType;
        mFrom = builder.mFrom;
        mTo = builder.mTo;
        mTitle = builder.mTitle;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private WayType mType;
        /**
         * Primitive, so a bound missing from the JSON becomes 0.0, the start of the tour.
         */
        private double mFrom;
        private double mTo;
        private String mTitle;

        public Builder() {
        }

        /**
         * Copies all four values; the WayType reference is shared with the source element.
         */
        public Builder(Element value) {
            mType = value.mType;
            mFrom = value.mFrom;
            mTo = value.mTo;
            mTitle = value.mTitle;
        }

        @JsonProperty("type")
        public Builder type(WayType value) {
            mType = value;
            return this;
        }

        @JsonProperty("from")
        public Builder from(double value) {
            mFrom = value;
            return this;
        }

        @JsonProperty("to")
        public Builder to(double value) {
            mTo = value;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        public Element build() {
            return new Element(this);
        }
    }
}
