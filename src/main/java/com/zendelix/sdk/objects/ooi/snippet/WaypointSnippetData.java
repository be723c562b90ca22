/*
 * Carries one Waypoint as snippet data tagged Type.WAYPOINT, created only through the nested
 * Builder, whose build() passes its single field to the private constructor.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.ooi.Waypoint;

/**
 * Data of a waypoint snippet.
 */
public class WaypointSnippetData extends OtherSnippetData {

    private final Waypoint mWaypoint;

    public Waypoint getWaypoint() {
        return mWaypoint;
    }

    private WaypointSnippetData(Builder builder) {
        super(Type.WAYPOINT);
        mWaypoint = builder.mWaypoint;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private Waypoint mWaypoint;

        public Builder waypoint(Waypoint value) {
            mWaypoint = value;
            return this;
        }

        /**
         * Nothing is checked here, so a builder on which waypoint(...) was never called yields
         * data whose getWaypoint() returns null.
         */
        public WaypointSnippetData build() {
            return new WaypointSnippetData(this);
        }
    }
}
