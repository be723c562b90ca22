/*
 * Geometry helpers for map and track data: bounds checks against the box in the app's map
 * settings, a box overlap test, a width estimate, an elevation summary of a track and a track
 * densifier. buildElevationProfile walks a location list once, summing segment lengths from
 * Location.distanceBetween and collecting altitude extremes into an ElevationProfile, where NaN
 * marks each missing value. densifyTrack edits the given list in place, inserting points from
 * midpoint until segments are short enough or the list reaches its size limit.
 */
package com.zendelix.showcase.geo;

import android.content.Context;
import android.location.Location;

import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.MapSettings;

import java.util.ArrayList;
import java.util.List;

public class GeoUtils {

    /**
     * True only when both a location and a configured map box exist and the box does not contain
     * the location; a null context, settings, box or location all give false.
     */
    public static boolean isOutsideMapBounds(@Nullable final Context context, @Nullable final ApiLocation location) {
        MapSettings settings = OAApplication.getMapSettings(context);
        BoundingBox mapSettingsBox = (settings != null) ? settings.getBoundingBox() : null;
        return ((location != null) && (mapSettingsBox != null)) && !mapSettingsBox.contains(location);
    }

    /**
     * Same rule as isOutsideMapBounds but for a whole box: true only when a configured map box
     * exists and shares no area with the given box.
     */
    public static boolean doesBoxMissCurrentMap(@Nullable final Context context, @Nullable final BoundingBox box) {
        MapSettings settings = OAApplication.getMapSettings(context);
        BoundingBox mapSettingsBox = (settings != null) ? settings.getBoundingBox() : null;
        return ((box != null) && (mapSettingsBox != null)) && !mapSettingsBox.intersects(box);
    }

    public static boolean boxesIntersect(@Nullable final BoundingBox cameraBoundingBox, @Nullable final BoundingBox referenceBoundingBox) {
        if ((cameraBoundingBox == null) || (referenceBoundingBox == null)) {
            return false;
        }

        // When the reference box reports an empty span, only its north-east corner is tested, and
        // it counts as inside the camera box when it lies on or between all four edges.
        if (referenceBoundingBox.isEmptySpan()) {
            final ApiLocation referenceNorthEast = referenceBoundingBox.getNorthEast();
            final ApiLocation boundingBoxNorthEast = cameraBoundingBox.getNorthEast();
            final ApiLocation boundingBoxSouthWest = cameraBoundingBox.getSouthWest();

            return referenceNorthEast.getLatitude() <= boundingBoxNorthEast.getLatitude()
                    && referenceNorthEast.getLongitude() <= boundingBoxNorthEast.getLongitude()
                    && referenceNorthEast.getLatitude() >= boundingBoxSouthWest.getLatitude()
                    && referenceNorthEast.getLongitude() >= boundingBoxSouthWest.getLongitude();
        }

        return cameraBoundingBox.intersect(referenceBoundingBox) != null;
    }

    /**
     * Estimates the east-west width of a bounding box in kilometers
     *
     * @param box A box
     * @return The estimated width
     */
    public static double estimateWidthKm(BoundingBox box) {
        // About 111 km per degree of longitude at the equator, scaled by the cosine of the
        // south-west corner's latitude. For example, a 2-degree span at 60 degrees latitude gives
        // 111 × 0.5 × 2 = 111 km.
        double widthKm = 111.0;
        // Cartography: latitude lines get shorter from equator to poles: cos(latitude)
        widthKm *= Math.cos(box.getSouthWest().getLatitude() * Math.PI / 180.);
        double widthDegrees = box.getLongitudeSpan();

        return widthKm * widthDegrees;
    }

