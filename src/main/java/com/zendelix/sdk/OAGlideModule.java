package com.zendelix.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

/**
 * The app's Glide module. Glide's annotation processor generates {@code OAGlide} (the entry point,
 * {@code OAGlide.with(...)}), {@code GlideRequests} and {@code GlideRequest} from it. It registers
 * the SDK's models: {@link OAImage} (offline and local images first, then the image server of the
 * configured API server), static maps, waypoint icons, avalanche danger icons and pluggable bitmaps.
 */
@GlideModule(glideName = "OAGlide")
public final class OAGlideModule extends AppGlideModule {

    /**
     * The loaders are named in full: the build runs Glide's processor on this file alone, before the
     * rest compiles, and javac resolves the imports there but not the method bodies.
     */
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        OAX oax = new OAX(context);
        registry.append(OAImage.class, InputStream.class, new com.zendelix.sdk.utils.glide.OAImageLoaderFactory(oax.image()));
        registry.prepend(OAImage.class, InputStream.class, new com.zendelix.sdk.api.sync.LocalImageDataSource(context));
        registry.append(com.zendelix.sdk.api.staticmap.StaticMapImage.class, InputStream.class,
                new com.zendelix.sdk.api.sync.StaticMapImageLoaderFactory(context, oax.staticMap()));
        registry.append(com.zendelix.sdk.api.sync.WaypointIconLoaderFactory.OAWaypointIcon.class, InputStream.class,
                new com.zendelix.sdk.api.sync.WaypointIconLoaderFactory(oax.platformData()));
        registry.append(com.zendelix.sdk.utils.glide.PluggableBitmapData.class, Bitmap.class,
                com.zendelix.sdk.utils.glide.PluggableBitmapCreatorFactory.INSTANCE);
        registry.append(com.zendelix.sdk.api.avalanchereport.AvalancheIconImage.class, Bitmap.class,
                new com.zendelix.sdk.utils.glide.AvalancheIconLoaderFactory());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
