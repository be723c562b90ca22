/*
 * One day's booking state as an immutable value that JSON fills through its Builder. Only the date
 * is needed for isValid(), so availability and free units may both be absent.
 */
package com.zendelix.sdk.objects.availability;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Whether a lodging or hut can be booked on a day.
 */
@JsonDeserialize(builder = Availability.Builder.class)
public class Availability implements Validatable {

    private final String mDate;
    private final Integer mFreeUnits;
    /**
     * A primitive, so a JSON object without "available" gives false.
     */
    private final boolean mAvailable;

    private Availability(Builder builder) {
        mDate = builder.mDate;
        mFreeUnits = builder.mFreeUnits;
        mAvailable = builder.mAvailable;
    }

    /**
     * The day (ISO 8601 date).
     */
    @JsonProperty("date")
    public String getDate() {
        return mDate;
    }

    /**
     * How many places or rooms are free that day, if known.
     */
    @JsonProperty("freeUnits")
    public Integer getFreeUnits() {
        return mFreeUnits;
    }

    @JsonProperty("available")
    public boolean isAvailable() {
        return mAvailable;
    }

    @Override
    @JsonIgnore
    public boolean isValid() {
        // Neither free units nor availability is checked, so a record that holds only a date is
        // valid and reads as not available.
        return mDate != null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mDate;
        private Integer mFreeUnits;
        private boolean mAvailable;

        public Builder() {
        }

        /**
         * Copies every field, so newBuilder().build() gives an object with the same values.
         */
        public Builder(Availability value) {
            mDate = value.mDate;
            mFreeUnits = value.mFreeUnits;
            mAvailable = value.mAvailable;
        }

        @JsonProperty("date")
        public Builder date(String value) {
            mDate = value;
            return this;
        }

        @JsonProperty("freeUnits")
        public Builder freeUnits(Integer value) {
            mFreeUnits = value;
            return this;
        }

        /**
         * The method is named isAvailable rather than available. Jackson matches it through the
         * "available" annotation, not through its name.
         */
        @JsonProperty("available")
        public Builder isAvailable(boolean value) {
            mAvailable = value;
            return this;
        }

        public Availability build() {
            return new Availability(this);
        }
    }
}
