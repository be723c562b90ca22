/*
 * Immutable latitude and longitude box held as two ApiLocation corners, which JSON reads and
 * writes as "sw" and "ne". Its edges are inclusive: contains, intersect and isValid all compare
 * with <= and >=. The Builder can derive the corners from a list of points and then pad them by
 * meters. It turns meters into degrees with a flat-earth approximation whose longitude scale
 * shrinks with the cosine of the box's middle latitude. build() checks nothing, so callers test
 * isValid().
 */
package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A box between a south-west and a north-east corner.
 */
@JsonDeserialize(builder = BoundingBox.Builder.class)
public class BoundingBox implements Validatable {

    /**
     * Meters per degree of latitude (and of longitude at the equator).
     */
    private static final double METERS_PER_DEGREE = 111320;

    private final ApiLocation mSouthWest;
    private final ApiLocation mNorthEast;

    public BoundingBox(ApiLocation southWest, ApiLocation northEast) {
        mSouthWest = southWest;
        mNorthEast = northEast;
    }

    public BoundingBox(double southWestLatitude, double southWestLongitude, double northEastLatitude, double northEastLongitude) {
        this(new ApiLocation(southWestLatitude, southWestLongitude), new ApiLocation(northEastLatitude, northEastLongitude));
    }

    @JsonProperty("sw")
    public ApiLocation getSouthWest() {
        return mSouthWest;
    }

    @JsonProperty("ne")
    public ApiLocation getNorthEast() {
        return mNorthEast;
    }

    @JsonIgnore
    public ApiLocation getCenter() {
        // Plain average of the corner coordinates. The centre has no altitude.
        return new ApiLocation((mSouthWest.getLatitude() + mNorthEast.getLatitude()) / 2,
            (mSouthWest.getLongitude() + mNorthEast.getLongitude()) / 2);
    }

    /**
     * Both corners are valid and the south-west corner is not north or east of the other.
     */
    @Override
    @JsonIgnore
    public boolean isValid() {
        // The null checks come first, so a box built without a corner is reported invalid instead
        // of throwing.
        return mSouthWest != null && mNorthEast != null && mSouthWest.isValid() && mNorthEast.isValid()
            && mSouthWest.getLatitude() <= mNorthEast.getLatitude()
            && mSouthWest.getLongitude() <= mNorthEast.getLongitude();
    }

    /**
     * True when the box has no width or no height.
     */
    @JsonIgnore
    public boolean isEmptySpan() {
        // True for a box built from a single point, and for the edge that intersect returns when
        // two boxes only touch.
        return mSouthWest.getLatitude() == mNorthEast.getLatitude()
            || mSouthWest.getLongitude() == mNorthEast.getLongitude();
    }

    public boolean contains(ApiLocation location) {
        // Both edges count as inside. The location must not be null and both corners must be set.
        return location.getLatitude() >= mSouthWest.getLatitude() && location.getLatitude() <= mNorthEast.getLatitude()
            && location.getLongitude() >= mSouthWest.getLongitude() && location.getLongitude() <= mNorthEast.getLongitude();
    }

    @JsonIgnore
    public double getLatitudeSpan() {
        return mNorthEast.getLatitude() - mSouthWest.getLatitude();
    }

    @JsonIgnore
    public double getLongitudeSpan() {
        return mNorthEast.getLongitude() - mSouthWest.getLongitude();
    }

    public boolean intersects(BoundingBox other) {
        return intersect(other) != null;
    }

