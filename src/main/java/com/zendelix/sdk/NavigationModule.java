package com.zendelix.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.navigation.NavigationQuery;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;

/**
 * The module interface of {@link com.zendelix.sdk.api.navigation.NavigationApi}.
 */
public interface NavigationModule extends BaseModule
{
    BaseRequest<GeoJsonFeatureCollection> loadNavigationGeoJson(GeoJson geoJson, NavigationQuery navigationQuery);

    BaseRequest<GeoJsonFeatureCollection> loadNavigationGeoJson(GeoJson geoJson, NavigationQuery navigationQuery, CachingOptions cachingOptions);

    BaseRequest<GeoJsonFeatureCollection> loadNavigationGeoJson(String objectId, NavigationQuery navigationQuery);

    BaseRequest<GeoJsonFeatureCollection> loadNavigationGeoJson(String objectId, NavigationQuery navigationQuery, CachingOptions cachingOptions);


    /**
     * Loads navigation GeoJSON before (or instead of) the remote source; {@code nextDataSource} is
     * the source to fall back to, or null.
     */
    interface DataSource
    {
        BaseRequest<GeoJsonFeatureCollection> loadNavigationGeoJson(@Nullable DataSource nextDataSource, @NonNull String objectId, @NonNull NavigationQuery navigationQuery, @Nullable CachingOptions cachingOptions);
    }
}
