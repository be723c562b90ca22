// STAND-IN (see MapboxRenderer) for the start of the Mapbox SDK's file source under the host: the SDK locks its cache
// paths on the main thread and finds them in an AsyncTask whose answer, posted to the main looper, unlocks them. A test
// that ends before its looper runs that answer leaves the paths locked for every later test of its sandbox, and the
// next caller of FileSource.getInstance waits for ever. Here the paths are found at once, without the lock.
package com.zendelix.standin.mapbox;

import android.content.Context;

import com.mapbox.mapboxsdk.storage.FileSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.mapbox.mapboxsdk.storage.FileSource", isInAndroidSdk = false)
public class ShadowFileSource
{
    @Implementation
    protected static void initializeFileDirsPaths(Context context)
    {
        String resources = ReflectionHelpers.callStaticMethod(FileSource.class, "getCachePath",
            ClassParameter.from(Context.class, context));
        ReflectionHelpers.setStaticField(FileSource.class, "resourcesCachePath", resources);
        ReflectionHelpers.setStaticField(FileSource.class, "internalCachePath", context.getCacheDir().getAbsolutePath());
    }
}
