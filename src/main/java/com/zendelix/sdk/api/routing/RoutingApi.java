/*
 * Builds HTTP GET requests for route calculation, elevation lookup and routing category trees, and
 * passes them to the inherited createBaseRequest together with caching options. Each one-argument
 * public method delegates to an overload with null caching options; loadRoutes and loadTree put in
 * their own defaults for null, while loadElevation passes null on. Route and elevation requests go
 * to the routing host read through ModuleUtils. Tree requests use the base URI builder. Elevation
 * answers arrive as GeoJSON feature collections, and their coordinates are flattened into a list
 * of locations.
 */
package com.zendelix.sdk.api.routing;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.RoutingModule;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.util.ModuleUtils;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

/**
 * The suppression covers the anonymous StringConverter and TransformRequest classes used below.
 */
@SuppressWarnings("Convert2Lambda")
public class RoutingApi extends BaseApi implements RoutingModule {

    /**
     * Manifest meta-data that replaces the routing host (default r.oastatic.com).
     */
    public static final String ROUTING_SERVER_KEY = "com.zendelix.sdk.routingServer";

    public RoutingApi(OABase oa, Configuration configuration) {
        super(oa, configuration);
    }

    @Override
    public BaseRequest<List<GeoJsonFeatureCollection>> loadRoutes(List<RoutingSource> routingSources, RoutingQuery query) {
        // With null options, the overload below builds an UPDATE policy default.
        return loadRoutes(routingSources, query, null);
    }

    @Override
    public BaseRequest<List<ApiLocation>> loadElevation(List<ApiLocation> coordinates) {
        // Null caching options reach createBaseRequest unchanged on this path, because no default
        // is put in for elevation.
        return loadElevation(coordinates, null);
    }

    @Override
    public BaseRequest<ApiLocation> loadElevation(ApiLocation location) {
        return loadElevation(location, null);
    }

    @Override
    public BaseRequest<List<GeoJsonFeatureCollection>> loadRoutes(List<RoutingSource> routingSources, RoutingQuery query,
                                                                  CachingOptions cachingOptions) {
        // Without caller options, routes use policy UPDATE with maxStale -1. Unlike tree loads, no
        // cache tag is set here.
        if (cachingOptions == null) {
            cachingOptions = CachingOptions.builder()
                    .policy(CachingOptions.Policy.UPDATE)
                    .maxStale(-1)
                    .build();
        }

        Request request = createRoutingRequest(routingSources, query);
        // Routes are parsed with the same contents-of-feature-collections type reference as
        // elevation, and each collection becomes one list entry.
        return createBaseRequest(request, new TypeReference<Response<ContentsAnswer<GeoJsonFeatureCollection>, GeoJsonFeatureCollection>>() {
        }, cachingOptions);
    }

    @Override
    public BaseRequest<List<ApiLocation>> loadElevation(final List<ApiLocation> coordinates, CachingOptions cachingOptions) {
        BaseRequest<List<GeoJsonFeatureCollection>> baseRequest = createBaseRequest(creatElevationRequest(coordinates),
                new TypeReference<Response<ContentsAnswer<GeoJsonFeatureCollection>, GeoJsonFeatureCollection>>() {
                }, cachingOptions);

        // The elevation answer is expected to hold one feature collection, so the list result is
        // reduced to a single result before it is transformed.
        BaseRequest<GeoJsonFeatureCollection> singleResultRequest = RequestFactory.createSingleResultRequest(baseRequest);

        // The single collection is flattened into plain locations with joinedCoordinates, so
        // callers get locations rather than GeoJSON.
        return new TransformRequest<GeoJsonFeatureCollection, List<ApiLocation>>(singleResultRequest) {
            @Override
            public List<ApiLocation> to(GeoJsonFeatureCollection data) {
                return data.joinedCoordinates();
            }
        };
    }

    @Override
    public BaseRequest<ApiLocation> loadElevation(ApiLocation location, CachingOptions cachingOptions) {
        // The location is wrapped in a one-element list, the list overload is reused, and its list
        // of locations is then reduced to a single result, so one input point gives one output
        // location.
        return RequestFactory.createSingleResultRequest(loadElevation(CollectionUtils.wrap(location), cachingOptions));
    }

    @Override
    public BaseRequest<CategoryTree> loadTree(OoiType ooiType) {
        return loadTree(ooiType, null);
    }

