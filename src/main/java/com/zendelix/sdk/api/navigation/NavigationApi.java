/*
 * Builds POST requests to a map navigation endpoint that return a route as a GeoJSON feature
 * collection, from either a GeoJson route sent as the body or an object id sent as a query
 * parameter. For an id, an optional external DataSource is asked first and is handed the built-in
 * remote source; a null from it falls back to that remote source. The remote source sends a
 * request only for all-digit ids, adding a session token when one exists. Every URL carries the
 * API key, language, project id and the NavigationQuery parameters, and its host is picked per
 * request unless the manifest sets one.
 */
package com.zendelix.sdk.api.navigation;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.NavigationModule;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.RequestFactoryX;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.util.ModuleUtils;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.Locale;
import java.util.Random;

import okhttp3.Request;

public class NavigationApi extends BaseApiX implements NavigationModule {

    private static final String AUTHORITY_TEMPLATE = "w%d.zendelix.com";

    /**
     * Manifest meta-data that replaces the w0..w3 navigation hosts with one host.
     */
    public static final String NAVIGATION_SERVER_KEY = "com.zendelix.sdk.navigationServer";

    /**
     * Shared by every call; read only by getAuthority, so each request can land on a different
     * numbered host.
     */
    private final Random mRandom = new Random();

    /**
     * Handed to the external source as its next source, and used directly when no external source
     * is set or it yields null.
     */
    private final DataSource mRemoteDataSource = new RemoteDataSource();

    /**
     * May be null, which skips the external lookup entirely.
     */
    private final DataSource mExternalDataSource;

    public NavigationApi(OAX oAX, Configuration configuration) {
        this(oAX, configuration, null);
    }

    public NavigationApi(OAX oAX, Configuration configuration, DataSource externalDataSource) {
        super(oAX, configuration);

        mExternalDataSource = externalDataSource;
    }

    @Override
    public BaseRequest<GeoJsonFeatureCollection> loadNavigationGeoJson(final GeoJson geoJson, final NavigationQuery navigationQuery) {
        return loadNavigationGeoJson(geoJson, navigationQuery, null);
    }

    @Override
    public BaseRequest<GeoJsonFeatureCollection> loadNavigationGeoJson(final GeoJson geoJson, final NavigationQuery navigationQuery, CachingOptions cachingOptions) {
        // Serializes the GeoJson inside a block request, so the JSON is built when the request
        // runs; a null JSON node becomes a null body string.
        BaseRequest<String> geoJsonStringRequest = getOAX().util().block(new Block<String>() {
            @Nullable
            @Override
            public String get() {
                // The JSON text of the route is the POST body.
                ObjectNode json = geoJson.asJson();
                return json != null ? json.toString() : null;
            }
        });
        // Builds the POST only once the body string is ready, using the query parameters and the
        // caller's caching options.
        return new ChainedRequest<String, GeoJsonFeatureCollection>(geoJsonStringRequest) {
            @Override
            public BaseRequest<GeoJsonFeatureCollection> with(@Nullable String geoJsonString) {
                return RequestFactory.createSingleResultRequest(createBaseRequest(
                    createNavigationGeoJsonRequest(geoJsonString, navigationQuery),
                    new TypeReference<Response<ContentsAnswer<GeoJsonFeatureCollection>, GeoJsonFeatureCollection>>() {},
                    cachingOptions));
            }
        };
    }

    @Override
    public BaseRequest<GeoJsonFeatureCollection> loadNavigationGeoJson(final String objectId, final NavigationQuery navigationQuery) {
        return loadNavigationGeoJson(objectId, navigationQuery, null);
    }

