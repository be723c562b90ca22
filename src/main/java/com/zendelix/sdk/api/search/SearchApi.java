/*
 * Serves region, suggestion and full searches, plus the search settings that full searches depend
 * on. findIds first loads the settings, then merges the default filter values of the ALL setting
 * into the caller's query, sends the search, and records on the answer the query that was actually
 * used. findOoiSnippets and findOois page through results: for each block they ask findIds for
 * ids, then load the entities for those ids from the contents module. Each one-argument method
 * delegates with null caching options; only loadSearchSettings puts in its own default.
 */
package com.zendelix.sdk.api.search;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ContentsModule;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.SearchModule;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.filter.FilterValue;
import com.zendelix.sdk.objects.filter.Parameter;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.search.GeoRegion;
import com.zendelix.sdk.objects.search.SearchSetting;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

public class SearchApi extends BaseApi implements SearchModule {

    public SearchApi(OABase oa, Configuration configuration) {
        super(oa, configuration);
    }

    @Override
    public BaseRequest<List<GeoRegion>> regions(RegionsQuery query) {
        return regions(query, null);
    }

    @Override
    public BaseRequest<List<Suggestion>> suggest(SuggestQuery query) {
        return suggest(query, null);
    }

    @Override
    public BaseRequest<SearchIdListAnswer> findIds(SearchQuery query) {
        return findIds(query, null);
    }

    @Override
    public PageableRequest<OoiSnippet> findOoiSnippets(SearchQuery query) {
        return findOoiSnippets(query, null);
    }

    @Override
    public PageableRequest<OoiDetailed> findOois(SearchQuery query) {
        return findOois(query, null);
    }

    @Override
    public BaseRequest<List<SearchSetting>> loadSearchSettings() {
        return loadSearchSettings(null);
    }

    @Override
    public BaseRequest<List<GeoRegion>> regions(RegionsQuery query, CachingOptions cachingOptions) {
        Request request = createRegionsRequest(query);
        // Null caching options are handed to createBaseRequest unchanged, and the same holds for
        // suggest.
        return createBaseRequest(request, new TypeReference<Response<ContentsAnswer<GeoRegion>, GeoRegion>>() {
        }, cachingOptions);
    }

    @Override
    public BaseRequest<List<Suggestion>> suggest(SuggestQuery query, CachingOptions cachingOptions) {
        Request request = createSuggestRequest(query);
        return createBaseRequest(request, new TypeReference<Response<ContentsAnswer<Suggestion>, Suggestion>>() {
        }, cachingOptions);
    }

    @Override
    public BaseRequest<SearchIdListAnswer> findIds(final SearchQuery query, final CachingOptions cachingOptions) {
        // We have to load the settings first so we can fill the query with the default filterset
        BaseRequest<List<SearchSetting>> searchSettingsRequest = this.loadSearchSettings(cachingOptions);

        // The search request is built only inside with(), once the settings list has arrived, so
        // the parameters sent depend on the loaded settings.
        return new ChainedRequest<List<SearchSetting>, SearchIdListAnswer>(searchSettingsRequest) {
            @Override
            public BaseRequest<SearchIdListAnswer> with(List<SearchSetting> searchSettings) {
                // prepareQuery returns either the caller's query itself or a query rebuilt through
                // newBuilder with default filter values added.
                SearchQuery ultimateQuery = prepareQuery(query, searchSettings);

                Request request = createSearchRequest(ultimateQuery);
                BaseRequest<List<SearchIdListAnswer>> baseRequest = createBaseRequest(request,
                        new TypeReference<Response<SearchIdListAnswer, SearchIdListAnswer>>() {
                        }, cachingOptions);

                // The search response carries one SearchIdListAnswer, and the list result is
                // reduced to that single entry.
                BaseRequest<SearchIdListAnswer> singleResultRequest = RequestFactory.createSingleResultRequest(baseRequest);

                return new TransformRequest<SearchIdListAnswer, SearchIdListAnswer>(singleResultRequest) {

                    @Override
                    public SearchIdListAnswer to(SearchIdListAnswer data) {
                        // Records ultimateQuery on the answer, so callers can see which default
                        // filters were sent along with their own parameters.
                        return data.newBuilder()
                                .usedQuery(ultimateQuery)
                                .build();
                    }
                };
            }
        };
    }

