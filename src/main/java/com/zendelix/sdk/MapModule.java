/*
 * Declares what can be loaded for a map area described by a MapQuery: alerts and audio guides,
 * each either as an id list or as detailed objects, plus image and webcam snippets returned as
 * lists. Every load comes in a pair, the second overload adding CachingOptions that may be null,
 * while the query is marked non-null throughout.
 */
package com.zendelix.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.map.MapQuery;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import java.util.List;

/**
 * The module interface of {@link com.zendelix.sdk.api.map.MapApi}: content to draw in a map area.
 */
public interface MapModule extends BaseModule
{
    /**
     * Alerts come either as an IdListResponse of ids or, through loadAlerts, as full OoiDetailed
     * objects for the same query.
     */
    BaseRequest<IdListResponse> loadAlertsIds(@NonNull MapQuery query);

    BaseRequest<IdListResponse> loadAlertsIds(@NonNull MapQuery query, @Nullable CachingOptions cachingOptions);

    BaseRequest<List<OoiDetailed>> loadAlerts(@NonNull MapQuery query);

    BaseRequest<List<OoiDetailed>> loadAlerts(@NonNull MapQuery query, @Nullable CachingOptions cachingOptions);

    BaseRequest<IdListResponse> loadAudioGuideIds(@NonNull MapQuery query);

    BaseRequest<IdListResponse> loadAudioGuideIds(@NonNull MapQuery query, @Nullable CachingOptions cachingOptions);

    BaseRequest<List<OoiDetailed>> loadAudioGuides(@NonNull MapQuery query);

    BaseRequest<List<OoiDetailed>> loadAudioGuides(@NonNull MapQuery query, @Nullable CachingOptions cachingOptions);

    /**
     * Images and webcams have no id-only variant; they are returned directly as snippets.
     */
    BaseRequest<List<ImageSnippet>> loadImageSnippets(@NonNull MapQuery query);

    BaseRequest<List<ImageSnippet>> loadImageSnippets(@NonNull MapQuery query, @Nullable CachingOptions cachingOptions);

    BaseRequest<List<WebcamSnippet>> loadWebcamSnippets(@NonNull MapQuery query);

    BaseRequest<List<WebcamSnippet>> loadWebcamSnippets(@NonNull MapQuery query, @Nullable CachingOptions cachingOptions);
}
