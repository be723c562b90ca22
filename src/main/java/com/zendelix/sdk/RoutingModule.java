/*
 * Declares routing operations: route computation over one or more routing networks, elevation
 * lookup for one location or a list, and category trees per OoiType, each with a CachingOptions
 * twin. DEFAULT_ROUTING is a shared constant. The nested RoutingSource enum maps each network to
 * the raw string that Jackson writes and reads.
 */
package com.zendelix.sdk;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.routing.RoutingQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.category.CategoryTree.Routing;
import com.zendelix.sdk.objects.category.CategoryTree.Speed;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import java.util.List;

/**
 * The module interface of {@link com.zendelix.sdk.api.routing.RoutingApi}.
 */
public interface RoutingModule extends BaseModule
{
    /**
     * Routing of a category that brings none: hiking, 4 km/h (1 to 8 km/h).
     */
    Routing DEFAULT_ROUTING = Routing.builder()
        .categoryName("hiking")
        .routingProfile("hiking")
        .speed(new Speed(4.0, 1.0, 8.0))
        .build();

    BaseRequest<List<GeoJsonFeatureCollection>> loadRoutes(List<RoutingSource> routingSources, RoutingQuery query);

    /**
     * Elevation is offered for a list of coordinates or for a single location, and the results
     * come back as ApiLocation values.
     */
    BaseRequest<List<ApiLocation>> loadElevation(List<ApiLocation> coordinates);

    BaseRequest<ApiLocation> loadElevation(ApiLocation location);

    BaseRequest<List<GeoJsonFeatureCollection>> loadRoutes(List<RoutingSource> routingSources, RoutingQuery query, CachingOptions cachingOptions);

    BaseRequest<List<ApiLocation>> loadElevation(List<ApiLocation> coordinates, CachingOptions cachingOptions);

    BaseRequest<ApiLocation> loadElevation(ApiLocation location, CachingOptions cachingOptions);

    BaseRequest<CategoryTree> loadTree(OoiType ooiType);

    BaseRequest<CategoryTree> loadTree(OoiType ooiType, CachingOptions cachingOptions);

    /**
     * A routing network. The first source of a request picks the router, all of them are sent.
     */
    enum RoutingSource
    {
        /**
         * The raw values "oac" and "osm" are what gets serialized, not the constant names.
         */
        OAC("oac"),
        OSM("osm");

        @JsonValue
        public final String mRawValue;

        RoutingSource(String rawValue)
        {
            mRawValue = rawValue;
        }

        /**
         * Returns null for an unknown or null raw value.
         */
        @JsonCreator
        public static RoutingSource from(String rawValue)
        {
            // Scans the constants in declaration order, calling equals on each constant's own raw
            // value, so a null rawValue matches nothing and yields null instead of throwing.
            for (RoutingSource source : values()) {
                if (source.mRawValue.equals(rawValue)) {
                    return source;
                }
            }

            return null;
        }
    }
}
