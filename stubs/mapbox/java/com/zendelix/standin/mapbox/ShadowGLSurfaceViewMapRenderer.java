// STAND-IN (see MapboxRenderer): there is no GL surface under Robolectric, so the map's renderer is told once, when
// the map starts, that its surface exists - as the GL thread would - which lets the MapView create its map.
package com.zendelix.standin.mapbox;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@Implements(className = "com.mapbox.mapboxsdk.maps.renderer.glsurfaceview.GLSurfaceViewMapRenderer", isInAndroidSdk = false)
public class ShadowGLSurfaceViewMapRenderer
{
    @RealObject private Object real;
    private boolean surfaceCreated;

    @Implementation
    public void onStart()
    {
        if (!surfaceCreated) {
            surfaceCreated = true;
            new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(real, "onSurfaceCreated",
                    ReflectionHelpers.ClassParameter.from(GL10.class, null),
                    ReflectionHelpers.ClassParameter.from(EGLConfig.class, null)));
        }
    }
}