    @Override
    public BaseRequest<CategoryTree> loadTree(OoiType ooiType, final CachingOptions cachingOptions) {
        // Only TOUR and TRACK load a routing tree. The cache tag joins the class name,
        // "routingTree" and the type's raw value, so each of the two types gets its own tag.
        if (ooiType == OoiType.TOUR || ooiType == OoiType.TRACK) {
            String keySuffix = "routingTree" + ":" + ooiType.mRawValue;
            final CachingOptions finalCachingOptions = getDefaultCachingOptions(cachingOptions, keySuffix);

            BaseRequest<List<CategoryTree>> baseRequest = createBaseRequest(createRoutingTreeRequest(ooiType),
                    new TypeReference<Response<ContentsAnswer<CategoryTree>, CategoryTree>>() {
                    }, finalCachingOptions);

            return RequestFactory.createSingleResultRequest(baseRequest);
        }

        // Any other type, null included, gets a result request built from null and makes no
        // network call.
        return RequestFactory.createResultRequest(null);
    }

    /**
     * routingSources and query must not be null. The first source chooses the path segment, and
     * all sources are joined into the "sources" parameter. For example, sources A and B give the
     * path /A/route and sources=A,B, using their raw values. An empty list falls back to the OAC
     * segment and yields an empty "sources" value.
     */
    private Request createRoutingRequest(List<RoutingSource> routingSources, RoutingQuery query) {
        UriBuilder builder = new UriBuilder().scheme("https");

        if (routingSources.size() >= 1) {
            builder.authority(getRoutingHost()).appendPath(routingSources.get(0).mRawValue).appendPath("route");
        } else {
            builder.authority(getRoutingHost()).appendPath(RoutingSource.OAC.mRawValue).appendPath("route");
        }
        builder.appendQueryParameter("key", getConfiguration().getApiKey())
                .appendQueryParameter("proj", getConfiguration().getProjectId())
                .appendQueryParameter("sources", UriBuilder.joinTokens(",", routingSources, new UriBuilder.StringConverter<RoutingSource>() {
                    @Override
                    public String asString(RoutingSource source) {
                        return source.mRawValue;
                    }
                }));

        // The query appends its own parameters after key, proj and sources.
        query.appendAsParams(builder);

        return createHttpGet(builder);
    }

    /**
     * Each location is encoded as "lat,lng", and the pairs are joined with "|". For example, two
     * points give 47.5,11.2|47.6,11.3. The format=geojson parameter matches the feature collection
     * type used to parse the answer.
     */
    private Request creatElevationRequest(List<ApiLocation> coordinates) {
        UriBuilder builder = new UriBuilder().scheme("https");

        builder.authority(getRoutingHost()).appendPath("elevation");
        builder.appendQueryParameter("key", getConfiguration().getApiKey())
                .appendQueryParameter("proj", getConfiguration().getProjectId())
                .appendQueryParameter("format", "geojson")
                .appendQueryParameter("locations",
                        UriBuilder.joinTokens("|", coordinates, new UriBuilder.StringConverter<ApiLocation>() {
                            @Override
                            public String asString(ApiLocation coordinate) {
                                return Double.toString(coordinate.getLatitude())
                                        .concat(",")
                                        .concat(Double.toString(coordinate.getLongitude()));
                            }
                        }));

        return createHttpGet(builder);
    }

    private String getRoutingHost() {
        // The host is looked up again on every request, through ModuleUtils with
        // ROUTING_SERVER_KEY, instead of being stored in a field.
        return ModuleUtils.hostSetting(getOA(), ROUTING_SERVER_KEY, "r.oastatic.com");
    }

    private Request createRoutingTreeRequest(OoiType ooiType) {
        // Unlike routes and elevation, the tree request starts from the inherited base URI
        // builder, not the routing host.
        UriBuilder builder = getBaseUriBuilder()
                .appendPath("category")
                .appendPath("tree")
                .appendPath("routing")
                .appendQueryParameter("type", ooiType.mRawValue);

        return createHttpGet(builder);
    }

    @Override
    public CachingOptions getDefaultCachingOptions() {
        // These are the tree defaults: maxStale of one day (86400 seconds) with policy
        // UPDATE_BACKGROUND.
        return CachingOptions.builder()
                .maxStale((int) TimeUnit.DAYS.toSeconds(1))
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .build();
    }

    private CachingOptions getDefaultCachingOptions(CachingOptions cachingOptions, String keySuffix) {
        // It starts from the caller's options, or from the tree defaults when they are null, and
        // then sets the tag to the class name plus keySuffix on a new builder.
        CachingOptions result = (cachingOptions == null ? getDefaultCachingOptions() : cachingOptions);
        return result.newBuilder()
                .tag(RoutingApi.class.getName() + ":" + keySuffix)
                .build();
    }

}
