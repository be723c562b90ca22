/*
 * Declares search operations: geographic regions, suggestions, searches that answer with ids, with
 * pageable snippets or with pageable full objects, and the search settings. Every operation comes
 * once without and once with CachingOptions.
 */
package com.zendelix.sdk;

import com.zendelix.sdk.api.search.SearchIdListAnswer;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.search.RegionsQuery;
import com.zendelix.sdk.api.search.SearchQuery;
import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.search.GeoRegion;
import com.zendelix.sdk.objects.search.SearchSetting;
import com.zendelix.sdk.objects.search.Suggestion;
import java.util.List;

/**
 * The module interface of {@link com.zendelix.sdk.api.search.SearchApi}.
 */
public interface SearchModule extends BaseModule
{
    BaseRequest<List<GeoRegion>> regions(RegionsQuery query);

    BaseRequest<List<Suggestion>> suggest(SuggestQuery query);

    /**
     * The same SearchQuery drives three result shapes: findIds returns a SearchIdListAnswer, while
     * findOoiSnippets and findOois return PageableRequests whose pager(pageSize) reads the hits
     * page by page.
     */
    BaseRequest<SearchIdListAnswer> findIds(SearchQuery query);

    PageableRequest<OoiSnippet> findOoiSnippets(SearchQuery query);

    PageableRequest<OoiDetailed> findOois(SearchQuery query);

    /**
     * Takes no query, unlike every other search call.
     */
    BaseRequest<List<SearchSetting>> loadSearchSettings();

    BaseRequest<List<GeoRegion>> regions(RegionsQuery query, CachingOptions cachingOptions);

    BaseRequest<List<Suggestion>> suggest(SuggestQuery query, CachingOptions cachingOptions);

    BaseRequest<SearchIdListAnswer> findIds(SearchQuery query, CachingOptions cachingOptions);

    PageableRequest<OoiSnippet> findOoiSnippets(SearchQuery query, CachingOptions cachingOptions);

    PageableRequest<OoiDetailed> findOois(SearchQuery query, CachingOptions cachingOptions);

    BaseRequest<List<SearchSetting>> loadSearchSettings(CachingOptions cachingOptions);
}
