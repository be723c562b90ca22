/*
 * Builds static map image urls and sets how long their responses may be cached. The host comes
 * from the image server derived from the configured API server. The path continues with
 * "staticmap", the object id, a size segment and a final ".png" or ".jpg" segment. Non-numeric or
 * null ids get no url.
 */
package com.zendelix.sdk.api.staticmap;

import androidx.annotation.Nullable;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.StaticMapModule;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.image.BaseImageOptions;
import com.zendelix.sdk.api.image.ImgOAStatic;
import com.zendelix.sdk.utils.UriBuilder;

/**
 * Static map images on the image server: {@code https://{imgHost}/staticmap/{ooiId}/{size}/.png|.jpg},
 * with the same host and size segment as {@link ImgOAStatic}.
 */
public class StaticMapApi
    extends BaseApi
    implements StaticMapModule
{
    public StaticMapApi(OABase oa, Configuration configuration)
    {
        super(oa, configuration);
    }

    @Nullable
    @Override
    public String getStaticMapUrl(@Nullable String ooiId, @Nullable BaseImageOptions options)
    {
        // Only objects known to the server (numeric ids) have a static map.
        if (ooiId == null || !ooiId.matches("[0-9]+")) {
            return null;
        }

        UriBuilder builder = new UriBuilder()
            .scheme("https")
            .authority(ImgOAStatic.ApiImageServer.from(getConfiguration().getApiServer()).value())
            .appendPath("staticmap")
            .appendPath(ooiId);
        if (options != null && options.mSize != null) {
            // For example, id "123" with maintainAspectWidth(300) gives the segment "300x", so the
            // url ends in /staticmap/123/300x/.jpg.
            builder.appendPath(options.mSize.value());
        } else {
            // With no size, an empty segment keeps the extension in the same path position.
            builder.appendEmptyPathSegment();
        }

        return builder.appendPath(options != null && options.mEnableAlpha ? ".png" : ".jpg")
            .build()
            .toString();
    }

    @Override
    public CachingOptions getDefaultCachingOptions()
    {
        return CachingOptions.builder()
            .maxStale(60 * 60 * 24 * 28)
            .build();
    }
}
