/*
 * Declares id, snippet and full-object queries over community content. They start generic over
 * ContentQuery and are then narrowed to tours, conditions, comments and baskets through their own
 * query types. For each kind, ids come through a BaseRequest of IdListResponse, while snippets and
 * full objects come through a PageableRequest. Every query method has a twin that also takes
 * CachingOptions. The nested DataSource lets id loading be answered by a chain of sources.
 */
package com.zendelix.sdk;

import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.community.BasketsContentQuery;
import com.zendelix.sdk.api.community.CommentsContentQuery;
import com.zendelix.sdk.api.community.ConditionsContentQuery;
import com.zendelix.sdk.api.community.ContentQuery;
import com.zendelix.sdk.api.community.ToursContentQuery;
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

/**
 * Content lists of a user or an organisation (see {@link ContentQuery}).
 */
public interface CommunityModule extends BaseModule {

    /**
     * A source of content id lists that is asked before the server, e.g. for local user ids.
     */
    interface DataSource {

        /**
         * @param nextDataSource the source to delegate to, or null at the end of the chain
         * @return the ids, or a request with a null result if this source can't answer
         */
        BaseRequest<IdListResponse> loadIds(DataSource nextDataSource, ContentQuery query, CachingOptions cachingOptions);
    }

    /**
     * The generic id call takes the base ContentQuery, and its IdListResponse sits in a
     * BaseRequest rather than a pageable request.
     */
    BaseRequest<IdListResponse> loadIds(ContentQuery query);

    BaseRequest<IdListResponse> loadIds(ContentQuery query, CachingOptions cachingOptions);

    /**
     * Generic snippets come back typed as the base OoiSnippet, so a caller that needs a concrete
     * kind must test or cast each element.
     */
    PageableRequest<OoiSnippet> loadOoiSnippets(ContentQuery query);

    PageableRequest<OoiSnippet> loadOoiSnippets(ContentQuery query, CachingOptions cachingOptions);

    /**
     * The full-object variant yields OoiDetailed elements, again as the base type, so the same
     * cast applies.
     */
    PageableRequest<OoiDetailed> loadOois(ContentQuery query);

    PageableRequest<OoiDetailed> loadOois(ContentQuery query, CachingOptions cachingOptions);

    /**
     * Tour ids take a ToursContentQuery and repeat the generic trio of ids, snippets and objects
     * with tour-specific result types.
     */
    BaseRequest<IdListResponse> loadTourIds(ToursContentQuery query);

    BaseRequest<IdListResponse> loadTourIds(ToursContentQuery query, CachingOptions cachingOptions);

    /**
     * Tour snippets are typed as TourSnippet, so no cast is needed, unlike loadOoiSnippets.
     */
    PageableRequest<TourSnippet> loadTourSnippets(ToursContentQuery query);

    PageableRequest<TourSnippet> loadTourSnippets(ToursContentQuery query, CachingOptions cachingOptions);

    PageableRequest<Tour> loadTours(ToursContentQuery query);

    PageableRequest<Tour> loadTours(ToursContentQuery query, CachingOptions cachingOptions);

    /**
     * Conditions follow the same three steps of ids, snippets and full objects with a
     * ConditionsContentQuery.
     */
    BaseRequest<IdListResponse> loadConditionIds(ConditionsContentQuery query);

    BaseRequest<IdListResponse> loadConditionIds(ConditionsContentQuery query, CachingOptions cachingOptions);

    PageableRequest<ConditionSnippet> loadConditionSnippets(ConditionsContentQuery query);

    PageableRequest<ConditionSnippet> loadConditionSnippets(ConditionsContentQuery query, CachingOptions cachingOptions);

    PageableRequest<Condition> loadConditions(ConditionsContentQuery query);

    PageableRequest<Condition> loadConditions(ConditionsContentQuery query, CachingOptions cachingOptions);

    /**
     * Comments use a CommentsContentQuery in the same three steps; the Comment type here is the
     * one ContentsModule loads by id.
     */
    BaseRequest<IdListResponse> loadCommentIds(CommentsContentQuery query);

    BaseRequest<IdListResponse> loadCommentIds(CommentsContentQuery query, CachingOptions cachingOptions);

    PageableRequest<CommentSnippet> loadCommentSnippets(CommentsContentQuery query);

    PageableRequest<CommentSnippet> loadCommentSnippets(CommentsContentQuery query, CachingOptions cachingOptions);

    PageableRequest<Comment> loadComments(CommentsContentQuery query);

    PageableRequest<Comment> loadComments(CommentsContentQuery query, CachingOptions cachingOptions);

    /**
     * Baskets close the list with a BasketsContentQuery and the same three result shapes.
     */
    BaseRequest<IdListResponse> loadBasketIds(BasketsContentQuery query);

    BaseRequest<IdListResponse> loadBasketIds(BasketsContentQuery query, CachingOptions cachingOptions);

    PageableRequest<BasketSnippet> loadBasketSnippets(BasketsContentQuery query);

    PageableRequest<BasketSnippet> loadBasketSnippets(BasketsContentQuery query, CachingOptions cachingOptions);

    PageableRequest<Basket> loadBaskets(BasketsContentQuery query);

    PageableRequest<Basket> loadBaskets(BasketsContentQuery query, CachingOptions cachingOptions);
}
