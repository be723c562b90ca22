/*
 * Describes the pole of a signpost facility: pole, mounting and footing types as
 * PlatformDataObject entries, plus diameter and length in millimeters, all immutable once built.
 * Jackson reads it through Pole.Builder, one annotated setter per JSON key, and build() hands the
 * builder to the private constructor. newBuilder() seeds a builder with the same values for making
 * a changed copy.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;

/**
 * The pole of a signpost facility; diameter and length in millimeters.
 */
@JsonDeserialize(builder = Pole.Builder.class)
public class Pole {

    /**
     * The three type fields are held by reference and are null when their keys are absent; a
     * builder from newBuilder() shares the same objects with this pole.
     */
    private final PlatformDataObject mPoleType;
    private final PlatformDataObject mMountingType;
    private final PlatformDataObject mFootingType;
    /**
     * Primitive ints, so a diameter or length missing from the JSON stays 0, which cannot be told
     * apart from a real 0 millimeters.
     */
    private final int mDiameter;
    private final int mLength;

    public PlatformDataObject getPoleType() {
        return mPoleType;
    }

    public PlatformDataObject getMountingType() {
        return mMountingType;
    }

    public PlatformDataObject getFootingType() {
        return mFootingType;
    }

    public int getDiameter() {
        return mDiameter;
    }

    public int getLength() {
        return mLength;
    }

    private Pole(Builder builder) {
        mPoleType = builder.mPoleType;
        mMountingType = builder.mMountingType;
        mFootingType = builder.mFootingType;
        mDiameter = builder.mDiameter;
        mLength = builder.mLength;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private PlatformDataObject mPoleType;
        private PlatformDataObject mMountingType;
        private PlatformDataObject mFootingType;
        private int mDiameter;
        private int mLength;

        public Builder() {
        }

        public Builder(Pole value) {
            mPoleType = value.mPoleType;
            mMountingType = value.mMountingType;
            mFootingType = value.mFootingType;
            mDiameter = value.mDiameter;
            mLength = value.mLength;
        }

        @JsonProperty("poleType")
        public Builder poleType(PlatformDataObject value) {
            mPoleType = value;
            return this;
        }

        @JsonProperty("mountingType")
        public Builder mountingType(PlatformDataObject value) {
            mMountingType = value;
            return this;
        }

        @JsonProperty("footingType")
        public Builder footingType(PlatformDataObject value) {
            mFootingType = value;
            return this;
        }

        @JsonProperty("diameter")
        public Builder diameter(int value) {
            mDiameter = value;
            return this;
        }

        @JsonProperty("length")
        public Builder length(int value) {
            mLength = value;
            return this;
        }

        /**
         * No check runs here, so any values set, including null types or a negative diameter, end
         * up in the Pole as given.
         */
        public Pole build() {
            return new Pole(this);
        }
    }
}
