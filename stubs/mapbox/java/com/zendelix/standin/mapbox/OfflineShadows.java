// STAND-IN (see MapboxRenderer) for the native offline database of the Mapbox SDK (OfflineManager, OfflineRegion): the
// regions live in memory with their definition and metadata; listing, status, metadata updates and deleting work on that
// store. A region set active completes at once with the tile count of its pyramid (bounds x zoom range); no tile is
// fetched (nothing is drawn here), so the downloaded size is 0 bytes. The SDK's own Java wrappers post every answer to
// the main looper, as with the native library.
package com.zendelix.standin.mapbox;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionDefinition;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.storage.FileSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.LinkedHashMap;
import java.util.Map;

public final class OfflineShadows
{
    private OfflineShadows() {}

    /** The regions of the offline database, by id. */
    static final Map<Long, OfflineRegion> REGIONS = new LinkedHashMap<>();

    private static long nextId = 1;

    @Implements(className = "com.mapbox.mapboxsdk.offline.OfflineManager", isInAndroidSdk = false)
    public static class ShadowOfflineManager
    {
        @Resetter
        public static void reset()
        {
            REGIONS.clear();
            nextId = 1;
        }

        @Implementation
        protected void createOfflineRegion(FileSource fileSource, OfflineRegionDefinition definition, byte[] metadata,
            OfflineManager.CreateOfflineRegionCallback callback)
        {
            OfflineRegion region = ReflectionHelpers.callConstructor(OfflineRegion.class,
                ClassParameter.from(long.class, 0L), ClassParameter.from(FileSource.class, fileSource),
                ClassParameter.from(long.class, nextId++), ClassParameter.from(OfflineRegionDefinition.class, definition),
                ClassParameter.from(byte[].class, metadata));
            REGIONS.put(region.getID(), region);
            callback.onCreate(region);
        }

        @Implementation
        protected void listOfflineRegions(FileSource fileSource, OfflineManager.ListOfflineRegionsCallback callback)
        {
            callback.onList(REGIONS.values().toArray(new OfflineRegion[0]));
        }
    }

    @Implements(className = "com.mapbox.mapboxsdk.offline.OfflineRegion", isInAndroidSdk = false)
    public static class ShadowOfflineRegion
    {
        @RealObject private OfflineRegion real;

        private OfflineRegion.OfflineRegionObserver observer;
        private long completedTiles;

        /** The number of tiles of the region's pyramid (512-pixel tiles, so one zoom level below the 256-pixel scheme). */
        private long requiredTiles()
        {
            OfflineRegionDefinition definition = real.getDefinition();
            LatLngBounds bounds = definition.getBounds();
            long count = 0;
            for (int zoom = (int) Math.floor(definition.getMinZoom()); zoom <= Math.ceil(definition.getMaxZoom()); zoom++) {
                double tiles = Math.pow(2, Math.max(0, zoom - 1));
                long columns = (long) (Math.floor(tiles * (bounds.getLonEast() + 180) / 360) - Math.floor(tiles * (bounds.getLonWest() + 180) / 360)) + 1;
                long rows = (long) (Math.floor(tiles * mercatorY(bounds.getLatSouth())) - Math.floor(tiles * mercatorY(bounds.getLatNorth()))) + 1;
                count += columns * rows;
            }
            return count;
        }

        private static double mercatorY(double lat)
        {
            double phi = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat)));
            return (1 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / Math.PI) / 2;
        }

        private OfflineRegionStatus status(int state)
        {
            long required = requiredTiles();
            return ReflectionHelpers.callConstructor(OfflineRegionStatus.class, ClassParameter.from(int.class, state),
                ClassParameter.from(long.class, completedTiles), ClassParameter.from(long.class, 0L),
                ClassParameter.from(long.class, completedTiles), ClassParameter.from(long.class, 0L),
                ClassParameter.from(long.class, required), ClassParameter.from(boolean.class, true));
        }

        @Implementation
        protected void setOfflineRegionObserver(OfflineRegion.OfflineRegionObserver observer)
        {
            this.observer = observer;
        }

        @Implementation
        protected void setOfflineRegionDownloadState(int state)
        {
            if (state == OfflineRegion.STATE_ACTIVE) {
                completedTiles = requiredTiles();
                if (observer != null) {
                    observer.onStatusChanged(status(state));
                }
            }
        }

        @Implementation
        protected void getOfflineRegionStatus(OfflineRegion.OfflineRegionStatusCallback callback)
        {
            callback.onStatus(status(OfflineRegion.STATE_INACTIVE));
        }

        @Implementation
        protected void updateOfflineRegionMetadata(byte[] metadata, OfflineRegion.OfflineRegionUpdateMetadataCallback callback)
        {
            callback.onUpdate(metadata);
        }

        @Implementation
        protected void deleteOfflineRegion(OfflineRegion.OfflineRegionDeleteCallback callback)
        {
            REGIONS.remove(real.getID());
            callback.onDelete();
        }
    }
}
