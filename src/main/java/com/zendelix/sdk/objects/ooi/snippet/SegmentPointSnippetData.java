/*
 * Immutable data object for a point on a tour planner segment, carried by an OtherSnippet. Values
 * go into the Builder, and build() passes it to the private constructor. That constructor fixes
 * the kind to SEGMENT_POINT, so no caller can pick another.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.geojson.edit.InputType;

/**
 * Data of a point on a tour planner segment where the segment can be split; exists says whether it is an end point of the segment.
 */
public class SegmentPointSnippetData extends OtherSnippetData {

    private final String mSegmentId;
    private final InputType mSegmentInputType;
    /**
     * Stays 0.0 unless tolerance(...) is called, and the builder checks no range.
     */
    private final double mTolerance;
    /**
     * Defaults to false when exists(...) is never called.
     */
    private final boolean mExists;

    public String getSegmentId() {
        return mSegmentId;
    }

    public InputType getSegmentInputType() {
        return mSegmentInputType;
    }

    public double getTolerance() {
        return mTolerance;
    }

    public boolean getExists() {
        return mExists;
    }

    /**
     * The constructor is private, so Builder.build() is the only way to create this object. Values
     * are read once, and later builder changes do not reach this object.
     */
    private SegmentPointSnippetData(Builder builder) {
        super(Type.SEGMENT_POINT);
        mSegmentId = builder.mSegmentId;
        mSegmentInputType = builder.mSegmentInputType;
        mTolerance = builder.mTolerance;
        mExists = builder.mExists;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Not annotated for Jackson. Every field is optional, and the defaults are null, 0.0 or false.
     */
    public static final class Builder {

        private String mSegmentId;
        private InputType mSegmentInputType;
        private double mTolerance;
        private boolean mExists;

        public Builder segmentId(String value) {
            mSegmentId = value;
            return this;
        }

        public Builder segmentInputType(InputType value) {
            mSegmentInputType = value;
            return this;
        }

        public Builder tolerance(double value) {
            mTolerance = value;
            return this;
        }

        public Builder exists(boolean value) {
            mExists = value;
            return this;
        }

        public SegmentPointSnippetData build() {
            return new SegmentPointSnippetData(this);
        }
    }
}
