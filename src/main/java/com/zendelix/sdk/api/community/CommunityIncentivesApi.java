/*
 * Fetches the incentive banner for the signed-in user. Both overloads end in the same
 * session-based GET to user/profile/viewrangerIncentiveBanner and unwrap a single ViewRangerBanner
 * from the answer. The no-argument overload passes null caching options.
 */
package com.zendelix.sdk.api.community;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityIncentivesModule;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.RequestFactoryX;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.incentives.ViewRangerBanner;

import okhttp3.Request;

/**
 * See {@link CommunityIncentivesModule}
 */
public class CommunityIncentivesApi extends BaseApiX implements CommunityIncentivesModule {

    public CommunityIncentivesApi(@NonNull OAX oa, @NonNull Configuration configuration) {
        super(oa, configuration);
    }

    // + CommunityIncentivesModule

    @NonNull
    @Override
    public BaseRequest<CommunityResult<ViewRangerBanner>> viewRangerBanner() {
        // This passes null on to createBaseRequest rather than calling getDefaultCachingOptions(),
        // unlike the share module's load overloads.
        return viewRangerBanner(null);
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public BaseRequest<CommunityResult<ViewRangerBanner>> viewRangerBanner(@Nullable CachingOptions cachingOptions) {
        // A session is required here, because session.getToken() is called without a null check.
        // This differs from the optional-session requests in the share module.
        return RequestFactoryX.createSessionBasedRequest(getOAX(),
                session -> {
                    BaseRequest<ViewRangerBanner> request = RequestFactory.createSingleResultRequest(
                            createBaseRequest(createViewRangerIncentiveBannerRequest(session.getToken()),
                                    new TypeReference<Response<ContentsAnswer<ViewRangerBanner>, ViewRangerBanner>>() {
                                    },
                                    cachingOptions)
                    );

                    return request;
                });
    }

    // - CommunityIncentivesModule

    // + Request preparation

    private Request createViewRangerIncentiveBannerRequest(@NonNull String token) {
        return createHttpGet(getBaseUriBuilder()
                        .appendPath("user")
                        .appendPath("profile")
                        .appendPath("viewrangerIncentiveBanner"),
                RequestFactoryX.createHeaders(token));
    }

    // - Request preparation

    // + BaseApiI

    @NonNull
    @Override
    public CachingOptions getDefaultCachingOptions() {
        // The default is DONT_CACHE, with no staleness set.
        return CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build();
    }

    // - BaseApiI

}
