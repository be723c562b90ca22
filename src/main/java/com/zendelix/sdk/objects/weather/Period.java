/*
 * Immutable description of a titled time span with its nested Forecast, built by Jackson through
 * the Builder named in @JsonDeserialize. Each JSON key maps to the Builder setter of the same
 * name. build() hands the builder to the private constructor, which copies every field.
 * newBuilder() seeds a Builder from an existing instance to make changed copies.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A part of a day (e.g. morning) with its own forecast.
 */
@JsonDeserialize(builder = Period.Builder.class)
public class Period {

    private final String mTitle;
    private final long mBegin;
    private final long mEnd;
    private final Forecast mForecast;

    private Period(Builder builder) {
        mTitle = builder.mTitle;
        mBegin = builder.mBegin;
        mEnd = builder.mEnd;
        mForecast = builder.mForecast;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    /**
     * Unix time in milliseconds.
     */
    @JsonProperty("begin")
    public long getBegin() {
        return mBegin;
    }

    /**
     * Uses the same millisecond scale as getBegin(). The builder accepts any pair of values and
     * does not order them.
     */
    @JsonProperty("end")
    public long getEnd() {
        return mEnd;
    }

    @JsonProperty("forecast")
    public Forecast getForecast() {
        return mForecast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mTitle;
        /**
         * A begin or end missing from the JSON leaves 0, which reads as the Unix epoch rather than
         * as absent.
         */
        private long mBegin;
        private long mEnd;
        private Forecast mForecast;

        public Builder() {
        }

        public Builder(Period value) {
            mTitle = value.mTitle;
            mBegin = value.mBegin;
            mEnd = value.mEnd;
            // The Forecast reference is shared with the source instance, not deep-copied.
            mForecast = value.mForecast;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("begin")
        public Builder begin(long value) {
            mBegin = value;
            return this;
        }

        @JsonProperty("end")
        public Builder end(long value) {
            mEnd = value;
            return this;
        }

        @JsonProperty("forecast")
        public Builder forecast(Forecast value) {
            mForecast = value;
            return this;
        }

        public Period build() {
            return new Period(this);
        }
    }
}
