/*
 * Holds a protected area's size together with its restriction list and its rules, given as Tag
 * entries, immutable once built. Jackson fills ProtectedAreaInfo.Builder per JSON key. Both lists
 * pass through CollectionUtils.safeCopy when build() runs the private constructor and again when
 * newBuilder() seeds a builder from an instance.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Data of a protected area region.
 */
@JsonDeserialize(builder = ProtectedAreaInfo.Builder.class)
public class ProtectedAreaInfo {

    /**
     * Boxed Double, so a missing area stays null rather than 0.
     */
    private final Double mArea;
    private final List<Restriction> mRestrictions;
    private final List<Tag> mRules;

    public Double getArea() {
        return mArea;
    }

    public List<Restriction> getRestrictions() {
        return mRestrictions;
    }

    public List<Tag> getRules() {
        return mRules;
    }

    private ProtectedAreaInfo(Builder builder) {
        mArea = builder.mArea;
        mRestrictions = CollectionUtils.safeCopy(builder.mRestrictions);
        mRules = CollectionUtils.safeCopy(builder.mRules);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Double mArea;
        private List<Restriction> mRestrictions;
        private List<Tag> mRules;

        public Builder() {
        }

        public Builder(ProtectedAreaInfo value) {
            mArea = value.mArea;
            mRestrictions = CollectionUtils.safeCopy(value.mRestrictions);
            mRules = CollectionUtils.safeCopy(value.mRules);
        }

        @JsonProperty("area")
        public Builder area(Double value) {
            mArea = value;
            return this;
        }

        @JsonProperty("restrictions")
        public Builder restrictions(List<Restriction> value) {
            // The list is kept as given and only goes through safeCopy once build() runs, so the
            // list's contents at that moment are what the built object receives.
            mRestrictions = value;
            return this;
        }

        @JsonProperty("rules")
        public Builder rules(List<Tag> value) {
            mRules = value;
            return this;
        }

        public ProtectedAreaInfo build() {
            return new ProtectedAreaInfo(this);
        }
    }
}
