/*
 * Top-level forecast for one location: a point, an icon base URL, the current conditions and a
 * list of days, deserialized by Jackson through the Builder. The constructor freezes the day list
 * into an unmodifiable copy. isValid() from Validatable accepts a result only when it has a point
 * and at least one day. newBuilder() feeds an existing forecast back into a Builder to derive a
 * changed one.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.Validatable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The weather forecast for a place: the current weather and the next days.
 */
@JsonDeserialize(builder = WeatherForecast.Builder.class)
public class WeatherForecast implements Validatable {

    private final ApiLocation mPoint;
    private final String mIconBaseUrl;
    private final Forecast mCurrent;
    private final List<Day> mDays;

    private WeatherForecast(Builder builder) {
        mPoint = builder.mPoint;
        mIconBaseUrl = builder.mIconBaseUrl;
        mCurrent = builder.mCurrent;
        // The list is copied before it is wrapped, so later edits to the list passed to days() do
        // not show through. A null list becomes an empty one, so getDays() never returns null and
        // isValid() can call isEmpty() without a null check.
        mDays = builder.mDays != null ? Collections.unmodifiableList(new ArrayList<>(builder.mDays)) : Collections.emptyList();
    }

    /**
     * The place of the forecast; its altitude is NaN when unknown.
     */
    @JsonProperty("point")
    public ApiLocation getPoint() {
        return mPoint;
    }

    /**
     * Base URL of the weather icons.
     */
    @JsonProperty("iconBaseUrl")
    public String getIconBaseUrl() {
        return mIconBaseUrl;
    }

    /**
     * The weather now.
     */
    @JsonProperty("current")
    public Forecast getCurrent() {
        return mCurrent;
    }

    @JsonProperty("days")
    public List<Day> getDays() {
        return mDays;
    }

    @Override
    @JsonIgnore
    public boolean isValid() {
        // Example: a forecast with a point but zero days is invalid, and so is one with days but
        // no point. mCurrent and mIconBaseUrl play no part. @JsonIgnore keeps this flag out of
        // serialized JSON.
        return mPoint != null && !mDays.isEmpty();
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private ApiLocation mPoint;
        private String mIconBaseUrl;
        private Forecast mCurrent;
        private List<Day> mDays;

        public Builder() {
        }

        public Builder(WeatherForecast value) {
            mPoint = value.mPoint;
            mIconBaseUrl = value.mIconBaseUrl;
            mCurrent = value.mCurrent;
            // The Builder takes the unmodifiable list itself, and the next build() copies it
            // again. Calling days() replaces the list rather than appending to it.
            mDays = value.mDays;
        }

        @JsonProperty("point")
        public Builder point(ApiLocation value) {
            mPoint = value;
            return this;
        }

        @JsonProperty("iconBaseUrl")
        public Builder iconBaseUrl(String value) {
            mIconBaseUrl = value;
            return this;
        }

        @JsonProperty("current")
        public Builder current(Forecast value) {
            mCurrent = value;
            return this;
        }

        @JsonProperty("days")
        public Builder days(List<Day> value) {
            mDays = value;
            return this;
        }

        public WeatherForecast build() {
            return new WeatherForecast(this);
        }
    }
}
