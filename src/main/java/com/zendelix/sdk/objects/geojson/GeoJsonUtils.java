package com.zendelix.sdk.objects.geojson;

import com.zendelix.sdk.objects.ApiLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for GeoJSON objects.
 */
public final class GeoJsonUtils {

    private GeoJsonUtils() {
    }

    /**
     * The length in meters along the object's joined coordinates.
     */
    public static double length(GeoJson geoJson) {
        if (geoJson == null) {
            return 0;
        }
        List<ApiLocation> coordinates = geoJson.joinedCoordinates();
        double length = 0;
        for (int i = 1; i < coordinates.size(); i++) {
            length += coordinates.get(i - 1).distanceTo(coordinates.get(i));
        }
        return length;
    }

    /**
     * The object as a feature collection: a geometry becomes the one feature of the collection, a
     * feature the one feature, a collection stays as it is.
     */
    public static GeoJsonFeatureCollection normalize(GeoJson geoJson) {
        if (geoJson instanceof GeoJsonFeatureCollection) {
            return (GeoJsonFeatureCollection) geoJson;
        }
        List<GeoJsonFeature> features = new ArrayList<>();
        if (geoJson instanceof GeoJsonFeature) {
            features.add((GeoJsonFeature) geoJson);
        } else if (geoJson != null) {
            features.add(GeoJsonFeature.builder().geometry(geoJson).build());
        }
        return GeoJsonFeatureCollection.builder().features(features).build();
    }

    /**
     * The features, in order, as one collection.
     */
    public static GeoJsonFeatureCollection merge(List<GeoJsonFeature> features) {
        return GeoJsonFeatureCollection.builder().features(features != null ? features : Collections.emptyList()).build();
    }

    /**
     * The collection the other way round: its features in reverse order, the positions of each
     * line and multi-point reversed.
     */
    public static GeoJsonFeatureCollection reverse(GeoJsonFeatureCollection collection) {
        List<GeoJsonFeature> features = new ArrayList<>();
        for (GeoJsonFeature feature : collection.getFeatures()) {
            GeoJson geometry = feature.getGeometry();
            if (geometry instanceof LineString) {
                List<ApiLocation> coordinates = new ArrayList<>(((LineString) geometry).getCoordinates());
                Collections.reverse(coordinates);
                geometry = ((LineString) geometry).newBuilder().coordinates(coordinates).build();
            } else if (geometry instanceof MultiPoint) {
                List<ApiLocation> coordinates = new ArrayList<>(((MultiPoint) geometry).getCoordinates());
                Collections.reverse(coordinates);
                geometry = ((MultiPoint) geometry).newBuilder().coordinates(coordinates).build();
            }
            features.add(0, feature.newBuilder().geometry(geometry).build());
        }
        return collection.newBuilder().features(features).build();
    }

    /**
     * Joins the coordinates of the features' lines (and multi-points); a position shared by the end
     * of one part and the start of the next is kept once. Without any lines, the points are joined.
     */
    static List<ApiLocation> join(List<? extends GeoJson> parts) {
        List<ApiLocation> lines = new ArrayList<>();
        List<ApiLocation> points = new ArrayList<>();
        for (GeoJson part : parts) {
            GeoJson geometry = part instanceof GeoJsonFeature ? ((GeoJsonFeature) part).getGeometry() : part;
            if (geometry == null) {
                continue;
            }
            List<ApiLocation> coordinates = geometry.joinedCoordinates();
            List<ApiLocation> target = geometry.getType() == GeoJson.Type.POINT ? points : lines;
            for (ApiLocation coordinate : coordinates) {
                if (target.isEmpty() || !target.get(target.size() - 1).equals(coordinate)) {
                    target.add(coordinate);
                }
            }
        }
        return Collections.unmodifiableList(lines.isEmpty() ? points : lines);
    }
}
