/*
 * Immutable latitude, longitude and altitude value that Jackson reads through its Builder and
 * writes through the annotated getters. An unknown altitude is stored as NaN rather than null, so
 * hasAltitude() is the one test used by the JSON getter, toString and callers, and "alt" is
 * written only when it is finite. The class also gives the haversine distance between two points
 * and a range check of the coordinates.
 */
package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A geographic position in WGS84 degrees; the altitude (meters) is NaN when unknown.
 */
@JsonDeserialize(builder = ApiLocation.Builder.class)
public class ApiLocation implements Validatable {

    /**
     * Sphere radius in meters used by distanceTo, which is why its result comes out in meters.
     */
    private static final double EARTH_RADIUS = 6371008.8;

    private final double mLatitude;
    private final double mLongitude;
    private final double mAltitude;

    public ApiLocation(double latitude, double longitude) {
        // The altitude is left as NaN, which hasAltitude() reports as unknown.
        this(latitude, longitude, Double.NaN);
    }

    public ApiLocation(double latitude, double longitude, double altitude) {
        mLatitude = latitude;
        mLongitude = longitude;
        mAltitude = altitude;
    }

    private ApiLocation(Builder builder) {
        this(builder.mLatitude, builder.mLongitude, builder.mAltitude);
    }

    @JsonProperty("lat")
    public double getLatitude() {
        return mLatitude;
    }

    @JsonProperty("lng")
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Written only when known, since JSON has no NaN.
     */
    @JsonProperty("alt")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getAltitudeOrNull() {
        // Infinite altitudes are left out like NaN, because hasAltitude() rejects both.
        return hasAltitude() ? mAltitude : null;
    }

    @JsonIgnore
    public double getAltitude() {
        return mAltitude;
    }

    public boolean hasAltitude() {
        return !Double.isNaN(mAltitude) && !Double.isInfinite(mAltitude);
    }

    /**
     * Great-circle distance to the other location in meters (spherical earth, altitude ignored).
     */
    public float distanceTo(ApiLocation other) {
        double lat1 = Math.toRadians(mLatitude);
        double lat2 = Math.toRadians(other.mLatitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(other.mLongitude - mLongitude);
        // Haversine term. Example from (0, 0) to (0, 1): dLat is 0 and dLng is about 0.017453 rad,
        // so a is sin²(0.0087266), about 7.615e-5, and the result is about 2 × 6371008.8 ×
        // 0.0087266, or 111195 m.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return (float) (2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    @Override
    @JsonIgnore
    public boolean isValid() {
        // A NaN coordinate, such as one never set on the Builder, fails every one of these
        // comparisons and so is invalid. The altitude is not checked.
        return mLatitude >= -90 && mLatitude <= 90 && mLongitude >= -180 && mLongitude <= 180;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApiLocation)) return false;
        ApiLocation that = (ApiLocation) o;
        // Double.compare treats NaN as equal to NaN, so two locations without altitude are equal,
        // but it tells 0.0 apart from -0.0.
        return Double.compare(that.mLatitude, mLatitude) == 0
            && Double.compare(that.mLongitude, mLongitude) == 0
            && Double.compare(that.mAltitude, mAltitude) == 0;
    }

    @Override
    public int hashCode() {
        // Built from doubleToLongBits, which treats NaN and signed zero the same way
        // Double.compare does, so equal locations get equal hashes.
        long bits = Double.doubleToLongBits(mLatitude);
        bits = 31 * bits + Double.doubleToLongBits(mLongitude);
        bits = 31 * bits + Double.doubleToLongBits(mAltitude);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return "ApiLocation{" + mLatitude + ", " + mLongitude + (hasAltitude() ? ", " + mAltitude : "") + "}";
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        /**
         * Unset coordinates stay NaN, so calling build() without a latitude or longitude gives a
         * location that isValid() rejects.
         */
        private double mLatitude = Double.NaN;
        private double mLongitude = Double.NaN;
        private double mAltitude = Double.NaN;

        public Builder() {
        }

        public Builder(ApiLocation value) {
            mLatitude = value.mLatitude;
            mLongitude = value.mLongitude;
            mAltitude = value.mAltitude;
        }

        @JsonProperty("lat")
        public Builder latitude(double latitude) {
            mLatitude = latitude;
            return this;
        }

        @JsonProperty("lng")
        public Builder longitude(double longitude) {
            mLongitude = longitude;
            return this;
        }

        @JsonProperty("alt")
        public Builder altitude(Double altitude) {
            // A JSON null, or no "alt" at all, keeps the unknown marker NaN.
            mAltitude = altitude != null ? altitude : Double.NaN;
            return this;
        }

        /**
         * Altitude in whole meters, as elevation look-ups give it.
         */
        public Builder altitude(int altitude) {
            mAltitude = altitude;
            return this;
        }

        public ApiLocation build() {
            return new ApiLocation(this);
        }
    }
}
