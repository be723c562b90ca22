// STAND-IN (see MapboxRenderer) for the native map of a MapView: its camera, style and queries in plain Java.
// The camera is Web Mercator with 512-pixel tiles (times the pixel ratio) over the size the view gives (resizeView), a
// pixel's position wrapped to -180..180 as the native map's;
// camera changes and style loads are reported back to the MapView as the native map does (on the main looper).
package com.zendelix.standin.mapbox;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.Image;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(className = "com.mapbox.mapboxsdk.maps.NativeMapView", isInAndroidSdk = false)
public class ShadowNativeMapView
{
    private static final double TILE_SIZE = 512;
    private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137.0;

    @RealObject private Object real;

    private double latitude, longitude, zoom, bearing, tilt;
    private double[] padding = new double[4];
    private double minZoom = 0, maxZoom = 25.5;
    private int width, height;
    private String styleUri, styleJson;
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    private long annotations;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Object stateCallback()
    {
        return ReflectionHelpers.getField(real, "stateCallback");
    }

    private void report(final String method, final Object... args)
    {
        handler.post(() -> {
            Object callback = stateCallback();
            if (callback == null) {
                return;
            }
            ReflectionHelpers.ClassParameter<?>[] params = new ReflectionHelpers.ClassParameter<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                params[i] = ReflectionHelpers.ClassParameter.from(boolean.class, args[i]);
            }
            ReflectionHelpers.callInstanceMethod(callback, method, params);
        });
    }

    private double scale()
    {
        float ratio = ReflectionHelpers.getField(real, "pixelRatio");
        return TILE_SIZE * Math.pow(2, zoom) * ratio;
    }

    private static double mercatorY(double lat)
    {
        double clamped = Math.max(-85.0511, Math.min(85.0511, lat));
        double phi = Math.toRadians(clamped);
        return (1 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / Math.PI) / 2;
    }

    private static double latitudeOf(double y)
    {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    // view and style

    @Implementation
    public void resizeView(int width, int height) { this.width = width; this.height = height; }

    @Implementation
    public void setStyleUri(String uri)
    {
        styleUri = uri;
        layers.clear();
        sources.clear();
        images.clear();
        // Unlike the native map, no style is fetched or parsed. The layers, sources and images are
        // emptied and both load events are posted at once, even for a null URI, so a style's own
        // layers never appear in getLayers.
        report("onDidFinishLoadingStyle");
        report("onDidFinishLoadingMap");
    }

    @Implementation
    public void setStyleJson(String json) { styleJson = json; setStyleUri(null); }

    @Implementation public String getStyleUri() { return styleUri; }

    @Implementation public String getStyleJson() { return styleJson != null ? styleJson : "{\"version\":8,\"sources\":{},\"layers\":[]}"; }

    @Implementation public List<Layer> getLayers() { return new ArrayList<>(layers); }

    @Implementation
    public Layer getLayer(String id)
    {
        for (Layer layer : layers) {
            if (id != null && id.equals(MapboxRenderer.idOf(layer))) {
                return layer;
            }
        }
        return null;
    }

    @Implementation public void addLayer(Layer layer) { layers.add(layer); }

    @Implementation public void addLayerBelow(Layer layer, String below) { addLayerAt(layer, Math.max(0, layers.indexOf(getLayer(below)))); }

    @Implementation public void addLayerAbove(Layer layer, String above) { addLayerAt(layer, layers.indexOf(getLayer(above)) + 1); }

    @Implementation public void addLayerAt(Layer layer, int index) { layers.add(Math.min(Math.max(index, 0), layers.size()), layer); }

    @Implementation public boolean removeLayer(String id) { return layers.remove(getLayer(id)); }

    @Implementation public boolean removeLayer(Layer layer) { return layers.remove(layer); }

    @Implementation public List<Source> getSources() { return new ArrayList<>(sources.values()); }

    @Implementation public Source getSource(String id) { return sources.get(id); }

    /**
     * A second source with an id already present replaces the first one here, while the native
     * style throws for it.
     */
    @Implementation public void addSource(Source source) { sources.put(MapboxRenderer.idOf(source), source); }

    @Implementation public boolean removeSource(String id) { return sources.remove(id) != null; }

    @Implementation public boolean removeSource(Source source) { return sources.values().remove(source); }

    @Implementation
    public void addImages(Image[] added)
    {
        for (Image image : added) {
            String name = ReflectionHelpers.getField(image, "name");
            // Only the image's size is kept, so getImage returns a blank bitmap rather than the
            // added pixels as the SDK does.
            images.put(name, Bitmap.createBitmap(Math.max(1, (int) ReflectionHelpers.getField(image, "width")),
                    Math.max(1, (int) ReflectionHelpers.getField(image, "height")), Bitmap.Config.ARGB_8888));
        }
    }

    @Implementation public Bitmap getImage(String name) { return images.get(name); }

    @Implementation public void removeImage(String name) { images.remove(name); }

    // camera

    @Implementation
    public CameraPosition getCameraPosition()
    {
        return camera(new LatLng(latitude, longitude), zoom, tilt, bearing);
    }

    private CameraPosition camera(LatLng target, double zoom, double tilt, double bearing)
    {
        return new CameraPosition.Builder().target(target).zoom(zoom).tilt(tilt).bearing(bearing).padding(padding.clone()).build();
    }

    @Implementation
    public void jumpTo(LatLng target, double zoom, double pitch, double bearing, double[] padding)
    {
        setCamera(target, zoom, pitch, bearing, padding);
        report("onCameraDidChange", false);
    }

    @Implementation
    public void easeTo(LatLng target, double zoom, double bearing, double pitch, double[] padding, long duration, boolean easing)
    {
        // The camera moves at once: duration and easing are ignored where the native map animates.
        // Only onCameraDidChange is posted, without the will-change and is-changing events the
        // native map also sends.
        setCamera(target, zoom, pitch, bearing, padding);
        report("onCameraDidChange", true);
    }

    @Implementation
    public void flyTo(LatLng target, double zoom, double bearing, double pitch, double[] padding, long duration)
    {
        setCamera(target, zoom, pitch, bearing, padding);
        report("onCameraDidChange", true);
    }

    private void setCamera(LatLng target, double zoom, double pitch, double bearing, double[] padding)
    {
        if (target != null) {
            latitude = target.getLatitude();
            longitude = target.getLongitude();
        }
        if (!Double.isNaN(zoom) && zoom >= 0) {
            this.zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
        }
        // Pitch is kept as given, without the native map's 60-degree cap.
        if (!Double.isNaN(pitch) && pitch >= 0) {
            tilt = pitch;
        }
        if (!Double.isNaN(bearing) && bearing >= 0) {
            this.bearing = bearing;
        }
        if (padding != null && padding.length == 4) {
            this.padding = padding.clone();
        }
    }

    @Implementation
    public void moveBy(double dx, double dy, long duration)
    {
        LatLng moved = latLngForPixel(new PointF((float) (centerX() - dx), (float) (centerY() - dy)));
        jumpTo(moved, zoom, tilt, bearing, padding);
    }

    @Implementation public double getZoom() { return zoom; }

    /**
     * Focal point and duration are ignored, so the zoom changes about the camera centre at once
     * rather than around the focal point as in the SDK.
     */
    @Implementation public void setZoom(double zoom, PointF focal, long duration) { jumpTo(null, zoom, tilt, bearing, padding); }

    @Implementation public void setMinZoom(double zoom) { minZoom = zoom; }

    @Implementation public double getMinZoom() { return minZoom; }

    @Implementation public void setMaxZoom(double zoom) { maxZoom = zoom; }

    @Implementation public double getMaxZoom() { return maxZoom; }

    @Implementation
    public double getMetersPerPixelAtLatitude(double lat)
    {
        return Math.cos(Math.toRadians(lat)) * EARTH_CIRCUMFERENCE / scale();
    }

    private double centerX() { return padding[0] + (width - padding[0] - padding[2]) / 2.0; }

    private double centerY() { return padding[1] + (height - padding[1] - padding[3]) / 2.0; }

    @Implementation
    public PointF pixelForLatLng(LatLng latLng)
    {
        // Bearing and tilt are left out of this projection, so for a rotated or tilted camera
        // these pixels differ from the native map's.
        double s = scale();
        double x = ((latLng.getLongitude() - longitude) / 360.0) * s;
        double y = (mercatorY(latLng.getLatitude()) - mercatorY(latitude)) * s;
        return new PointF((float) (centerX() + x), (float) (centerY() + y));
    }

    @Implementation
    public LatLng latLngForPixel(PointF pixel)
    {
        double s = scale();
        double lng = longitude + (pixel.x - centerX()) / s * 360.0;
        double lat = latitudeOf(mercatorY(latitude) + (pixel.y - centerY()) / s);
        return new LatLng(lat, lng).wrap();
    }

    @Implementation
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] insets, double bearing, double pitch)
    {
        // The fit also ignores the bearing and pitch, which the native map takes into account.
        double w = Math.max(1, width - insets[0] - insets[2]);
        double h = Math.max(1, height - insets[1] - insets[3]);
        double dx = Math.max(1e-9, (bounds.getLonEast() - bounds.getLonWest()) / 360.0);
        double dy = Math.max(1e-9, mercatorY(bounds.getLatSouth()) - mercatorY(bounds.getLatNorth()));
        float ratio = ReflectionHelpers.getField(real, "pixelRatio");
        double fitZoom = Math.log(Math.min(w / dx, h / dy) / (TILE_SIZE * ratio)) / Math.log(2);
        LatLng center = new LatLng(latitudeOf((mercatorY(bounds.getLatSouth()) + mercatorY(bounds.getLatNorth())) / 2),
                (bounds.getLonWest() + bounds.getLonEast()) / 2);
        return camera(center, Math.max(minZoom, Math.min(maxZoom, fitZoom)), pitch, bearing);
    }

    // queries

    @Implementation
    public List<Feature> queryRenderedFeatures(PointF point, String[] layerIds, Expression filter)
    {
        return queryRenderedFeatures(new RectF(point.x - 1, point.y - 1, point.x + 1, point.y + 1), layerIds, filter);
    }

    /** The features of GeoJSON sources drawn by the given layers (all if none) that have a point inside the box. */
    @Implementation
    public List<Feature> queryRenderedFeatures(RectF box, String[] layerIds, Expression filter)
    {
        // The filter is ignored and only GeoJSON sources count. A feature hits only when a vertex
        // of a point, line or multipoint lies inside the box, whereas the native map tests the
        // drawn shapes, so polygons and line segments between vertices are never found here.
        List<String> wanted = layerIds != null && layerIds.length > 0 ? Arrays.asList(layerIds) : null;
        List<Feature> hits = new ArrayList<>();
        List<Layer> topFirst = new ArrayList<>(layers);
        java.util.Collections.reverse(topFirst);
        for (Layer layer : topFirst) {
            if (wanted != null && !wanted.contains(MapboxRenderer.idOf(layer))) {
                continue;
            }
            Source source = sources.get(MapboxRenderer.sourceIdOf(layer));
            if (!(source instanceof GeoJsonSource)) {
                continue;
            }
            StyleObjectShadows.ShadowGeoJsonSource data = Shadow.extract(source);
            for (Feature feature : data.features.features()) {
                if (!hits.contains(feature) && hits(feature.geometry(), box)) {
                    hits.add(feature);
                }
            }
        }
        return hits;
    }

    /** Annotations (Mapbox's marker API) get ids, nothing else is kept: a tap finds none and falls through to the map's features. */
    @Implementation public long addMarker(com.mapbox.mapboxsdk.annotations.Marker marker) { return ++annotations; }

    @Implementation
    public long[] addMarkers(List<com.mapbox.mapboxsdk.annotations.Marker> markers)
    {
        long[] ids = new long[markers.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ++annotations;
        }
        return ids;
    }

    @Implementation public long[] queryPointAnnotations(RectF box) { return new long[0]; }

    @Implementation public long[] queryShapeAnnotations(RectF box) { return new long[0]; }

    private boolean hits(Geometry geometry, RectF box)
    {
        List<Point> points;
        if (geometry instanceof Point) {
            points = java.util.Collections.singletonList((Point) geometry);
        } else if (geometry instanceof LineString) {
            points = ((LineString) geometry).coordinates();
        } else if (geometry instanceof MultiPoint) {
            points = ((MultiPoint) geometry).coordinates();
        } else {
            return false;
        }
        for (Point point : points) {
            PointF pixel = pixelForLatLng(new LatLng(point.latitude(), point.longitude()));
            if (box.contains(pixel.x, pixel.y)) {
                return true;
            }
        }
        return false;
    }
}
