/*
 * Holds one setting for a user's buddy beacon, the visibility of the location history, built by
 * the Builder that Jackson uses for the locationHistory key. The nested LocationHistory enum maps
 * each constant to its JSON string in two ways. Jackson reads the @JsonProperty annotation, while
 * from() looks up a constant by matching mRawValue.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Buddy beacon settings of a user account.
 */
@JsonDeserialize(builder = BuddyBeacon.Builder.class)
public class BuddyBeacon {

    private final LocationHistory mLocationHistory;

    public LocationHistory getLocationHistory() {
        return mLocationHistory;
    }

    private BuddyBeacon(Builder builder) {
        mLocationHistory = builder.mLocationHistory;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private LocationHistory mLocationHistory;

        public Builder() {
        }

        public Builder(BuddyBeacon value) {
            mLocationHistory = value.mLocationHistory;
        }

        @JsonProperty("locationHistory")
        public Builder locationHistory(LocationHistory value) {
            mLocationHistory = value;
            return this;
        }

        public BuddyBeacon build() {
            return new BuddyBeacon(this);
        }
    }

    public enum LocationHistory {
        @JsonProperty("alwaysVisible")
        ALWAYS_VISIBLE("alwaysVisible"),

        @JsonProperty("neverVisible")
        NEVER_VISIBLE("neverVisible"),

        @JsonProperty("visibleWhilstSending")
        VISIBLE_WHILST_SENDING("visibleWhilstSending");

        public final String mRawValue;

        LocationHistory(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Returns the constant whose raw value equals the given one, or null.
         */
        public static LocationHistory from(String rawValue) {
            for (LocationHistory value : values()) {
                // Calling equals on the constant's string means a null argument matches nothing
                // and yields null. The match is case-sensitive, so "alwaysVisible" returns
                // ALWAYS_VISIBLE while "AlwaysVisible" returns null.
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }
}
