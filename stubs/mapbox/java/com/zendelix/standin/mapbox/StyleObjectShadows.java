// STAND-IN (see MapboxRenderer): the ids of style layers and sources, the layers' layout properties (their visibility)
// and the features of GeoJSON sources, which the native peers of these SDK objects would keep. (A shadow of a subclass
// extends the shadow of its superclass.)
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

import java.util.HashMap;
import java.util.Map;

public final class StyleObjectShadows
{
    private StyleObjectShadows() {}

    @Implements(value = Layer.class, isInAndroidSdk = false)
    public static class ShadowLayer
    {
        @RealObject protected Layer real;

        private final Map<String, Object> layout = new HashMap<>();

        @Implementation protected String nativeGetId() { return MapboxRenderer.idOf(real); }

        @Implementation protected String nativeGetSourceId() { return MapboxRenderer.sourceIdOf(real); }

        /**
         * Only records the value in a map that nativeGetVisibility reads back; the SDK hands
         * layout properties to the native layer, which restyles the map.
         */
        @Implementation protected void nativeSetLayoutProperty(String name, Object value) { layout.put(name, value); }

        /** A layer is visible until its visibility is set. */
        @Implementation protected Object nativeGetVisibility() { return layout.getOrDefault("visibility", "visible"); }
    }

    @Implements(value = SymbolLayer.class, isInAndroidSdk = false)
    public static class ShadowSymbolLayer extends ShadowLayer
    {

        @Implementation protected void initialize(String id, String sourceId) { MapboxRenderer.register(real, id, sourceId); }
    }

    @Implements(value = LineLayer.class, isInAndroidSdk = false)
    public static class ShadowLineLayer extends ShadowLayer
    {

        @Implementation protected void initialize(String id, String sourceId) { MapboxRenderer.register(real, id, sourceId); }
    }

    @Implements(value = CircleLayer.class, isInAndroidSdk = false)
    public static class ShadowCircleLayer extends ShadowLayer
    {

        @Implementation protected void initialize(String id, String sourceId) { MapboxRenderer.register(real, id, sourceId); }
    }

    @Implements(value = FillLayer.class, isInAndroidSdk = false)
    public static class ShadowFillLayer extends ShadowLayer
    {

        @Implementation protected void initialize(String id, String sourceId) { MapboxRenderer.register(real, id, sourceId); }
    }

    @Implements(value = RasterLayer.class, isInAndroidSdk = false)
    public static class ShadowRasterLayer extends ShadowLayer
    {

        @Implementation protected void initialize(String id, String sourceId) { MapboxRenderer.register(real, id, sourceId); }
    }

    @Implements(value = Source.class, isInAndroidSdk = false)
    public static class ShadowSource
    {
        @RealObject protected Source real;

        @Implementation protected String nativeGetId() { return MapboxRenderer.idOf(real); }
    }

    @Implements(value = RasterSource.class, isInAndroidSdk = false)
    public static class ShadowRasterSource extends ShadowSource
    {

        /**
         * The tiles and tile size are ignored and no source id is kept, whereas the SDK passes
         * both to its native raster source.
         */
        @Implementation protected void initialize(String id, Object tiles, int tileSize) { MapboxRenderer.register(real, id, null); }
    }

    @Implements(value = VectorSource.class, isInAndroidSdk = false)
    public static class ShadowVectorSource extends ShadowSource
    {

        @Implementation protected void initialize(String id, Object tiles) { MapboxRenderer.register(real, id, null); }
    }

    /** A GeoJSON source keeps the features it was given; queries read them. */
    @Implements(value = GeoJsonSource.class, isInAndroidSdk = false)
    public static class ShadowGeoJsonSource extends ShadowSource
    {
        FeatureCollection features = FeatureCollection.fromFeatures(new java.util.ArrayList<>());

        /**
         * The options (clustering, tolerance, zoom range) are ignored here; the SDK passes them to
         * its native GeoJSON source.
         */
        @Implementation protected void initialize(String id, Object options) { MapboxRenderer.register(real, id, null); }

        @Implementation protected void nativeSetFeatureCollection(FeatureCollection collection) { features = collection; }

        @Implementation protected void nativeSetGeoJsonString(String json) { features = FeatureCollection.fromJson(json); }

        /** One feature, as the location component's source sets its position (a tap on the marker finds it). */
        @Implementation protected void nativeSetFeature(com.mapbox.geojson.Feature feature) { features = FeatureCollection.fromFeature(feature); }
    }
}
