/*
 * Imports GPX data as a tour and exports a track or tour as GPX, and both operations need a
 * signed-in session. Each public method builds an okhttp Request through a private helper, using
 * the session token for headers. It then passes that request to createBaseRequest with a Jackson
 * type for the wrapped answer and unwraps a single result. Both calls use the default caching
 * options defined at the bottom of the class rather than taking options from the caller.
 */
package com.zendelix.sdk.api.community;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityGPXModule;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.RequestFactoryX;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.gpx.GPXData;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import okhttp3.Request;

/**
 * See {@link CommunityGPXModule}
 */
public class CommunityGPXApi extends BaseApiX implements CommunityGPXModule {

    public CommunityGPXApi(@NonNull OAX oa, @NonNull Configuration configuration) {
        super(oa, configuration);
    }

    // + CommunityGPXModule

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public BaseRequest<CommunityResult<ObjectNode>> importTrack(@NonNull GPXData gpxData, @NonNull Category category) {
        // The POST body is an object holding category, gpxData and a type fixed to the tour raw
        // value. category and gpxData go in as POJO nodes, which Jackson serializes when the body
        // is written.
        ObjectNode jsonGpx = ObjectMappers.getSharedMapper().createObjectNode();
        jsonGpx.putPOJO("category", category);
        jsonGpx.putPOJO("gpxData", gpxData);
        jsonGpx.put("type", OoiType.TOUR.mRawValue);

        return RequestFactoryX.createSessionBasedRequest(getOAX(),
                session -> RequestFactory.createSingleResultRequest(createBaseRequest(createImportTrackRequest(jsonGpx, session.getToken()),
                        new TypeReference<Response<ContentsAnswer<ObjectNode>, ObjectNode>>() {
                        },
                        getDefaultCachingOptions())));
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public BaseRequest<CommunityResult<GPXData>> exportTrack(@NonNull String ooiId, @NonNull OoiType type) {
        return RequestFactoryX.createSessionBasedRequest(getOAX(),
                session -> {
                    // Only TRACK and TOUR can be exported. Any other type yields a result request
                    // holding null without building an HTTP request, so callers must handle a null
                    // GPXData.
                    if (type != OoiType.TRACK && type != OoiType.TOUR) {
                        return RequestFactory.createResultRequest(null);
                    }
                    return RequestFactory.createSingleResultRequest(createBaseRequest(createExportTrackRequest(ooiId, session.getToken(), type),
                            new TypeReference<Response<ContentsAnswer<GPXData>, GPXData>>() {
                            },
                            getDefaultCachingOptions()));
                });
    }

    // - CommunityGPXModule

    // + Request preparation

    private Request createImportTrackRequest(@NonNull ObjectNode toursGpxData, @NonNull String token) {
        return createHttpPost(getBaseUriBuilder()
                        .appendPath("tour")
                        .appendPath("gpxToTrack"),
                RequestFactoryX.createHeaders(token),
                toursGpxData);
    }

    private Request createExportTrackRequest(@NonNull String ooiId, @NonNull String token, @NonNull OoiType type) {
        // The path is the type's raw value, then ooiId, then export/gpx, so the type chosen in
        // exportTrack selects the endpoint.
        return createHttpGet(getBaseUriBuilder()
                        .appendPath(type.mRawValue)
                        .appendPath(ooiId)
                        .appendPath("export")
                        .appendPath("gpx"),
                RequestFactoryX.createHeaders(token));
    }

    // - Request preparation

    @NonNull
    @Override
    public CachingOptions getDefaultCachingOptions() {
        // Results may be up to 300 stale under the UPDATE policy, and allowStaleDataBeforeFailing
        // is turned off.
        return CachingOptions.builder().maxStale(300).policy(CachingOptions.Policy.UPDATE).allowStaleDataBeforeFailing(false).build();
    }
}
