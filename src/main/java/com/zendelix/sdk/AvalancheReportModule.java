/*
 * Declares the SDK's avalanche report calls. One query yields either a list of ids as a single
 * BaseRequest, or snippets or full reports as PageableRequests. Each call also comes in a form
 * that takes caching options.
 */
package com.zendelix.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;

/**
 * The module interface of {@link com.zendelix.sdk.api.avalanchereport.AvalancheReportApi}.
 */
public interface AvalancheReportModule extends BaseModule
{
    /**
     * Only the id list comes as a plain, non-pageable request, and nothing is loaded until the
     * returned request is run.
     */
    BaseRequest<IdListResponse> loadAvalancheReportIds(@NonNull AvalancheReportQuery query);

    PageableRequest<AvalancheReportSnippet> loadAvalancheReportSnippets(@NonNull AvalancheReportQuery query);

    PageableRequest<AvalancheReport> loadAvalancheReports(@NonNull AvalancheReportQuery query);

    /**
     * The query must not be null, while null caching options are allowed.
     */
    BaseRequest<IdListResponse> loadAvalancheReportIds(@NonNull AvalancheReportQuery query, @Nullable CachingOptions cachingOptions);

    PageableRequest<AvalancheReportSnippet> loadAvalancheReportSnippets(@NonNull AvalancheReportQuery query, @Nullable CachingOptions cachingOptions);

    PageableRequest<AvalancheReport> loadAvalancheReports(@NonNull AvalancheReportQuery query, @Nullable CachingOptions cachingOptions);
}