    @Override
    public BaseRequest<GeoJsonFeatureCollection> loadNavigationGeoJson(final String objectId, final NavigationQuery navigationQuery,
        CachingOptions cachingOptions) {
        if (mExternalDataSource != null) {
            BaseRequest<GeoJsonFeatureCollection> externalRequest =
                mExternalDataSource.loadNavigationGeoJson(mRemoteDataSource, objectId, navigationQuery, cachingOptions);
            // A non-null external result is returned as an already finished request; a null result
            // triggers the remote load.
            return new ChainedOptionalRequest<GeoJsonFeatureCollection, GeoJsonFeatureCollection>(externalRequest) {
                @Override
                public BaseRequest<GeoJsonFeatureCollection> with(@Nullable GeoJsonFeatureCollection result) {
                    if (result != null) {
                        return RequestFactory.createResultRequest(result);
                    } else {
                        // Null as next source because the remote source is the last in the chain.
                        return mRemoteDataSource.loadNavigationGeoJson(null, objectId, navigationQuery, cachingOptions);
                    }
                }
            };
        } else {
            return mRemoteDataSource.loadNavigationGeoJson(null, objectId, navigationQuery, cachingOptions);
        }
    }

    @Override
    public CachingOptions getDefaultCachingOptions() {
        // The stale limit is 15 * 60 = 900.
        return CachingOptions
            .builder()
            .maxStale(15 * 60)
            .policy(CachingOptions.Policy.UPDATE)
            .build();
    }

    class RemoteDataSource implements DataSource {
        private RemoteDataSource() {
        }

        @Override
        public BaseRequest<GeoJsonFeatureCollection> loadNavigationGeoJson(DataSource nextDataSource, final String objectId,
            final NavigationQuery navigationQuery, final CachingOptions cachingOptions) {
            // The whole id must be digits: "12345" sends a request, while "abc", "-5" or "" yield
            // a null result without a network call.
            if (objectId.matches("[0-9]+")) {
                // A missing session still sends the request, only without a token.
                return RequestFactoryX.createOptionalSessionBasedRequest(getOAX(), (@Nullable Session session) -> {
                    String token = session != null ? session.getToken() : null;
                    return RequestFactory.createSingleResultRequest(createBaseRequest(
                        createNavigationGeoJsonRequest(objectId, token, navigationQuery),
                        new TypeReference<Response<ContentsAnswer<GeoJsonFeatureCollection>, GeoJsonFeatureCollection>>() {},
                        cachingOptions));
                });
            } else {
                return new ResultRequest<>((GeoJsonFeatureCollection) null);
            }
        }
    }

    private Request createNavigationGeoJsonRequest(String objectId, @Nullable String token, NavigationQuery navigationQuery) {
        // Parameter order is key, languageCode, proj, then id, then token if present, then the
        // query's parameters.
        UriBuilder uriBuilder = getMapUriBuilder().appendQueryParameter("id", objectId);
        if (token != null) {
            uriBuilder.appendQueryParameter("token", token);
        }

        // No body is posted here; the id and options travel only in the URL.
        return createHttpPost(navigationQuery.appendAsParams(uriBuilder));
    }

    /**
     * Same base URL as the id form but without id or token; the route JSON is the POST body.
     */
    private Request createNavigationGeoJsonRequest(String geoJsonString, NavigationQuery navigationQuery) {
        UriBuilder uriBuilder = getMapUriBuilder();
        return createHttpPost(navigationQuery.appendAsParams(uriBuilder), geoJsonString);
    }

    /**
     * Each call makes a new builder and so calls getAuthority again, which may choose a different
     * host.
     */
    private UriBuilder getMapUriBuilder() {
        return new UriBuilder()
            .scheme("https")
            .authority(getAuthority())
            .appendPath("map")
            .appendPath("v1")
            .appendPath("navigation")
            .appendQueryParameter("key", getConfiguration().getApiKey())
            .appendQueryParameter("languageCode", getConfiguration().getLocale().getLanguage())
            .appendQueryParameter("proj", getConfiguration().getProjectId());
    }

    // Picks one of the numbered hosts w0..w3 at random, unless the manifest sets a host
    private String getAuthority() {
        // Null default means a missing manifest entry falls through to random host selection.
        String configuredHost = ModuleUtils.hostSetting(getOA(), NAVIGATION_SERVER_KEY, null);
        if (configuredHost != null) {
            return configuredHost;
        }

        // nextInt(4) returns 0 to 3, giving hosts w0 to w3; for example a suffix of 2 gives
        // w2.zendelix.com.
        int suffix = mRandom.nextInt(4);
        // Locale.ENGLISH keeps the %d digits ASCII whatever the device locale is.
        return String.format(Locale.ENGLISH, AUTHORITY_TEMPLATE, suffix);
    }

}