    /**
     * The box both boxes cover, or null when they do not overlap.
     */
    public BoundingBox intersect(BoundingBox other) {
        // The overlap takes the larger south and west and the smaller north and east. Example:
        // latitudes 0..10 and 10..20 give south 10 and north 10, and since south is not greater
        // than north, touching boxes yield a zero-height box and intersects() is true.
        double south = Math.max(mSouthWest.getLatitude(), other.mSouthWest.getLatitude());
        double west = Math.max(mSouthWest.getLongitude(), other.mSouthWest.getLongitude());
        double north = Math.min(mNorthEast.getLatitude(), other.mNorthEast.getLatitude());
        double east = Math.min(mNorthEast.getLongitude(), other.mNorthEast.getLongitude());
        if (south > north || west > east) {
            return null;
        }
        return new BoundingBox(south, west, north, east);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BoundingBox)) return false;
        BoundingBox that = (BoundingBox) o;
        // Corner altitudes count through ApiLocation.equals, so a box whose corners have altitudes
        // differs from the same box without them.
        return java.util.Objects.equals(mSouthWest, that.mSouthWest) && java.util.Objects.equals(mNorthEast, that.mNorthEast);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(mSouthWest, mNorthEast);
    }

    @Override
    public String toString() {
        return "BoundingBox{sw=" + mSouthWest + ", ne=" + mNorthEast + "}";
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private ApiLocation mSouthWest;
        private ApiLocation mNorthEast;

        public Builder() {
        }

        public Builder(BoundingBox value) {
            // ApiLocation has only final fields, so sharing the corner instances lets no change to
            // one box reach the other.
            mSouthWest = value.mSouthWest;
            mNorthEast = value.mNorthEast;
        }

        @JsonProperty("sw")
        public Builder southWest(ApiLocation southWest) {
            mSouthWest = southWest;
            return this;
        }

        @JsonProperty("ne")
        public Builder northEast(ApiLocation northEast) {
            mNorthEast = northEast;
            return this;
        }

        /**
         * Sets both corners to the smallest box around the given points (null points are skipped).
         */
        public Builder points(java.util.List<ApiLocation> points) {
            // NaN marks a bound that no point has set yet. Example: points (47, 11) and (46, 12)
            // give south-west (46, 11) and north-east (47, 12). An empty list, or one holding only
            // nulls, leaves all four bounds NaN, so the built box is invalid. The list itself must
            // not be null.
            double south = Double.NaN, west = Double.NaN, north = Double.NaN, east = Double.NaN;
            for (ApiLocation point : points) {
                if (point == null) {
                    continue;
                }
                south = Double.isNaN(south) ? point.getLatitude() : Math.min(south, point.getLatitude());
                north = Double.isNaN(north) ? point.getLatitude() : Math.max(north, point.getLatitude());
                west = Double.isNaN(west) ? point.getLongitude() : Math.min(west, point.getLongitude());
                east = Double.isNaN(east) ? point.getLongitude() : Math.max(east, point.getLongitude());
            }
            mSouthWest = new ApiLocation(south, west);
            mNorthEast = new ApiLocation(north, east);
            return this;
        }

        /**
         * Widens the box by the given meters on every side.
         */
        public Builder padding(long meters) {
            // The same distance in each slot of the order start, top, end, bottom that the array
            // overload expects.
            return padding(new long[]{meters, meters, meters, meters});
        }

        /**
         * Widens the box by meters per side: {start (west), top (north), end (east), bottom
         * (south)}. Needs both corners.
         */
        public Builder padding(long[] meters) {
            double latitude = (mSouthWest.getLatitude() + mNorthEast.getLatitude()) / 2;
            // A degree of longitude gets shorter away from the equator. Example: at a middle
            // latitude of 60 degrees cos is 0.5, giving 55660 m per degree, so 1000 m moves the
            // west edge by about 0.018 degrees but the south edge by about 0.009.
            double metersPerDegreeLongitude = METERS_PER_DEGREE * Math.cos(Math.toRadians(latitude));
            // A long divided by a double is floating-point division, so small paddings are not cut
            // to zero. The array needs four entries, and negative values shrink the box. Results
            // are not clamped, so a corner can leave the valid range and make isValid() false.
            mSouthWest = new ApiLocation(mSouthWest.getLatitude() - meters[3] / METERS_PER_DEGREE,
                mSouthWest.getLongitude() - meters[0] / metersPerDegreeLongitude);
            mNorthEast = new ApiLocation(mNorthEast.getLatitude() + meters[1] / METERS_PER_DEGREE,
                mNorthEast.getLongitude() + meters[2] / metersPerDegreeLongitude);
            return this;
        }

        public BoundingBox build() {
            return new BoundingBox(mSouthWest, mNorthEast);
        }
    }
}
