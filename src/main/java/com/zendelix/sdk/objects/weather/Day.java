/*
 * Describes one forecast day with display labels, a weekend flag, the date, a whole-day Forecast
 * and a list of Period entries. Jackson builds it through the nested Builder, and the constructor
 * freezes the period list into an unmodifiable copy so a built Day does not change. There is no
 * validity check, so any field may be unset.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The forecast of one day.
 */
@JsonDeserialize(builder = Day.Builder.class)
public class Day {

    private final String mTitle;
    private final String mWeekday;
    private final String mWeekdayShort;
    /**
     * A primitive, so it is false when the JSON lacks "isWeekend".
     */
    private final boolean mWeekend;
    /**
     * A primitive, so it is 0 when the "date" key is missing.
     */
    private final long mDate;
    private final Forecast mForecast;
    private final List<Period> mPeriods;

    private Day(Builder builder) {
        mTitle = builder.mTitle;
        mWeekday = builder.mWeekday;
        mWeekdayShort = builder.mWeekdayShort;
        mWeekend = builder.mWeekend;
        mDate = builder.mDate;
        mForecast = builder.mForecast;
        // Copying keeps later edits to the builder's list out of the Day, and the wrapper stops
        // callers from editing it. A null list becomes empty, so a JSON day without "periods"
        // yields an empty list, not null.
        mPeriods = builder.mPeriods != null ? Collections.unmodifiableList(new ArrayList<>(builder.mPeriods)) : Collections.emptyList();
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("weekday")
    public String getWeekday() {
        return mWeekday;
    }

    @JsonProperty("weekdayShort")
    public String getWeekdayShort() {
        return mWeekdayShort;
    }

    /**
     * Jackson would derive the key "weekend" from this getter name; the annotation makes it
     * "isWeekend", matching the builder setter.
     */
    @JsonProperty("isWeekend")
    public boolean isWeekend() {
        return mWeekend;
    }

    /**
     * Unix time in milliseconds.
     */
    @JsonProperty("date")
    public long getDate() {
        return mDate;
    }

    /**
     * Nothing checks this, so it may be null.
     */
    @JsonProperty("forecast")
    public Forecast getForecast() {
        return mForecast;
    }

    @JsonProperty("periods")
    public List<Period> getPeriods() {
        return mPeriods;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mTitle;
        private String mWeekday;
        private String mWeekdayShort;
        private boolean mWeekend;
        private long mDate;
        private Forecast mForecast;
        private List<Period> mPeriods;

        public Builder() {
        }

        public Builder(Day value) {
            mTitle = value.mTitle;
            mWeekday = value.mWeekday;
            mWeekdayShort = value.mWeekdayShort;
            mWeekend = value.mWeekend;
            mDate = value.mDate;
            mForecast = value.mForecast;
            // Takes the unmodifiable list as is; build copies it again.
            mPeriods = value.mPeriods;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("weekday")
        public Builder weekday(String value) {
            mWeekday = value;
            return this;
        }

        @JsonProperty("weekdayShort")
        public Builder weekdayShort(String value) {
            mWeekdayShort = value;
            return this;
        }

        @JsonProperty("isWeekend")
        public Builder isWeekend(boolean value) {
            mWeekend = value;
            return this;
        }

        @JsonProperty("date")
        public Builder date(long value) {
            mDate = value;
            return this;
        }

        @JsonProperty("forecast")
        public Builder forecast(Forecast value) {
            mForecast = value;
            return this;
        }

        @JsonProperty("periods")
        public Builder periods(List<Period> value) {
            // Stored by reference until build copies it.
            mPeriods = value;
            return this;
        }

        public Day build() {
            return new Day(this);
        }
    }
}
