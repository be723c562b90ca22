/*
 * Declares one banner request in two overloads, the second adding CachingOptions; both wrap the
 * banner in a CommunityResult inside a BaseRequest.
 */
package com.zendelix.sdk;

import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.incentives.ViewRangerBanner;

/**
 * The partner incentive banner shown to the logged-in user.
 */
public interface CommunityIncentivesModule extends BaseModule {

    BaseRequest<CommunityResult<ViewRangerBanner>> viewRangerBanner();

    BaseRequest<CommunityResult<ViewRangerBanner>> viewRangerBanner(CachingOptions cachingOptions);
}
