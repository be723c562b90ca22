package com.zendelix.sdk;

import androidx.annotation.Nullable;

import com.zendelix.sdk.api.image.BaseImageOptions;

/**
 * The module interface of {@link com.zendelix.sdk.api.staticmap.StaticMapApi}.
 */
public interface StaticMapModule extends BaseModule
{
    /**
     * The url of the static map image of an object, or null if it has none.
     */
    @Nullable
    String getStaticMapUrl(@Nullable String ooiId, @Nullable BaseImageOptions options);
}
