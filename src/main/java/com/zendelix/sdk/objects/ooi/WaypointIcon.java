/*
 * Immutable icon description for a waypoint: a Name constant and the icon font class string, with
 * the id handled by IdObject. Builder passes itself to super first, sets its own fields, and uses
 * self() to return the concrete type for chaining. Name maps JSON strings to constants in two
 * ways. Jackson uses each constant's @JsonProperty value, while from() matches the same strings
 * against mRawValue for callers that hold a raw string.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * An icon a waypoint can show: its name and the class of the icon font glyph that draws it.
 */
@JsonDeserialize(builder = WaypointIcon.Builder.class)
public class WaypointIcon extends IdObject {

    private final Name mName;
    private final String mIconClass;

    public Name getName() {
        return mName;
    }

    public String getIconClass() {
        return mIconClass;
    }

    private WaypointIcon(Builder builder) {
        super(builder);
        mName = builder.mName;
        mIconClass = builder.mIconClass;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, WaypointIcon> {

        private Name mName;
        private String mIconClass;

        public Builder() {
        }

        public Builder(WaypointIcon value) {
            super(value);
            mName = value.mName;
            mIconClass = value.mIconClass;
        }

        @JsonProperty("name")
        public Builder name(Name value) {
            mName = value;
            return this;
        }

        @JsonProperty("iconClass")
        public Builder iconClass(String value) {
            mIconClass = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public WaypointIcon build() {
            return new WaypointIcon(this);
        }
    }

    public enum Name {
        @JsonProperty("flag")
        FLAG("flag"),

        @JsonProperty("start")
        START("start"),

        @JsonProperty("finish")
        FINISH("finish"),

        @JsonProperty("info")
        INFO("info"),

        @JsonProperty("warning")
        WARNING("warning"),

        @JsonProperty("photo")
        PHOTO("photo"),

        @JsonProperty("viewpoint")
        VIEWPOINT("viewpoint"),

        @JsonProperty("summit")
        SUMMIT("summit"),

        @JsonProperty("hut")
        HUT("hut"),

        @JsonProperty("restaurant")
        RESTAURANT("restaurant"),

        @JsonProperty("parking")
        PARKING("parking"),

        @JsonProperty("busStop")
        BUS_STOP("busStop"),

        @JsonProperty("water")
        WATER("water"),

        @JsonProperty("camping")
        CAMPING("camping");

        public final String mRawValue;

        Name(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Returns the constant whose raw value equals the given one, or null.
         */
        public static Name from(String rawValue) {
            // Linear, case-sensitive scan over all constants. from("busStop") returns BUS_STOP,
            // while from("BusStop") or an unknown string falls through to null. A null argument
            // also yields null, because String.equals(null) is false.
            for (Name value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }
}
