/*
 * Declares three views of recommendations built from a UserRecommendationsQuery: an id list
 * wrapped in CommunityResult, pageable snippets and pageable full objects, each paired with a
 * CachingOptions overload.
 */
package com.zendelix.sdk;

import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.community.UserRecommendationsQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

/**
 * Recommendations for the logged-in user (e.g. challenges). Needs a session.
 */
public interface CommunityRecommendationsModule extends BaseModule {

    /**
     * Unlike the pageable calls, this answer is wrapped in CommunityResult;
     * CommunitySynchronizationModule.invalidateCachedUserRecommendationIds takes the same query
     * type and returns the same type.
     */
    BaseRequest<CommunityResult<IdListResponse>> findIds(UserRecommendationsQuery query);

    BaseRequest<CommunityResult<IdListResponse>> findIds(UserRecommendationsQuery query, CachingOptions cachingOptions);

    PageableRequest<OoiSnippet> findOoiSnippets(UserRecommendationsQuery query);

    PageableRequest<OoiSnippet> findOoiSnippets(UserRecommendationsQuery query, CachingOptions cachingOptions);

    PageableRequest<OoiDetailed> findOois(UserRecommendationsQuery query);

    PageableRequest<OoiDetailed> findOois(UserRecommendationsQuery query, CachingOptions cachingOptions);
}
