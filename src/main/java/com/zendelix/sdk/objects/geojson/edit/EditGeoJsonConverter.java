package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeature;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;
import com.zendelix.sdk.objects.geojson.LineString;

import java.util.Collections;
import java.util.List;

/**
 * Turns plain GeoJSON (a line, a feature or a feature collection of lines) into an editable path.
 */
public final class EditGeoJsonConverter {

    private EditGeoJsonConverter() {
    }

    /**
     * The path has a start segment at the first position and one routed segment per line, ending
     * at the line's last position. Returns null for JSON that is no GeoJSON or has no line.
     */
    public static TourPath asPath(ObjectNode json) {
        GeoJson geoJson;
        try {
            geoJson = ObjectMappers.getSharedMapper().treeToValue(json, GeoJson.class);
        } catch (Exception e) {
            return null;
        }
        if (geoJson == null) {
            return null;
        }

        TourPath.Builder path = TourPath.builder();
        for (GeoJsonFeature feature : GeoJsonUtils.normalize(geoJson).getFeatures()) {
            if (feature.getGeometry() == null || feature.getGeometry().getType() != GeoJson.Type.LINE_STRING) {
                continue;
            }
            List<ApiLocation> coordinates = feature.joinedCoordinates();
            if (coordinates.isEmpty()) {
                continue;
            }
            TourPath current = path.build();
            if (current.getSegments().isEmpty()) {
                path.add(segment(Collections.singletonList(coordinates.get(0)), InputType.MANUAL));
            }
            path.add(segment(coordinates, InputType.ROUTING));
        }
        TourPath result = path.meta(TourPath.Meta.builder().inputType(InputType.ROUTING).build()).build();
        return result.getSegments().isEmpty() ? null : result;
    }

    private static Segment segment(List<ApiLocation> coordinates, InputType inputType) {
        return Segment.builder()
            .from(LineString.builder().coordinates(coordinates).build())
            .meta(Segment.Meta.builder().point(coordinates.get(coordinates.size() - 1)).inputType(inputType).build())
            .build();
    }
}
