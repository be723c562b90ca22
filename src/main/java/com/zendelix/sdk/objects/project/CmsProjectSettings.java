/*
 * Holds the project's CMS settings, namely the set of point-of-sale kinds, built from JSON through
 * the Builder and fixed after build(). The constructor copies the given set into a LinkedHashSet,
 * keeping its iteration order, and wraps it unmodifiable, turning null into an empty set.
 * PointOfSale maps the JSON strings to enum values.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Settings of the project made in the CMS.
 */
@JsonDeserialize(builder = CmsProjectSettings.Builder.class)
public class CmsProjectSettings {

    private final Set<PointOfSale> mPointsOfSale;

    private CmsProjectSettings(Builder builder) {
        // Example: a builder set iterating PRO then PREMIUM yields an unmodifiable set iterating
        // PRO then PREMIUM; a null set yields the empty set, so getPointsOfSale never returns
        // null.
        mPointsOfSale = builder.mPointsOfSale != null ? Collections.unmodifiableSet(new LinkedHashSet<>(builder.mPointsOfSale)) : Collections.emptySet();
    }

    /**
     * What the app may sell.
     */
    @JsonProperty("pointsOfSale")
    public Set<PointOfSale> getPointsOfSale() {
        return mPointsOfSale;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Set<PointOfSale> mPointsOfSale;

        public Builder() {
        }

        public Builder(CmsProjectSettings value) {
            // Takes the unmodifiable set by reference; build() copies it again, so the new
            // settings do not share it.
            mPointsOfSale = value.mPointsOfSale;
        }

        @JsonProperty("pointsOfSale")
        public Builder pointsOfSale(Set<PointOfSale> value) {
            mPointsOfSale = value;
            return this;
        }

        public CmsProjectSettings build() {
            return new CmsProjectSettings(this);
        }
    }

    public enum PointOfSale {
        @JsonProperty("premium")
        PREMIUM("premium"),

        @JsonProperty("pro")
        PRO("pro");

        public final String mRawValue;

        PointOfSale(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Linear search over values(); returns null for an unknown or null string instead of
         * throwing, e.g. from("pro") gives PRO.
         */
        public static PointOfSale from(String rawValue) {
            for (PointOfSale value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }
}
