// STAND-IN (see MapboxRenderer): the native renderer behind Mapbox's MapSnapshotter can't load here, so a started
// snapshot comes back as an empty bitmap of the asked size (times the pixel ratio) through the SDK's own
// onSnapshotReady, which adds the overlays and calls the app's callback on the main thread. Nothing is drawn.
package com.zendelix.standin.mapbox;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.snapshotter.MapSnapshot;
import com.mapbox.mapboxsdk.snapshotter.MapSnapshotter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = MapSnapshotter.class, isInAndroidSdk = false)
public class ShadowMapSnapshotter
{
    @RealObject private MapSnapshotter real;

    @Implementation
    protected void nativeStart()
    {
        MapSnapshotter.Options options = ReflectionHelpers.getField(real, "options");
        float ratio = options.getPixelRatio() > 0 ? options.getPixelRatio() : 1f;
        Bitmap bitmap = Bitmap.createBitmap(Math.round(options.getWidth() * ratio), Math.round(options.getHeight() * ratio),
                Bitmap.Config.ARGB_8888);
        MapSnapshot snapshot = ReflectionHelpers.callConstructor(MapSnapshot.class, ClassParameter.from(long.class, 0L),
                ClassParameter.from(Bitmap.class, bitmap), ClassParameter.from(String[].class, new String[0]),
                ClassParameter.from(boolean.class, false));
        ReflectionHelpers.callInstanceMethod(real, "onSnapshotReady", ClassParameter.from(MapSnapshot.class, snapshot));
    }
}
