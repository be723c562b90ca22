/*
 * Holds the spoken texts of an announcement for three moments: before, at and after the crossing.
 * Instances are immutable and built through Builder, which Jackson uses for the keys
 * beforeCrossing, atCrossing and afterCrossing. newBuilder copies all three texts so that one can
 * be replaced.
 */
package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The spoken texts of a navigation announcement.
 */
@JsonDeserialize(builder = Speech.Builder.class)
public class Speech {

    private final String mBeforeCrossing;
    private final String mAtCrossing;
    private final String mAfterCrossing;

    /**
     * Takes each text as given with no check, so any of the three, atCrossing included, may be
     * null or empty.
     */
    private Speech(Builder builder) {
        mBeforeCrossing = builder.mBeforeCrossing;
        mAtCrossing = builder.mAtCrossing;
        mAfterCrossing = builder.mAfterCrossing;
    }

    /**
     * What to say before the crossing, if anything.
     */
    @JsonProperty("beforeCrossing")
    public String getBeforeCrossing() {
        return mBeforeCrossing;
    }

    /**
     * What to say at the crossing.
     */
    @JsonProperty("atCrossing")
    public String getAtCrossing() {
        return mAtCrossing;
    }

    /**
     * What follows after the crossing, if anything.
     */
    @JsonProperty("afterCrossing")
    public String getAfterCrossing() {
        return mAfterCrossing;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mBeforeCrossing;
        private String mAtCrossing;
        private String mAfterCrossing;

        public Builder() {
        }

        /**
         * Copying all three lets speech.newBuilder().afterCrossing(null).build() drop only the
         * follow-up text while the other two stay.
         */
        public Builder(Speech value) {
            mBeforeCrossing = value.mBeforeCrossing;
            mAtCrossing = value.mAtCrossing;
            mAfterCrossing = value.mAfterCrossing;
        }

        @JsonProperty("beforeCrossing")
        public Builder beforeCrossing(String value) {
            mBeforeCrossing = value;
            return this;
        }

        @JsonProperty("atCrossing")
        public Builder atCrossing(String value) {
            mAtCrossing = value;
            return this;
        }

        @JsonProperty("afterCrossing")
        public Builder afterCrossing(String value) {
            mAfterCrossing = value;
            return this;
        }

        /**
         * Each call creates a separate Speech from the builder's current texts; later setter calls
         * do not change instances already built.
         */
        public Speech build() {
            return new Speech(this);
        }
    }
}
