/*
 * Extends the platform data API with a session-bound POST that reports map royalty hits for a set
 * of identifiers. mapRoyaltiesHit hands request creation to
 * RequestFactoryX.createSessionBasedRequest, and the session it supplies gives the token for the
 * request headers. The answer decodes as an EmptyAnswer with a Boolean element and is reduced to a
 * single result.
 */
package com.zendelix.sdk.api.platformdata;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PlatformDataModuleX;
import com.zendelix.sdk.api.EmptyAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.RequestFactoryX;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.Set;

import okhttp3.Request;

public class PlatformDataApiX
    extends PlatformDataApi
    implements PlatformDataModuleX
{

    public PlatformDataApiX(@NonNull OABase oaBase, @NonNull Configuration config)
    {
        super(oaBase, config);
    }

    @Override
    @NonNull
    public BaseRequest<CommunityResult<Boolean>> mapRoyaltiesHit(@NonNull Set<String> srns)
    {
        return mapRoyaltiesHit(srns, null);
    }

    @Override
    @NonNull
    public BaseRequest<CommunityResult<Boolean>> mapRoyaltiesHit(@NonNull Set<String> srns,
        @Nullable CachingOptions cachingOptions)
    {
        // Without caller options only the UPDATE policy is set, with no max stale and no tag,
        // unlike the parent's tagged defaults.
        final CachingOptions options = cachingOptions != null
            ? cachingOptions
            : CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE)
                .build();

        // Requires getOA() to be an OAX, since the cast fails otherwise. The request is built
        // inside the lambda, so it is created only once a session is available and always carries
        // that session's token.
        return RequestFactoryX.createSessionBasedRequest((OAX) getOA(),
            session -> RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createMapRoyaltiesHitRequest(srns, session.getToken()),
                    new TypeReference<Response<EmptyAnswer, Boolean>>() {},
                    options)));
    }

    @NonNull
    private Request createMapRoyaltiesHitRequest(@NonNull Set<String> srns, @Nullable String sessionToken)
    {
        // Identifiers are comma-joined into one path segment, e.g. platform/map/royalties/a,b. A
        // Set has no fixed order in general, so the segment's order may vary, and the session
        // token travels in headers from RequestFactoryX.createHeaders.
        return createHttpPost(
            getBaseUriBuilder(false)
                .appendPath("platform")
                .appendPath("map")
                .appendPath("royalties")
                .appendPath(UriBuilder.joinTokens(",", srns)),
            RequestFactoryX.createHeaders(sessionToken));
    }

}
