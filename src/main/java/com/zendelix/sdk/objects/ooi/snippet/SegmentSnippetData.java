/*
 * Immutable data for a tour planner segment snippet: which segment it is, its index and input
 * type, and optional waypoint text and icon. It is filled through the Builder, whose build()
 * passes it to a private constructor that fixes the kind to SEGMENT. The icon arrives as a raw
 * string and is turned into a WaypointIcon.Name in the builder, so this object stores only the
 * enum.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.geojson.edit.InputType;
import com.zendelix.sdk.objects.ooi.WaypointIcon;

/**
 * Data of a tour planner segment snippet: the segment (and its index in the path) it stands for.
 */
public class SegmentSnippetData extends OtherSnippetData {

    /**
     * 0 when index(...) is never called; no range is checked.
     */
    private final int mIndex;
    private final String mSegmentId;
    private final InputType mSegmentInputType;
    private final String mWaypointTitle;
    private final String mWaypointDescription;
    /**
     * Holds the enum produced in the builder, not the raw string passed to it.
     */
    private final WaypointIcon.Name mWaypointIconName;

    public int getIndex() {
        return mIndex;
    }

    public String getSegmentId() {
        return mSegmentId;
    }

    public InputType getSegmentInputType() {
        return mSegmentInputType;
    }

    public String getWaypointTitle() {
        return mWaypointTitle;
    }

    public String getWaypointDescription() {
        return mWaypointDescription;
    }

    public WaypointIcon.Name getWaypointIconName() {
        return mWaypointIconName;
    }

    /**
     * super fixes the type to SEGMENT before the fields are copied from the builder.
     */
    private SegmentSnippetData(Builder builder) {
        super(Type.SEGMENT);
        mIndex = builder.mIndex;
        mSegmentId = builder.mSegmentId;
        mSegmentInputType = builder.mSegmentInputType;
        mWaypointTitle = builder.mWaypointTitle;
        mWaypointDescription = builder.mWaypointDescription;
        mWaypointIconName = builder.mWaypointIconName;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private int mIndex;
        private String mSegmentId;
        private InputType mSegmentInputType;
        private String mWaypointTitle;
        private String mWaypointDescription;
        private WaypointIcon.Name mWaypointIconName;

        public Builder index(int value) {
            mIndex = value;
            return this;
        }

        public Builder segmentId(String value) {
            mSegmentId = value;
            return this;
        }

        public Builder segmentInputType(InputType value) {
            mSegmentInputType = value;
            return this;
        }

        public Builder waypointTitle(String value) {
            mWaypointTitle = value;
            return this;
        }

        public Builder waypointDescription(String value) {
            mWaypointDescription = value;
            return this;
        }

        /**
         * Takes the raw icon name a segment stores; an unknown name is kept as null.
         */
        public Builder waypointIconName(String value) {
            // A null string skips WaypointIcon.Name.from entirely and stores null. Any other
            // string is handed to from, and its result is stored as is. Calling this again
            // replaces the earlier icon.
            mWaypointIconName = value != null ? WaypointIcon.Name.from(value) : null;
            return this;
        }

        /**
         * Can be called more than once, and each call makes a new object from the builder's
         * current values.
         */
        public SegmentSnippetData build() {
            return new SegmentSnippetData(this);
        }
    }
}
