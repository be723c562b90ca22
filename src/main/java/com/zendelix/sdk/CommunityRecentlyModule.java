/*
 * Declares three views of the user's recent content, built from a UserRecentlyQuery: ids wrapped
 * in CommunityResult, then pageable snippets and pageable full objects, each with an overload that
 * takes CachingOptions.
 */
package com.zendelix.sdk;

import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.community.UserRecentlyQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

/**
 * The content the logged-in user used recently. Needs a session.
 */
public interface CommunityRecentlyModule extends BaseModule {

    /**
     * Only the id call wraps its answer in CommunityResult; the pageable calls return the content
     * types directly.
     */
    BaseRequest<CommunityResult<IdListResponse>> findIds(UserRecentlyQuery query);

    BaseRequest<CommunityResult<IdListResponse>> findIds(UserRecentlyQuery query, CachingOptions cachingOptions);

    PageableRequest<OoiSnippet> findOoiSnippets(UserRecentlyQuery query);

    PageableRequest<OoiSnippet> findOoiSnippets(UserRecentlyQuery query, CachingOptions cachingOptions);

    PageableRequest<OoiDetailed> findOois(UserRecentlyQuery query);

    PageableRequest<OoiDetailed> findOois(UserRecentlyQuery query, CachingOptions cachingOptions);
}
