/*
 * Declares the filter queries a module offers: a FilterQuery yields the matching ids as one
 * request, or snippets and detailed objects as pageable requests, while filter settings are loaded
 * by FilterType, category and quantity format. Every call has a second overload that also takes
 * CachingOptions.
 */
package com.zendelix.sdk;

import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.filter.FilterType;
import com.zendelix.sdk.api.search.SearchIdListAnswer;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import java.util.List;

/**
 * The module interface of {@link com.zendelix.sdk.api.filter.FilterApi}.
 */
public interface FilterModule extends BaseModule
{
    BaseRequest<SearchIdListAnswer> findIds(FilterQuery query);

    BaseRequest<SearchIdListAnswer> findIds(FilterQuery query, CachingOptions cachingOptions);

    /**
     * Unlike findIds, the snippet and detailed searches return a PageableRequest instead of a
     * BaseRequest.
     */
    PageableRequest<OoiSnippet> findOoiSnippets(FilterQuery query);

    PageableRequest<OoiSnippet> findOoiSnippets(FilterQuery query, CachingOptions cachingOptions);

    PageableRequest<OoiDetailed> findOois(FilterQuery query);

    PageableRequest<OoiDetailed> findOois(FilterQuery query, CachingOptions cachingOptions);

    /**
     * The settings come back as a list of FilterSetting for the given type and category.
     */
    BaseRequest<List<FilterSetting>> loadFilterSettings(FilterType type, String category, FilterQuery.QuantityFormat quantityFormat);

    BaseRequest<List<FilterSetting>> loadFilterSettings(FilterType type, String category, FilterQuery.QuantityFormat quantityFormat, CachingOptions cachingOptions);
}
