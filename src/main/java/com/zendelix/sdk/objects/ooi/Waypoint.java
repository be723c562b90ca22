/*
 * Immutable waypoint with a title, description, location and icon, built on IdObject so the id
 * handling sits in the shared base. Builder extends IdObject.BaseBuilder. Both its copy
 * constructor and Waypoint's constructor hand themselves to super first, so the base part is set
 * up before the four own fields. Jackson builds instances through Builder's annotated setters and
 * then build(), and newBuilder() starts a builder from an existing waypoint for edited copies.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;

/**
 * A waypoint of a tour or track.
 */
@JsonDeserialize(builder = Waypoint.Builder.class)
public class Waypoint extends IdObject {

    private final String mTitle;
    private final String mDescription;
    private final ApiLocation mPoint;
    private final WaypointIcon mIcon;

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public ApiLocation getPoint() {
        return mPoint;
    }

    public WaypointIcon getIcon() {
        return mIcon;
    }

    /**
     * The builder goes to IdObject first. The four own fields are then taken by reference, so
     * point and icon are the same objects the builder held.
     */
    private Waypoint(Builder builder) {
        super(builder);
        mTitle = builder.mTitle;
        mDescription = builder.mDescription;
        mPoint = builder.mPoint;
        mIcon = builder.mIcon;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, Waypoint> {

        private String mTitle;
        private String mDescription;
        private ApiLocation mPoint;
        private WaypointIcon mIcon;

        public Builder() {
        }

        public Builder(Waypoint value) {
            super(value);
            mTitle = value.mTitle;
            mDescription = value.mDescription;
            mPoint = value.mPoint;
            mIcon = value.mIcon;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("description")
        public Builder description(String value) {
            mDescription = value;
            return this;
        }

        @JsonProperty("point")
        public Builder point(ApiLocation value) {
            mPoint = value;
            return this;
        }

        @JsonProperty("icon")
        public Builder icon(WaypointIcon value) {
            mIcon = value;
            return this;
        }

        /**
         * Gives the base builder the concrete Builder type, so inherited setters return Builder
         * and chain with title(), point() and the rest.
         */
        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public Waypoint build() {
            return new Waypoint(this);
        }
    }
}
