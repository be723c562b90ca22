/*
 * Immutable value holding hours of sunshine and a thunderstorm level. Jackson fills it through the
 * annotated Builder setters and then calls build(). newBuilder() copies the current values into a
 * fresh Builder, so one field can be changed and a new instance built while the original stays
 * untouched.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Sunshine and thunderstorm risk of a forecast.
 */
@JsonDeserialize(builder = Main.Builder.class)
public class Main {

    private final double mHoursOfSun;
    private final Importance mProbabilityOfThunderstorm;

    /**
     * Fields are copied once at construction, so later changes to the builder do not reach an
     * instance already built.
     */
    private Main(Builder builder) {
        mHoursOfSun = builder.mHoursOfSun;
        mProbabilityOfThunderstorm = builder.mProbabilityOfThunderstorm;
    }

    @JsonProperty("hoursOfSun")
    public double getHoursOfSun() {
        return mHoursOfSun;
    }

    @JsonProperty("probabilityOfThunderstorm")
    public Importance getProbabilityOfThunderstorm() {
        return mProbabilityOfThunderstorm;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        /**
         * Unset fields keep Java defaults: 0.0 hours of sun and a null thunderstorm level. A JSON
         * object without these keys therefore still builds.
         */
        private double mHoursOfSun;
        private Importance mProbabilityOfThunderstorm;

        public Builder() {
        }

        public Builder(Main value) {
            mHoursOfSun = value.mHoursOfSun;
            mProbabilityOfThunderstorm = value.mProbabilityOfThunderstorm;
        }

        @JsonProperty("hoursOfSun")
        public Builder hoursOfSun(double value) {
            mHoursOfSun = value;
            return this;
        }

        @JsonProperty("probabilityOfThunderstorm")
        public Builder probabilityOfThunderstorm(Importance value) {
            mProbabilityOfThunderstorm = value;
            return this;
        }

        public Main build() {
            return new Main(this);
        }
    }
}
