/*
 * Immutable winter data for a tour: the set of cross-country skiing techniques and the last
 * grooming time as a raw string. Jackson fills Builder through the annotated setters and then
 * calls build(). The technique set passes through CollectionUtils.safeCopy both there and when
 * newBuilder() seeds a builder; the string is carried over as is.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * Winter data of a tour.
 */
@JsonDeserialize(builder = WinterInfo.Builder.class)
public class WinterInfo {

    private final Set<SkiingTechnique> mCrossCountrySkiingTechniques;
    /**
     * Kept exactly as received and never parsed here, so callers must interpret its format
     * themselves.
     */
    private final String mLastGrooming;

    public Set<SkiingTechnique> getCrossCountrySkiingTechniques() {
        return mCrossCountrySkiingTechniques;
    }

    public String getLastGrooming() {
        return mLastGrooming;
    }

    private WinterInfo(Builder builder) {
        mCrossCountrySkiingTechniques = CollectionUtils.safeCopy(builder.mCrossCountrySkiingTechniques);
        mLastGrooming = builder.mLastGrooming;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Set<SkiingTechnique> mCrossCountrySkiingTechniques;
        private String mLastGrooming;

        public Builder() {
        }

        public Builder(WinterInfo value) {
            mCrossCountrySkiingTechniques = CollectionUtils.safeCopy(value.mCrossCountrySkiingTechniques);
            mLastGrooming = value.mLastGrooming;
        }

        @JsonProperty("crossCountrySkiingTechniques")
        public Builder crossCountrySkiingTechniques(Set<SkiingTechnique> value) {
            // Stored as given; safeCopy is applied only when build() runs.
            mCrossCountrySkiingTechniques = value;
            return this;
        }

        @JsonProperty("lastGrooming")
        public Builder lastGrooming(String value) {
            mLastGrooming = value;
            return this;
        }

        public WinterInfo build() {
            return new WinterInfo(this);
        }
    }
}
