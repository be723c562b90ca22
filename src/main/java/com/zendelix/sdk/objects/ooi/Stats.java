/*
 * Immutable set of seven counters: published tours, pois, lists, conditions, huts and lodgings,
 * plus active authors. Each is a boxed Integer that is null when the JSON leaves it out. Jackson
 * fills the Builder through one annotated setter per counter and calls build(), and the private
 * constructor takes the values over unchanged; newBuilder() copies all seven back into a Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Counts of published content of a user or organisation.
 */
@JsonDeserialize(builder = Stats.Builder.class)
public class Stats {

    /**
     * Integer rather than int, so a missing count is null and differs from a reported zero. Sums
     * over these fields must skip or replace null before unboxing.
     */
    private final Integer mPublishedToursCount;
    private final Integer mPublishedPoisCount;
    private final Integer mPublishedListsCount;
    private final Integer mPublishedConditionsCount;
    private final Integer mPublishedHutsCount;
    private final Integer mPublishedLodgingsCount;
    private final Integer mActiveAuthorsCount;

    public Integer getPublishedToursCount() {
        return mPublishedToursCount;
    }

    public Integer getPublishedPoisCount() {
        return mPublishedPoisCount;
    }

    public Integer getPublishedListsCount() {
        return mPublishedListsCount;
    }

    public Integer getPublishedConditionsCount() {
        return mPublishedConditionsCount;
    }

    public Integer getPublishedHutsCount() {
        return mPublishedHutsCount;
    }

    public Integer getPublishedLodgingsCount() {
        return mPublishedLodgingsCount;
    }

    public Integer getActiveAuthorsCount() {
        return mActiveAuthorsCount;
    }

    /**
     * Adding a counter needs a field, a getter, an assignment here, one in the copying Builder
     * constructor, and an annotated setter. The final fields make a missing line here a compile
     * error, but a line missed in the copying constructor only drops the value on newBuilder().
     */
    private Stats(Builder builder) {
        mPublishedToursCount = builder.mPublishedToursCount;
        mPublishedPoisCount = builder.mPublishedPoisCount;
        mPublishedListsCount = builder.mPublishedListsCount;
        mPublishedConditionsCount = builder.mPublishedConditionsCount;
        mPublishedHutsCount = builder.mPublishedHutsCount;
        mPublishedLodgingsCount = builder.mPublishedLodgingsCount;
        mActiveAuthorsCount = builder.mActiveAuthorsCount;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Integer mPublishedToursCount;
        private Integer mPublishedPoisCount;
        private Integer mPublishedListsCount;
        private Integer mPublishedConditionsCount;
        private Integer mPublishedHutsCount;
        private Integer mPublishedLodgingsCount;
        private Integer mActiveAuthorsCount;

        public Builder() {
        }

        /**
         * Copies every counter, so stats.newBuilder().publishedToursCount(5).build() changes only
         * that count and keeps the other six.
         */
        public Builder(Stats value) {
            mPublishedToursCount = value.mPublishedToursCount;
            mPublishedPoisCount = value.mPublishedPoisCount;
            mPublishedListsCount = value.mPublishedListsCount;
            mPublishedConditionsCount = value.mPublishedConditionsCount;
            mPublishedHutsCount = value.mPublishedHutsCount;
            mPublishedLodgingsCount = value.mPublishedLodgingsCount;
            mActiveAuthorsCount = value.mActiveAuthorsCount;
        }

        /**
         * The annotation, not the method name, ties this setter to the JSON key; the six other
         * setters follow the same pattern.
         */
        @JsonProperty("publishedToursCount")
        public Builder publishedToursCount(Integer value) {
            mPublishedToursCount = value;
            return this;
        }

        @JsonProperty("publishedPoisCount")
        public Builder publishedPoisCount(Integer value) {
            mPublishedPoisCount = value;
            return this;
        }

        @JsonProperty("publishedListsCount")
        public Builder publishedListsCount(Integer value) {
            mPublishedListsCount = value;
            return this;
        }

        @JsonProperty("publishedConditionsCount")
        public Builder publishedConditionsCount(Integer value) {
            mPublishedConditionsCount = value;
            return this;
        }

        @JsonProperty("publishedHutsCount")
        public Builder publishedHutsCount(Integer value) {
            mPublishedHutsCount = value;
            return this;
        }

        @JsonProperty("publishedLodgingsCount")
        public Builder publishedLodgingsCount(Integer value) {
            mPublishedLodgingsCount = value;
            return this;
        }

        @JsonProperty("activeAuthorsCount")
        public Builder activeAuthorsCount(Integer value) {
            mActiveAuthorsCount = value;
            return this;
        }

        /**
         * Each call makes a new Stats from the builder's current values, so one builder can
         * produce several instances.
         */
        public Stats build() {
            return new Stats(this);
        }
    }
}
