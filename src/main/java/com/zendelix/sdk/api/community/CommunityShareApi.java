/*
 * Resolves share links and loads shared contents. link() sends a GET for the share id and adds the
 * session token when a session exists. load() sends no request of its own. It puts the share id
 * into a parameter map and loads the object through the contents module, adapted by
 * ModuleUtils.mutate with those parameters and caching options. The shorter overloads fill in a
 * null type and either null or default caching options.
 */
package com.zendelix.sdk.api.community;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityShareModule;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.RequestFactoryX;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.util.ModuleUtils;
import com.zendelix.sdk.objects.community.share.ShareableObject;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;

/**
 * See {@link CommunityShareModule}.
 */
public class CommunityShareApi extends BaseApiX implements CommunityShareModule {

    public CommunityShareApi(@NonNull OAX oa, @NonNull Configuration configuration) {
        super(oa, configuration);
    }

    // + CommunityShareModule

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public BaseRequest<ShareableObject> link(@NonNull String share) {
        // This passes null options, whereas the short load overloads pass
        // getDefaultCachingOptions().
        return link(share, null);
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public BaseRequest<OoiDetailed> load(@NonNull String id, @NonNull String share) {
        return load(id, share, getDefaultCachingOptions());
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public BaseRequest<OoiDetailed> load(@NonNull String id, @NonNull OoiType ooiType, @NonNull String share) {
        return load(id, ooiType, share, getDefaultCachingOptions());
    }

    // - CommunityShareModule

    // + BaseApiI

    @NonNull
    @Override
    public CachingOptions getDefaultCachingOptions() {
        // These are plain builder defaults, with no policy or staleness set here.
        return CachingOptions.builder().build();
    }

    // - BaseApiI

    // + CommunityShareModule

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public BaseRequest<ShareableObject> link(@NonNull String id, @Nullable CachingOptions options) {
        // The session is optional, so anonymous callers get a request built with a null token.
        return RequestFactoryX.createOptionalSessionBasedRequest(getOAX(),
                session -> {
                    BaseRequest<ShareableObject> request = RequestFactory.createSingleResultRequest(
                            createBaseRequest(createShareLinkRequest(id, session != null ? session.getToken() : null),
                                    new TypeReference<Response<ContentsAnswer<ShareableObject>, ShareableObject>>() {
                                    },
                                    options)
                    );

                    return request;
                });
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public BaseRequest<OoiDetailed> load(@NonNull String id, @Nullable OoiType ooiType, @NonNull String share, @Nullable CachingOptions options) {
        Map<String, String> parameters = new HashMap<>();
        // The share id is passed to the adapted contents module as a parameter named share,
        // alongside the object id given to loadOoi.
        parameters.put("share", share);

        // Null options are replaced by the defaults, and that same object then goes to both mutate
        // and loadOoi.
        if (options == null) {
            options = getDefaultCachingOptions();
        }

        return ModuleUtils.mutate(getOA().contents(), null, parameters, options).loadOoi(id, ooiType, options);
    }

    @NonNull
    @Override
    public BaseRequest<OoiDetailed> load(@NonNull String id, @NonNull String share, @Nullable CachingOptions options) {
        // This delegates with a null OoiType to the four-argument load.
        return load(id, null, share, options);
    }
    // - CommunityShareModule

    // + Request preparation

    private Request createShareLinkRequest(@NonNull String shareId, @Nullable String token) {
        // The path is link/share/shareId, and createHeaders receives a null token when there is no
        // session.
        return createHttpGet(getBaseUriBuilder()
                        .appendPath("link")
                        .appendPath("share")
                        .appendPath(shareId),
                RequestFactoryX.createHeaders(token));
    }

    // - Request preparation
}
