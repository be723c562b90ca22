/*
 * Answers community content queries by first fetching the matching ids and then loading the
 * objects for those ids through the contents module. Every id lookup ends in loadIds, which asks
 * the DataSource from the configuration first and falls back to the inner RemoteDataSource, an
 * HTTP GET on the owner's content endpoint. The paged loaders for generic objects, tours,
 * conditions, comments and baskets each build a chained pager that requests id blocks through the
 * matching id method and turns each id list into snippets or detailed objects. The single-argument
 * overloads forward null caching options.
 */
package com.zendelix.sdk.api.community;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityModule;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ContentsModule;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.List;

import okhttp3.Request;

public class CommunityApi extends BaseApi
        implements CommunityModule {

    /**
     * A single remote source is shared by all calls; it is both the fallback in loadIds and the
     * next source handed to a configured DataSource.
     */
    private final DataSource mRemoteDataSource = new RemoteDataSource();

    public CommunityApi(OABase oa, Configuration configuration) {
        super(oa, configuration);
    }

    @Override
    public BaseRequest<IdListResponse> loadIds(ContentQuery query) {
        // Passes null caching options, which reach createBaseRequest and the contents module
        // unchanged; getDefaultCachingOptions is not applied on this path.
        return loadIds(query, null);
    }

    @Override
    public PageableRequest<OoiSnippet> loadOoiSnippets(ContentQuery query) {
        return loadOoiSnippets(query, null);
    }

    @Override
    public PageableRequest<OoiDetailed> loadOois(ContentQuery query) {
        return loadOois(query, null);
    }

    @Override
    public BaseRequest<IdListResponse> loadTourIds(ToursContentQuery query) {
        return loadTourIds(query, null);
    }

    @Override
    public PageableRequest<TourSnippet> loadTourSnippets(ToursContentQuery query) {
        return loadTourSnippets(query, null);
    }

    @Override
    public PageableRequest<Tour> loadTours(ToursContentQuery query) {
        return loadTours(query, null);
    }

    @Override
    public BaseRequest<IdListResponse> loadConditionIds(ConditionsContentQuery query) {
        return loadConditionIds(query, null);
    }

    @Override
    public PageableRequest<ConditionSnippet> loadConditionSnippets(ConditionsContentQuery query) {
        return loadConditionSnippets(query, null);
    }

    @Override
    public PageableRequest<Condition> loadConditions(ConditionsContentQuery query) {
        return loadConditions(query, null);
    }

    @Override
    public BaseRequest<IdListResponse> loadCommentIds(CommentsContentQuery query) {
        return loadCommentIds(query, null);
    }

    @Override
    public PageableRequest<CommentSnippet> loadCommentSnippets(CommentsContentQuery query) {
        return loadCommentSnippets(query, null);
    }

    @Override
    public PageableRequest<Comment> loadComments(CommentsContentQuery query) {
        return loadComments(query, null);
    }

    @Override
    public BaseRequest<IdListResponse> loadBasketIds(BasketsContentQuery query) {
        return loadBasketIds(query, null);
    }

    @Override
    public PageableRequest<BasketSnippet> loadBasketSnippets(BasketsContentQuery query) {
        return loadBasketSnippets(query, null);
    }

    @Override
    public PageableRequest<Basket> loadBaskets(BasketsContentQuery query) {
        return loadBaskets(query, null);
    }

    @Override
    public BaseRequest<IdListResponse> loadTourIds(final ToursContentQuery query, final CachingOptions cachingOptions) {
        // Typed id queries have no endpoint of their own: they go through the generic loadIds, so
        // the configured-source fallback applies to them as well.
        return loadIds(query, cachingOptions);
    }

    @Override
    public PageableRequest<TourSnippet> loadTourSnippets(final ToursContentQuery query, final CachingOptions cachingOptions) {
        // The pager gets the query's count and two callbacks: the IdProvider fetches the ids for
        // an (offset, limit) window, and the DataProvider loads the tour snippets for one such id
        // list.
        return RequestFactory.createChainedPagerRequest(query.getCount(),
                new Pager.DataProvider<TourSnippet>() {
                    @Override
                    public BaseRequest<List<TourSnippet>> provideRequest(List<String> ids) {
                        // getContentsModule() is called for each id list, so every content load
                        // sees this API's configuration.
                        return getContentsModule().loadTourSnippets(ids, cachingOptions);
                    }
                },
                new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(int offset, int limit) {
                        // Each block uses a query from newBlockQuery with the same caching
                        // options; for example provideRequest(40, 20) asks for the ids of
                        // newBlockQuery(40, 20).
                        return loadTourIds(query.newBlockQuery(offset, limit), cachingOptions);
                    }
                });
    }

    @Override
    public PageableRequest<Tour> loadTours(final ToursContentQuery query, final CachingOptions cachingOptions) {
        // Same shape as loadTourSnippets, but the DataProvider loads full Tour objects.
        return RequestFactory.createChainedPagerRequest(query.getCount(),
                new Pager.DataProvider<Tour>() {
                    @Override
                    public BaseRequest<List<Tour>> provideRequest(List<String> ids) {
                        return getContentsModule().loadTours(ids, cachingOptions);
                    }
                },
                new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(int offset, int limit) {
                        return loadTourIds(query.newBlockQuery(offset, limit), cachingOptions);
                    }
                });
    }

    @Override
    public BaseRequest<IdListResponse> loadConditionIds(final ConditionsContentQuery query, final CachingOptions cachingOptions) {
        return loadIds(query, cachingOptions);
    }

    @Override
    public PageableRequest<ConditionSnippet> loadConditionSnippets(final ConditionsContentQuery query, final CachingOptions cachingOptions) {
        // Condition paging mirrors the tour methods, with ids from loadConditionIds and items from
        // the contents module's condition loaders.
        return RequestFactory.createChainedPagerRequest(query.getCount(),
                new Pager.DataProvider<ConditionSnippet>() {
                    @Override
                    public BaseRequest<List<ConditionSnippet>> provideRequest(List<String> ids) {
                        return getContentsModule().loadConditionSnippets(ids, cachingOptions);
                    }
                },
                new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(int offset, int limit) {
                        return loadConditionIds(query.newBlockQuery(offset, limit), cachingOptions);
                    }
                });
    }

    @Override
    public PageableRequest<Condition> loadConditions(final ConditionsContentQuery query, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(query.getCount(),
                new Pager.DataProvider<Condition>() {
                    @Override
                    public BaseRequest<List<Condition>> provideRequest(List<String> ids) {
                        return getContentsModule().loadConditions(ids, cachingOptions);
                    }
                },
                new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(int offset, int limit) {
                        return loadConditionIds(query.newBlockQuery(offset, limit), cachingOptions);
                    }
                });
    }

    @Override
    public BaseRequest<IdListResponse> loadCommentIds(final CommentsContentQuery query, final CachingOptions cachingOptions) {
        return loadIds(query, cachingOptions);
    }

    @Override
    public PageableRequest<CommentSnippet> loadCommentSnippets(final CommentsContentQuery query, final CachingOptions cachingOptions) {
        // Comments follow the same pattern, with ids from loadCommentIds.
        return RequestFactory.createChainedPagerRequest(query.getCount(),
                new Pager.DataProvider<CommentSnippet>() {
                    @Override
                    public BaseRequest<List<CommentSnippet>> provideRequest(List<String> ids) {
                        return getContentsModule().loadCommentSnippets(ids, cachingOptions);
                    }
                },
                new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(int offset, int limit) {
                        return loadCommentIds(query.newBlockQuery(offset, limit), cachingOptions);
                    }
                });
    }

    @Override
    public PageableRequest<Comment> loadComments(final CommentsContentQuery query, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(query.getCount(),
                new Pager.DataProvider<Comment>() {
                    @Override
                    public BaseRequest<List<Comment>> provideRequest(List<String> ids) {
                        return getContentsModule().loadComments(ids, cachingOptions);
                    }
                },
                new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(int offset, int limit) {
                        return loadCommentIds(query.newBlockQuery(offset, limit), cachingOptions);
                    }
                });
    }

    @Override
    public BaseRequest<IdListResponse> loadBasketIds(final BasketsContentQuery query, final CachingOptions cachingOptions) {
        return loadIds(query, cachingOptions);
    }

    @Override
    public PageableRequest<BasketSnippet> loadBasketSnippets(final BasketsContentQuery query, final CachingOptions cachingOptions) {
        // Baskets follow the same pattern, with ids from loadBasketIds.
        return RequestFactory.createChainedPagerRequest(query.getCount(),
                new Pager.DataProvider<BasketSnippet>() {
                    @Override
                    public BaseRequest<List<BasketSnippet>> provideRequest(List<String> ids) {
                        return getContentsModule().loadBasketSnippets(ids, cachingOptions);
                    }
                },
                new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(int offset, int limit) {
                        return loadBasketIds(query.newBlockQuery(offset, limit), cachingOptions);
                    }
                });
    }

    @Override
    public PageableRequest<Basket> loadBaskets(final BasketsContentQuery query, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(query.getCount(),
                new Pager.DataProvider<Basket>() {
                    @Override
                    public BaseRequest<List<Basket>> provideRequest(List<String> ids) {
                        return getContentsModule().loadBaskets(ids, cachingOptions);
                    }
                },
                new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(int offset, int limit) {
                        return loadBasketIds(query.newBlockQuery(offset, limit), cachingOptions);
                    }
                });
    }

    @Override
    public BaseRequest<IdListResponse> loadIds(final ContentQuery query, final CachingOptions cachingOptions) {
        // The community data source is read from the configuration on each call, so a changed
        // configuration affects the next lookup; with none set, the remote source is used
        // directly.
        DataSource communityDataSource = getConfiguration().getCommunityDataSource();
        if (communityDataSource != null) {
            // The configured source receives mRemoteDataSource as its next source, so it can
            // delegate on its own; its result is checked below.
            final BaseRequest<IdListResponse> request =
                    communityDataSource.loadIds(mRemoteDataSource, query, cachingOptions);

            // Fall back to the remote data source if the configured one has no result
            return new ChainedOptionalRequest<IdListResponse, IdListResponse>(request) {
                @Override
                public BaseRequest<IdListResponse> with(IdListResponse value) {
                    // A non-null value is final and wrapped in an already resolved request; null
                    // triggers one remote lookup with the same query and caching options. Example:
                    // if the configured source yields null for owner id "123", the remote source
                    // issues a GET on <ownerType>/123/content.
                    if (value != null) {
                        return RequestFactory.createResultRequest(value);
                    } else {
                        // Passing null as the next source ends the chain, since RemoteDataSource
                        // ignores that argument.
                        return mRemoteDataSource.loadIds(null, query, cachingOptions);
                    }
                }
            };
        } else {
            // Without a configured source there is no chained request, only the remote lookup.
            return mRemoteDataSource.loadIds(null, query, cachingOptions);
        }
    }

    @Override
    public PageableRequest<OoiSnippet> loadOoiSnippets(final ContentQuery query, final CachingOptions cachingOptions) {
        // Generic variant: ids come straight from loadIds, and items are loaded as OoiSnippet
        // through the contents module.
        return RequestFactory.createChainedPagerRequest(query.getCount(),
                new Pager.DataProvider<OoiSnippet>() {
                    @Override
                    public BaseRequest<List<OoiSnippet>> provideRequest(List<String> ids) {
                        return getContentsModule().loadOoiSnippets(ids, cachingOptions);
                    }
                },
                new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(int offset, int limit) {
                        return loadIds(query.newBlockQuery(offset, limit), cachingOptions);
                    }
                });
    }

    @Override
    public PageableRequest<OoiDetailed> loadOois(final ContentQuery query, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(query.getCount(),
                new Pager.DataProvider<OoiDetailed>() {
                    @Override
                    public BaseRequest<List<OoiDetailed>> provideRequest(List<String> ids) {
                        return getContentsModule().loadOois(ids, cachingOptions);
                    }
                },
                new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(int offset, int limit) {
                        return loadIds(query.newBlockQuery(offset, limit), cachingOptions);
                    }
                });
    }

    private ContentsModule getContentsModule() {
        // The contents module from getOA().contents() is given this API's configuration before
        // every use, so its loads use the same configuration as the id lookups; this changes state
        // on that module object.
        ContentsModule contentsModule = getOA().contents();
        contentsModule.setConfiguration(getConfiguration());
        return contentsModule;
    }

    @Override
    public CachingOptions getDefaultCachingOptions() {
        // Background update with a maxStale of 900; these options are only returned here and are
        // not applied to the null-options overloads above.
        return CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .maxStale(900)
                .build();
    }

    private Request createContentRequest(ContentQuery query) {
        // The path is <base>/<ownerType raw value>/<owner id>/content; for example an owner id
        // "12" gives <base>/<ownerType>/12/content before any parameters are added.
        UriBuilder uriBuilder = getBaseUriBuilder()
                .appendPath(query.getOwnerType().mRawValue)
                .appendPath(query.getId())
                .appendPath("content");

        // Filters, paging and other settings are written as query parameters by the query itself,
        // so this method needs no knowledge of the query subtype.
        query.appendAsParams(uriBuilder);

        return createHttpGet(uriBuilder);
    }

    /**
     * Non-static inner class, because it uses the enclosing API's createBaseRequest and
     * createContentRequest.
     */
    private class RemoteDataSource implements DataSource {
        /**
         * nextDataSource is never used, since this source is the last one in the chain.
         */
        @Override
        public BaseRequest<IdListResponse> loadIds(DataSource nextDataSource, final ContentQuery query, CachingOptions cachingOptions) {
            BaseRequest<IdListResponse> dataSource;

            // Only numeric owner ids can be looked up remotely
            if (query.getId().matches("[0-9]+")) {
                // A numeric id such as "4711" gives a GET parsed as IdListAnswer with the given
                // caching options; "abc" or "12a" fail the pattern because matches() requires the
                // whole string to be digits.
                BaseRequest<IdListAnswer> request = RequestFactory.createSingleResultRequest(
                        createBaseRequest(createContentRequest(query), new TypeReference<Response<IdListAnswer, IdListAnswer>>() {
                        }, cachingOptions));

                dataSource = new TransformRequest<IdListAnswer, IdListResponse>(request) {
                    @Override
                    public IdListResponse to(IdListAnswer result) {
                        // The IdListAnswer is returned as is, because it is itself an
                        // IdListResponse; the transform only changes the request's declared type.
                        return result;
                    }
                };
            } else {
                // A non-numeric id gives an already completed request with a null result instead
                // of a network call; loadIds passes that null on without a further fallback.
                dataSource = new ResultRequest<>((IdListResponse) null);
            }

            return dataSource;
        }
    }
}
