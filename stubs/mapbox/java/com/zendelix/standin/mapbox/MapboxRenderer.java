// STAND-IN for the native part of the Mapbox Maps SDK 9.2.1 (libmapbox-gl.so), which can't load on this machine.
// Under Robolectric (instrumentedPackages=com.mapbox.mapboxsdk) the SDK's native methods become no-ops; the shadows in
// this folder give the few that the app needs plain Java behaviour: the camera (Web Mercator maths for the view's
// size), the style's sources and layers with their ids, GeoJSON features, images, and rendered-feature queries by
// screen position. Nothing is drawn. install() replaces the SDK's library loader, so no native library is loaded.
package com.zendelix.standin.mapbox;

import com.mapbox.mapboxsdk.LibraryLoader;

import java.util.Map;
import java.util.WeakHashMap;

public final class MapboxRenderer
{
    /** Id and source id of each layer and source object (their native peers would hold them). */
    static final Map<Object, String[]> IDS = new WeakHashMap<>();

    private MapboxRenderer() {}

    /** Lets the SDK start without its native library (MapView, Mapbox.getInstance call LibraryLoader.load()). */
    public static void install()
    {
        LibraryLoader.setLibraryLoader(new LibraryLoader()
        {
            @Override
            public void load(String name)
            {
                // the shadows stand in for the native library
            }
        });
    }

    static void register(Object object, String id, String sourceId)
    {
        IDS.put(object, new String[] { id, sourceId });
    }

    static String idOf(Object object)
    {
        String[] ids = IDS.get(object);
        return ids != null ? ids[0] : null;
    }

    static String sourceIdOf(Object object)
    {
        String[] ids = IDS.get(object);
        return ids != null ? ids[1] : null;
    }
}