    /**
     * Points are matched by reference and in order: each location is compared only with the next
     * unmatched point, so a point absent from locations, or listed out of order, stops all later
     * matches. For example, locations A, B, C with 100 m from A to B and 50 m from B to C, and
     * points [A, C], give distances [0.0, 150.0] and a total of 150; a null points list leaves
     * distances null.
     */
    public static ElevationProfile buildElevationProfile(List<ApiLocation> locations, List<ApiLocation> points) {
        double distance = Double.NaN;
        double minAltitude = Double.NaN;
        double maxAltitude = Double.NaN;
        double altitude;
        float[] distanceResult = new float[1];
        int pointIndex = 0;

        List<Double> distances = null;
        if (points != null) {
            distances = new ArrayList<>();
        }

        if (locations != null) {
            ApiLocation lastLocation = null;
            for (int i = 0; i < locations.size(); i += 1) {
                ApiLocation location = locations.get(i);
                if (location == null) {
                    continue;
                }

                // Segment length is measured from the previous non-null location; distance stays
                // NaN until a second location is reached.
                if (lastLocation != null) {
                    if (Double.isNaN(distance)) {
                        distance = 0.0;
                    }
                    Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), location.getLatitude(), location.getLongitude(), distanceResult);
                    distance += distanceResult[0];
                }
                lastLocation = location;

                // Distances for picked indices
                if ((points != null) && (pointIndex < points.size()) && (points.get(pointIndex) == location)) {
                    Double d = distance;
                    // A point matched at the first location has no distance yet, so it is recorded
                    // as 0.0.
                    if (Double.isNaN(distance)) {
                        d = 0.0;
                    }
                    distances.add(d);
                    pointIndex += 1;
                }

                // Min/max altitude
                if (location.hasAltitude()) {
                    altitude = location.getAltitude();
                    // The NaN checks seed min and max with the first altitude; with no altitudes
                    // at all both stay NaN and the profile reports them as absent.
                    if (Double.isNaN(minAltitude) || (altitude < minAltitude)) {
                        minAltitude = altitude;
                    }
                    if (Double.isNaN(maxAltitude) || (altitude > maxAltitude)) {
                        maxAltitude = altitude;
                    }
                }
            }
        }

        return ElevationProfile.of(minAltitude, maxAltitude, distance, distances);
    }

    /**
     * Modifies and returns the given list. A gap of 0 falls back to 10 meters; lists of 0 or 1
     * locations come back untouched.
     */
    public static List<ApiLocation> densifyTrack(List<ApiLocation> locations, int hardLimit, int gapMeters) {
        if (gapMeters == 0) {
            gapMeters = 10;
        }

        if (locations.size() > 1) {
            final float[] distanceResult = new float[1];
            while (locations.size() < hardLimit) {
                boolean endReached = false;
                for (int i = 0; i < locations.size(); i++) {
                    if (i == 0) {
                        continue;
                    }

                    ApiLocation thisPoint = locations.get(i);
                    ApiLocation lastPoint = locations.get(i - 1);

                    Location.distanceBetween(lastPoint.getLatitude(), lastPoint.getLongitude(), thisPoint.getLatitude(), thisPoint.getLongitude(), distanceResult);
                    // Inserting at i places the midpoint between i-1 and i; stepping i back
                    // rechecks the half ending at the midpoint, and the other half is checked on
                    // the following step. A 25 m segment with a 10 m gap becomes four pieces of
                    // about 6.25 m.
                    if (distanceResult[0] > gapMeters) {
                        locations.add(i, GeoUtils.midpoint(thisPoint, lastPoint));
                        // Check the segment ending at the inserted point again
                        i--;
                        continue;
                    }

                    // The last index is reached only after its segment passes the check, so every
                    // completed pass sets this flag and halves the gap.
                    if (i == (locations.size() - 1)) {
                        endReached = true;
                    }
                }

                if (endReached) {
                    // Start again with half the gap
                    gapMeters = gapMeters / 2;
                    // Integer halving from the default 10 goes 10, 5, 2, so at most two passes run
                    // before this break unless the size limit ends the loop first.
                    if (gapMeters < 5) {
                        // No further improvement
                        break;
                    }
                }
            }
        }

        return locations;
    }

    private static ApiLocation midpoint(ApiLocation first, ApiLocation second) {
        // Altitude is the average when both ends have one, the single available value when only
        // one has it, and NaN when neither does.
        double altitude = first.hasAltitude() ? first.getAltitude() : Double.NaN;
        if (first.hasAltitude() && second.hasAltitude()) {
            altitude += (second.getAltitude() - first.getAltitude()) / 2.0;
        } else if (first.hasAltitude() || second.hasAltitude()) {
            altitude = first.hasAltitude() ? first.getAltitude() : second.getAltitude();
        }

        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(new LatLng(first.getLatitude(), first.getLongitude()))
                .include(new LatLng(second.getLatitude(), second.getLongitude()))
                .build();
        LatLng center = bounds.getCenter();

        return new ApiLocation(center.getLatitude(), center.getLongitude(), altitude);
    }

    /**
     * Holds a track's altitude range and length, with NaN meaning unknown as the has methods
     * check; distances is null when no points were requested.
     */
    public static class ElevationProfile {

        private double minAltitude = Double.NaN;
        private double maxAltitude = Double.NaN;
        private double distance = Double.NaN;
        private List<Double> distances;

        private ElevationProfile(double minAltitude, double maxAltitude, double distance, List<Double> distances) {
            this.minAltitude = minAltitude;
            this.maxAltitude = maxAltitude;
            this.distance = distance;
            this.distances = distances;
        }

        public static ElevationProfile of(double minAltitude, double maxAltitude, double distance, List<Double> distances) {
            return new ElevationProfile(minAltitude, maxAltitude, distance, distances);
        }

        public boolean hasMinAltitude() {
            return !Double.isNaN(minAltitude);
        }

        public double getMinAltitude() {
            return minAltitude;
        }

        public boolean hasMaxAltitude() {
            return !Double.isNaN(maxAltitude);
        }

        public double getMaxAltitude() {
            return maxAltitude;
        }

        public boolean hasDistance() {
            return !Double.isNaN(distance);
        }

        public double getDistance() {
            return distance;
        }

        public List<Double> getDistances() {
            return distances;
        }

    }

}
