// STAND-IN (see MapboxRenderer): the ids of style layers and sources and the features of GeoJSON sources, which the
// native peers of these SDK objects would keep.
package com.zendelix.standin.mapbox;

import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.style.sources.VectorSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public final class StyleObjectShadows
{
    private StyleObjectShadows() {}

    @Implements(value = Layer.class, isInAndroidSdk = false)
    public static class ShadowLayer
    {
        @RealObject private Layer real;

        @Implementation protected String nativeGetId() { return MapboxRenderer.idOf(real); }

        @Implementation protected String nativeGetSourceId() { return MapboxRenderer.sourceIdOf(real); }
    }

    @Implements(value = SymbolLayer.class, isInAndroidSdk = false)
    public static class ShadowSymbolLayer
    {
        @RealObject private SymbolLayer real;

        @Implementation protected void initialize(String id, String sourceId) { MapboxRenderer.register(real, id, sourceId); }
    }

    @Implements(value = LineLayer.class, isInAndroidSdk = false)
    public static class ShadowLineLayer
    {
        @RealObject private LineLayer real;

        @Implementation protected void initialize(String id, String sourceId) { MapboxRenderer.register(real, id, sourceId); }
    }

    @Implements(value = CircleLayer.class, isInAndroidSdk = false)
    public static class ShadowCircleLayer
    {
        @RealObject private CircleLayer real;

        @Implementation protected void initialize(String id, String sourceId) { MapboxRenderer.register(real, id, sourceId); }
    }

    @Implements(value = FillLayer.class, isInAndroidSdk = false)
    public static class ShadowFillLayer
    {
        @RealObject private FillLayer real;

        @Implementation protected void initialize(String id, String sourceId) { MapboxRenderer.register(real, id, sourceId); }
    }

    @Implements(value = RasterLayer.class, isInAndroidSdk = false)
    public static class ShadowRasterLayer
    {
        @RealObject private RasterLayer real;

        @Implementation protected void initialize(String id, String sourceId) { MapboxRenderer.register(real, id, sourceId); }
    }

    @Implements(value = Source.class, isInAndroidSdk = false)
    public static class ShadowSource
    {
        @RealObject private Source real;

        @Implementation protected String nativeGetId() { return MapboxRenderer.idOf(real); }
    }

    @Implements(value = RasterSource.class, isInAndroidSdk = false)
    public static class ShadowRasterSource
    {
        @RealObject private RasterSource real;

        @Implementation protected void initialize(String id, Object tiles, int tileSize) { MapboxRenderer.register(real, id, null); }
    }

    @Implements(value = VectorSource.class, isInAndroidSdk = false)
    public static class ShadowVectorSource
    {
        @RealObject private VectorSource real;

        @Implementation protected void initialize(String id, Object tiles) { MapboxRenderer.register(real, id, null); }
    }

    /** A GeoJSON source keeps the features it was given; queries read them. */
    @Implements(value = GeoJsonSource.class, isInAndroidSdk = false)
    public static class ShadowGeoJsonSource
    {
        @RealObject private GeoJsonSource real;
        FeatureCollection features = FeatureCollection.fromFeatures(new java.util.ArrayList<>());

        @Implementation protected void initialize(String id, Object options) { MapboxRenderer.register(real, id, null); }

        @Implementation protected void nativeSetFeatureCollection(FeatureCollection collection) { features = collection; }

        @Implementation protected void nativeSetGeoJsonString(String json) { features = FeatureCollection.fromJson(json); }
    }
}
