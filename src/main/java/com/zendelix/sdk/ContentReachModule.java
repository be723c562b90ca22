package com.zendelix.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.contentreach.ContentReachAspect;
import com.zendelix.sdk.objects.contentreach.ContentReachReport;
import java.util.List;

/**
 * The module interface of {@link com.zendelix.sdk.api.contentreach.ContentReachApi}.
 */
public interface ContentReachModule extends BaseModule
{
    BaseRequest<Boolean> track(List<ContentReachAspect> aspects);

    BaseRequest<ContentReachReport> loadReport(String id);

    BaseRequest<ContentReachReport> loadReport(String id, CachingOptions cachingOptions);


    /**
     * Loads reach reports before (or instead of) the remote source; {@code skipDataSource} is the
     * source to fall back to, or null.
     */
    interface DataSource
    {
        BaseRequest<ContentReachReport> loadReport(@Nullable DataSource skipDataSource, @NonNull String id, @Nullable CachingOptions cachingOptions);
    }
}
