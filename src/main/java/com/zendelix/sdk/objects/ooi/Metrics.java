/*
 * Bundles the measurements of a tour or track, a length plus Elevation, Duration, Distance and
 * Speed objects, held immutably. Jackson fills Metrics.Builder from one JSON key per field, and
 * build() copies the builder's references into the private constructor. newBuilder() starts a
 * builder from an existing instance so single values can be replaced.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Length, elevation, duration and speed of a tour or track.
 */
@JsonDeserialize(builder = Metrics.Builder.class)
public class Metrics {

    /**
     * Boxed Integer, so a length missing from the JSON stays null instead of becoming 0, and
     * callers can tell the two apart.
     */
    private final Integer mLength;
    /**
     * The nested Elevation, Duration, Distance and Speed are held by reference, so a builder made
     * by newBuilder() points at the same nested objects as the source until a setter replaces one.
     */
    private final Elevation mElevation;
    private final Duration mDuration;
    private final Distance mDistance;
    private final Speed mSpeed;

    public Integer getLength() {
        return mLength;
    }

    public Elevation getElevation() {
        return mElevation;
    }

    public Duration getDuration() {
        return mDuration;
    }

    public Distance getDistance() {
        return mDistance;
    }

    public Speed getSpeed() {
        return mSpeed;
    }

    private Metrics(Builder builder) {
        mLength = builder.mLength;
        mElevation = builder.mElevation;
        mDuration = builder.mDuration;
        mDistance = builder.mDistance;
        mSpeed = builder.mSpeed;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Integer mLength;
        private Elevation mElevation;
        private Duration mDuration;
        private Distance mDistance;
        private Speed mSpeed;

        public Builder() {
        }

        public Builder(Metrics value) {
            mLength = value.mLength;
            mElevation = value.mElevation;
            mDuration = value.mDuration;
            mDistance = value.mDistance;
            mSpeed = value.mSpeed;
        }

        @JsonProperty("length")
        public Builder length(Integer value) {
            mLength = value;
            return this;
        }

        @JsonProperty("elevation")
        public Builder elevation(Elevation value) {
            mElevation = value;
            return this;
        }

        @JsonProperty("duration")
        public Builder duration(Duration value) {
            mDuration = value;
            return this;
        }

        @JsonProperty("distance")
        public Builder distance(Distance value) {
            mDistance = value;
            return this;
        }

        @JsonProperty("speed")
        public Builder speed(Speed value) {
            mSpeed = value;
            return this;
        }

        /**
         * Each call makes a new Metrics from the builder's current values, so one builder can
         * yield several instances.
         */
        public Metrics build() {
            return new Metrics(this);
        }
    }
}
