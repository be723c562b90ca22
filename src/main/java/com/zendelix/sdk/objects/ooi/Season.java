/*
 * Immutable month-by-month recommendation for a tour. Each of the twelve months holds a State of
 * yes, no or depends, or null when the JSON leaves that month out. Jackson fills the Builder
 * through one annotated setter per month and calls build(), and the private constructor takes over
 * all twelve values unchanged; newBuilder() copies them back into a Builder so a single month can
 * be changed. The nested State enum serves Jackson through its per-constant annotations and maps
 * raw strings through from().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Recommended months of a tour.
 */
@JsonDeserialize(builder = Season.Builder.class)
public class Season {

    /**
     * Null means the month was not set, which callers must tell apart from State.NO.
     */
    private final State mJanuary;
    private final State mFebruary;
    private final State mMarch;
    private final State mApril;
    private final State mMay;
    private final State mJune;
    private final State mJuly;
    private final State mAugust;
    private final State mSeptember;
    private final State mOctober;
    private final State mNovember;
    private final State mDecember;

    public State getJanuary() {
        return mJanuary;
    }

    public State getFebruary() {
        return mFebruary;
    }

    public State getMarch() {
        return mMarch;
    }

    public State getApril() {
        return mApril;
    }

    public State getMay() {
        return mMay;
    }

    public State getJune() {
        return mJune;
    }

    public State getJuly() {
        return mJuly;
    }

    public State getAugust() {
        return mAugust;
    }

    public State getSeptember() {
        return mSeptember;
    }

    public State getOctober() {
        return mOctober;
    }

    public State getNovember() {
        return mNovember;
    }

    public State getDecember() {
        return mDecember;
    }

    /**
     * Because the fields are final, every month must be assigned here or the code will not
     * compile. The copying Builder constructor has no such check, so a month missed there would be
     * lost on newBuilder().
     */
    private Season(Builder builder) {
        mJanuary = builder.mJanuary;
        mFebruary = builder.mFebruary;
        mMarch = builder.mMarch;
        mApril = builder.mApril;
        mMay = builder.mMay;
        mJune = builder.mJune;
        mJuly = builder.mJuly;
        mAugust = builder.mAugust;
        mSeptember = builder.mSeptember;
        mOctober = builder.mOctober;
        mNovember = builder.mNovember;
        mDecember = builder.mDecember;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private State mJanuary;
        private State mFebruary;
        private State mMarch;
        private State mApril;
        private State mMay;
        private State mJune;
        private State mJuly;
        private State mAugust;
        private State mSeptember;
        private State mOctober;
        private State mNovember;
        private State mDecember;

        public Builder() {
        }

        /**
         * Carries all twelve months over, so season.newBuilder().march(State.NO).build() changes
         * only March and keeps the other eleven months.
         */
        public Builder(Season value) {
            mJanuary = value.mJanuary;
            mFebruary = value.mFebruary;
            mMarch = value.mMarch;
            mApril = value.mApril;
            mMay = value.mMay;
            mJune = value.mJune;
            mJuly = value.mJuly;
            mAugust = value.mAugust;
            mSeptember = value.mSeptember;
            mOctober = value.mOctober;
            mNovember = value.mNovember;
            mDecember = value.mDecember;
        }

        /**
         * Jackson matches the JSON key "january" to this setter through the annotation, not the
         * method name; the other eleven setters follow the same pattern.
         */
        @JsonProperty("january")
        public Builder january(State value) {
            mJanuary = value;
            return this;
        }

        @JsonProperty("february")
        public Builder february(State value) {
            mFebruary = value;
            return this;
        }

        @JsonProperty("march")
        public Builder march(State value) {
            mMarch = value;
            return this;
        }

        @JsonProperty("april")
        public Builder april(State value) {
            mApril = value;
            return this;
        }

        @JsonProperty("may")
        public Builder may(State value) {
            mMay = value;
            return this;
        }

        @JsonProperty("june")
        public Builder june(State value) {
            mJune = value;
            return this;
        }

        @JsonProperty("july")
        public Builder july(State value) {
            mJuly = value;
            return this;
        }

        @JsonProperty("august")
        public Builder august(State value) {
            mAugust = value;
            return this;
        }

        @JsonProperty("september")
        public Builder september(State value) {
            mSeptember = value;
            return this;
        }

        @JsonProperty("october")
        public Builder october(State value) {
            mOctober = value;
            return this;
        }

        @JsonProperty("november")
        public Builder november(State value) {
            mNovember = value;
            return this;
        }

        @JsonProperty("december")
        public Builder december(State value) {
            mDecember = value;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new Season from the builder's current
         * months.
         */
        public Season build() {
            return new Season(this);
        }
    }

    /**
     * Each constant's annotation and its raw value carry the same string, so Jackson and from()
     * agree on the mapping.
     */
    public enum State {
        @JsonProperty("yes")
        YES("yes"),

        @JsonProperty("no")
        NO("no"),

        @JsonProperty("depends")
        DEPENDS("depends");

        public final String mRawValue;

        State(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Returns the constant whose raw value equals the given one, or null.
         */
        public static State from(String rawValue) {
            // Case-sensitive linear search: from("depends") returns DEPENDS, while "Yes" or null
            // returns null, the same as an unknown value.
            for (State value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }
}