    @Override
    public PageableRequest<OoiSnippet> findOoiSnippets(final SearchQuery query, final CachingOptions cachingOptions) {
        // query.getCount() is passed as the pager's count. For each block the id provider calls
        // findIds with a block query for that offset and count, and the data provider receives the
        // returned ids. Because every block goes through findIds, the settings are requested again
        // for each block under the same settings tag.
        return RequestFactory.createChainedPagerRequest(query.getCount(),

                // Where to load the entities
                new Pager.DataProvider<OoiSnippet>() {
                    @Override
                    public BaseRequest<List<OoiSnippet>> provideRequest(List<String> ids) {
                        // Entities are loaded with the same caching options as the id search.
                        return getContentsModule().loadOoiSnippets(ids, cachingOptions);
                    }
                },

                // Where to load the ids
                new Pager.IdProvider<SearchIdListAnswer>() {
                    @Override
                    public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                        return findIds(query.newBlockQuery(offset, count), cachingOptions);
                    }
                }
        );
    }

    @Override
    public PageableRequest<OoiDetailed> findOois(final SearchQuery query, final CachingOptions cachingOptions) {
        // Uses the same paging scheme as findOoiSnippets, but each block of ids is resolved to
        // detailed objects through loadOois.
        return RequestFactory.createChainedPagerRequest(query.getCount(),

                // Where to load the entities
                new Pager.DataProvider<OoiDetailed>() {
                    @Override
                    public BaseRequest<List<OoiDetailed>> provideRequest(List<String> ids) {
                        return getContentsModule().loadOois(ids, cachingOptions);
                    }
                },

                // Where to load the ids
                new Pager.IdProvider<SearchIdListAnswer>() {
                    @Override
                    public BaseRequest<SearchIdListAnswer> provideRequest(int offset, int count) {
                        return findIds(query.newBlockQuery(offset, count), cachingOptions);
                    }
                }
        );
    }

    @Override
    public BaseRequest<List<SearchSetting>> loadSearchSettings(CachingOptions cachingOptions) {
        if (cachingOptions == null) {
            // When the caller gives no options, settings use maxStale of one day with policy
            // UPDATE.
            cachingOptions = getSearchSettingsDefaultCachingOptions();
        }

        // The fixed tag of class name plus ":settings" is set on caller options too, so every
        // settings load carries the same tag whatever options the search was called with.
        cachingOptions = cachingOptions.newBuilder()
                .tag(SearchApi.class.getName() + ":" + "settings")
                .build();

        Request request = createSearchSettingsRequest();
        return createBaseRequest(request, new TypeReference<Response<ContentsAnswer<SearchSetting>, SearchSetting>>() {
        }, cachingOptions);
    }

    private ContentsModule getContentsModule() {
        // The contents module is taken from the OA instance, and this API's configuration is set
        // on it before each use, so entity loads run with the same configuration as the search.
        ContentsModule contentsApi = getOA().contents();
        contentsApi.setConfiguration(getConfiguration());
        return contentsApi;
    }

    private Request createRegionsRequest(RegionsQuery query) {
        UriBuilder uriBuilderWithParams = query.appendAsParams(getBaseUriBuilder()
                .appendPath("geosearch")
                .appendPath("regions"));

        return createHttpGet(uriBuilderWithParams);
    }

    private Request createSuggestRequest(SuggestQuery query) {
        UriBuilder uriBuilderWithParams = query.appendAsParams(getBaseUriBuilder().appendPath("suggest"));

        return createHttpGet(uriBuilderWithParams);
    }

    /**
     * Returns query as it is when no setting has type ALL, or when every default-bearing filter
     * was already set or removed by the caller.
     */
    private SearchQuery prepareQuery(SearchQuery query, List<SearchSetting> searchSettings) {
        SearchQuery ultimateQuery = query;

        // Collect the filter settings of the default filterset
        List<FilterSetting> filterSettings = new ArrayList<>();
        // Only the first setting of type ALL supplies filters; any later ALL settings are ignored.
        for (SearchSetting setting : searchSettings) {
            if (setting.getType() == SearchSetting.Type.ALL) {
                filterSettings.addAll(setting.getFilterSettings());
                break;
            }
        }

        for (FilterSetting filterSetting : filterSettings) {
            // This is computed once per filter, before any default is added, so adding the first
            // value of a multi-value filter does not count as a caller setting and block the
            // remaining defaults. For example, an untouched multi-value filter with defaults A and
            // B gets both A and B, while an untouched single-value filter with defaults x and y
            // gets only x.
            boolean setOrRemovedByCaller = ultimateQuery.getRemovedParameters().contains(filterSetting.getName()) || ultimateQuery.getParameters().containsKey(filterSetting.getName());
            for (FilterValue filterValue : filterSetting.getUI().getValues()) {
                if (filterValue.isDefault()) {
                    if (!setOrRemovedByCaller) {

                        if (filterSetting.getFilter().getType() == Parameter.Type.MULTI_VALUE) {
                            // Each default value is added through a fresh builder, and the query
                            // is rebuilt once per added value.
                            ultimateQuery = ultimateQuery.newBuilder()
                                    .addMultiValueParameterValue(filterSetting.getName(), filterValue.getValue())
                                    .build();
                        } else {
                            // Single-value filters only take the first default value
                            ultimateQuery = ultimateQuery.newBuilder()
                                    .set(filterSetting.getName(), filterValue.getValue())
                                    .build();
                            // The break stops further defaults for this filter.
                            break;
                        }
                    }
                }
            }
        }

        return ultimateQuery;
    }

    private Request createSearchRequest(SearchQuery query) {
        UriBuilder uriBuilderWithParams = query.appendAsParams(getBaseUriBuilder().appendPath("search"));

        return createHttpGet(uriBuilderWithParams);
    }

    private Request createSearchSettingsRequest() {
        UriBuilder builder = getBaseUriBuilder()
                .appendPath("search")
                .appendPath("params");

        return createHttpGet(builder);
    }

    @Override
    public CachingOptions getDefaultCachingOptions() {
        // These are the general defaults: maxStale of 15 minutes (900 seconds) with policy UPDATE.
        return CachingOptions.builder()
                .maxStale((int) TimeUnit.MINUTES.toSeconds(15))
                .policy(CachingOptions.Policy.UPDATE)
                .build();
    }

    private CachingOptions getSearchSettingsDefaultCachingOptions() {
        // loadSearchSettings uses this when the caller gives no options: maxStale of 86400 seconds
        // with policy UPDATE, which is longer than the 15-minute general default.
        return CachingOptions.builder()
                .maxStale((int) TimeUnit.DAYS.toSeconds(1))
                .policy(CachingOptions.Policy.UPDATE)
                .build();
    }

}
