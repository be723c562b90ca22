/*
 * Describes the avalanche danger for one part of the day by combining a Daytime, a DangerLevels
 * split and the set of slope expositions affected. Instances come from the nested Builder, which
 * Jackson drives through its @JsonProperty setters. The exposition set is passed through
 * CollectionUtils.safeCopy when build() runs and again when newBuilder() seeds a builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * The avalanche danger of one part of the day.
 */
@JsonDeserialize(builder = Danger.Builder.class)
public class Danger {

    private final Daytime mDaytime;
    private final DangerLevels mDangerLevels;
    private final Set<Exposition> mExposition;

    public Daytime getDaytime() {
        return mDaytime;
    }

    public DangerLevels getDangerLevels() {
        return mDangerLevels;
    }

    public Set<Exposition> getExposition() {
        return mExposition;
    }

    private Danger(Builder builder) {
        mDaytime = builder.mDaytime;
        mDangerLevels = builder.mDangerLevels;
        // Only the exposition set goes through safeCopy. The DangerLevels reference is shared as
        // is with the builder.
        mExposition = CollectionUtils.safeCopy(builder.mExposition);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Daytime mDaytime;
        private DangerLevels mDangerLevels;
        private Set<Exposition> mExposition;

        public Builder() {
        }

        /**
         * Seeds a builder from an existing Danger. Later setter calls on the builder cannot
         * reassign the source instance's final fields.
         */
        public Builder(Danger value) {
            mDaytime = value.mDaytime;
            mDangerLevels = value.mDangerLevels;
            mExposition = CollectionUtils.safeCopy(value.mExposition);
        }

        @JsonProperty("daytime")
        public Builder daytime(Daytime value) {
            mDaytime = value;
            return this;
        }

        @JsonProperty("dangerLevels")
        public Builder dangerLevels(DangerLevels value) {
            mDangerLevels = value;
            return this;
        }

        @JsonProperty("exposition")
        public Builder exposition(Set<Exposition> value) {
            // Stored as given; safeCopy is applied only when build() runs.
            mExposition = value;
            return this;
        }

        public Danger build() {
            return new Danger(this);
        }
    }
}
