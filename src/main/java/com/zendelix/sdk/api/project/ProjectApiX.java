/*
 * Extends the project API with portal-side settings and resources: the map configuration, CMS
 * project settings, portal pages, and a 3D flight URL for an ooi. Requests that depend on a login
 * go through RequestFactoryX.createOptionalSessionBasedRequest, and their creators handle a null
 * session by leaving out the account and the token. The 3D URL can come from an optional external
 * DataSource, which is asked first and receives the remote source as its parent; if it yields
 * null, the inner RemoteDataSource builds the URL from the portal base. Portal page paths come
 * from one enum-to-path mapping shared by the stream request and the plain URL.
 */
package com.zendelix.sdk.api.project;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ProjectModuleX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.RequestFactoryX;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.project.CmsProjectSettings;
import com.zendelix.sdk.objects.project.map.MapConfiguration;
import com.zendelix.sdk.utils.UriBuilder;

import java.io.InputStream;

import okhttp3.Request;

/**
 * Implementations for the client's community portal's project settings and utilities.
 */
public class ProjectApiX
        extends ProjectApi
        implements ProjectModuleX
{
    /**
     * File name of the map configuration. It serves both as the path segment and as the prefix of
     * its apiCacheKey.
     */
    private static final String MAP_CONFIG_PATH = "mapConfig.json";


    // --- DataSources -----------------------------------------------------------------------------------

    private final DataSource mRemoteDataSource = new RemoteDataSource();

    /**
     * May be null; in that case flight3DUrl goes straight to the remote source.
     */
    private final DataSource mExternalDataSource;

    // --- Init ------------------------------------------------------------------------------------------

    public ProjectApiX( OABase oa, Configuration configuration )
    {
        // Delegates with no external data source.
        this( oa, configuration, null );
    }

    /**
     * Allows providing an external {@link DataSource} that is asked first for flight 3D urls.
     * The remote source is used when the external one yields no result.
     */
    public ProjectApiX( OABase oa, Configuration configuration, DataSource externalDataSource )
    {
        super( oa, configuration );

        mExternalDataSource = externalDataSource;
    }

    @Override
    public CachingOptions getDefaultCachingOptions()
    {
        // Raises the parent's one-day maximum staleness to one week. createHttpStreamRequest uses
        // these options whenever no caching options are given.
        return CachingOptions.builder()
                .maxStale( 604800 ) // 1w
                .policy( CachingOptions.Policy.UPDATE_BACKGROUND )
                .build();
    }

    // --- Project Settings ------------------------------------------------------------------------------

    @Override
    public BaseRequest<MapConfiguration> mapConfiguration()
    {
        return mapConfiguration( null );
    }

    // Map configuration

    @Override
    public BaseRequest<MapConfiguration> mapConfiguration( final CachingOptions cachingOptions )
    {
        // getOA() must be an OAX here, or the cast throws ClassCastException. The creator receives
        // the session, which may be null, and builds the request from it.
        return RequestFactoryX.createOptionalSessionBasedRequest( (OAX) getOA(), new RequestFactoryX.SessionRequestCreator<MapConfiguration>()
        {
            @Override
            public BaseRequest<MapConfiguration> request( Session session )
            {
                // The map configuration JSON is read directly as a MapConfiguration, without the
                // Response/ContentsAnswer wrapper used for the CMS settings.
                return RequestFactory.createSingleResultRequest( createBaseRequest(
                        createMapConfigurationRequest( session ),
                        new TypeReference<MapConfiguration>() {},
                        cachingOptions ) );
            }
        } );
    }

    // CMS Project settings

    @Override
    public BaseRequest<CmsProjectSettings> cmsProjectSettings()
    {
        return cmsProjectSettings( null );
    }

    @Override
    public BaseRequest<CmsProjectSettings> cmsProjectSettings( CachingOptions cachingOptions )
    {
        // Without explicit options, this method uses a fixed set instead of the class defaults:
        // policy UPDATE, with allowStaleDataBeforeFailing turned off.
        if( cachingOptions == null )
        {
            cachingOptions = CachingOptions.builder()
                    .maxStale( -1 )
                    .policy( CachingOptions.Policy.UPDATE )
                    .allowStaleDataBeforeFailing( false )
                    .build();
        }

        final TypeReference<Response<ContentsAnswer<CmsProjectSettings>, CmsProjectSettings>> typeReference
                = new TypeReference<Response<ContentsAnswer<CmsProjectSettings>, CmsProjectSettings>>() {};

        // Reduced to a single item in the same way as the project page request.
        return RequestFactory.createSingleResultRequest( createBaseRequest(
                createCmsProjectSettingsRequest(),
                typeReference, cachingOptions ) );
    }

    // --- Helpers ---------------------------------------------------------------------------------------

    /**
     * Returns a request for an url to view the ooi with the given id in the portal's 3D view.
     * An external {@link DataSource}, if set, is asked first; otherwise or if it yields no url,
     * the url is built from the portal base url, adding {@code vr=1} if requested and the session
     * token if a user is logged in.
     *
     * @param ooiId the id of the ooi
     * @param useVR whether the VR view is requested
     * @return a request for the 3D url
     */
    @Override
    public BaseRequest<String> flight3DUrl( final String ooiId, final boolean useVR )
    {
        DataSource dataSource = mExternalDataSource;
        if( dataSource == null )
        {
            // Without an external source, the remote source answers directly, with no parent.
            return mRemoteDataSource.flight3DUrl( null, ooiId, useVR );
        }
        else
        {
            // Ask the external source first
            BaseRequest<String> external = dataSource.flight3DUrl( mRemoteDataSource, ooiId, useVR );

            // The external request comes first; with() receives its data and returns the follow-up
            // request whose result is delivered.
            return new ChainedOptionalRequest<String, String>( external )
            {
                @Override
                public BaseRequest<String> with( String data )
                {
                    // Use external result or chain internal request
                    return data != null
                           ? RequestFactory.createResultRequest( data )
                           : mRemoteDataSource.flight3DUrl( null, ooiId, useVR );
                }
            };
        }
    }

    /**
     * Builds the portal URL "app-fly-ooi.html?i=<ooiId>". It adds vr=1 only when useVR is set and
     * adds the token only when it is non-null; for example, id 123 with VR and no session gives
     * ".../app-fly-ooi.html?i=123&vr=1".
     */
    private String createFlight3DUrl( String ooiId, boolean useVR, String token )
    {
        UriBuilder url = getBasePortalUriBuilder()
                .appendPath( "app-fly-ooi.html" )
                .appendQueryParameter( "i", ooiId );

        if( useVR )
        {
            url.appendQueryParameter( "vr", "1" );
        }

        if( token != null )
        {
            url.appendQueryParameter( "token", token );
        }

        return url.build().toString();
    }

    // Pages

    /**
     * Returns a request for an input stream of the page's contents.
     *
     * @param page
     */
    @Override
    public BaseRequest<InputStream> portalPage( PortalPage page )
    {
        return portalPage( page, null );
    }

    @Override
    public BaseRequest<InputStream> portalPage( PortalPage page, CachingOptions cachingOptions )
    {
        // The stream is fetched from the same URL that portalPageUrl returns for this page.
        return createHttpStreamRequest( createPortalPageRequest( page ), cachingOptions );
    }

    /**
     * Returns an url for the page's contents.
     *
     * @param page
     * @return the url or {@code null} if the pages type is unknown in this version.
     * @see #portalPage(PortalPage)
     */
    @Override
    public String portalPageUrl( PortalPage page )
    {
        UriBuilder urlBuilder = portalPageUrlBuilder( page );

        return urlBuilder != null ? urlBuilder.build().toString() : null;
    }

    // --- Low-level requests ----------------------------------------------------------------------------

    private Request createMapConfigurationRequest( Session session )
    {
        UriBuilder url = getBasePortalUriBuilder()
                .appendPath( MAP_CONFIG_PATH );

        // Without a session no auth token exists, and createHeaders receives null.
        String authToken = session != null
                           ? session.getToken()
                           : null;

        // The cache key keeps answers apart per account and language: with a session it is
        // "mapConfig.json-<accountId>-<language>", otherwise "mapConfig.json-<language>". For
        // example, account 42 with language "de" gives "mapConfig.json-42-de".
        url.appendQueryParameter(
                "apiCacheKey",
                session != null
                ? MAP_CONFIG_PATH + "-" + session.getAccountId() + "-" + getLanguageFromLocale( getConfiguration().getLocale() )
                : MAP_CONFIG_PATH + "-" + getLanguageFromLocale( getConfiguration().getLocale() ) );

        return createHttpGet( url, RequestFactoryX.createHeaders( authToken ) );
    }

    private Request createCmsProjectSettingsRequest()
    {
        // CMS settings come from the API base URL under "settings", not from the portal base.
        UriBuilder url = getBaseUriBuilder()
                .appendPath( "settings" );

        return createHttpGet( url );
    }

    private Request createPortalPageRequest( ProjectModuleX.PortalPage page )
    {
        return createHttpGet( portalPageUrlBuilder( page ) );
    }

    private String pathForPortalPage( PortalPage page )
    {
        // Each page maps to a fixed portal path; COMMUNITY is the only one without ".html".
        switch( page )
        {
            case IMPRINT:
                return "app-imprint.html";
            case PRIVACY:
                return "app-privacy.html";
            case TERMS_AND_CONDITIONS:
                return "app-terms-and-conditions.html";
            case IMAGE_HANDLING:
                return "app-image-handling.html";
            case MAP_COPYRIGHT:
                return "app-map-copyright.html";
            case CUSTOMER_INFORMATION:
                return "app-customer-information.html";
            case RIGHT_OF_REVOCATION:
                return "app-right-of-revocation.html";
            case TERMS_OF_PAYMENT:
                return "app-terms-of-payment.html";
            case PRO:
                return "app-pro.html";
            case COMMUNITY:
                return "community";

            // Any constant not listed here yields null, which portalPageUrlBuilder passes on as a
            // null builder.
            default:
                return null;
        }
    }

    private UriBuilder portalPageUrlBuilder( PortalPage page )
    {
        String path = pathForPortalPage( page );
        if( path == null ) return null;

        // Every page URL requests inline scripts and gets a cache key made of the path and the
        // language; for example, the imprint with language "en" gets "app-imprint.html-en".
        return getBasePortalUriBuilder()
                .appendPath( path )
                .appendQueryParameter(
                        "inlineScripts", "true" )
                .appendQueryParameter(
                        "apiCacheKey", path + "-" + getLanguageFromLocale( getConfiguration().getLocale() ) );
    }

    // Helpers

    private UriBuilder getBasePortalUriBuilder()
    {
        // Delegates to the static BaseApiX helper, passing this API as the context.
        return BaseApiX.getBasePortalUriBuilder( this );
    }

    private BaseRequest<InputStream> createHttpStreamRequest( Request request, CachingOptions cachingOptions )
    {
        // Null options are replaced by getDefaultCachingOptions, which in this class is the
        // one-week setting.
        return BaseApiX.createHttpStreamRequest( this, request, cachingOptions == null ? getDefaultCachingOptions() : cachingOptions );
    }

    // --- Classes ---------------------------------------------------------------------------------------

    private class RemoteDataSource
            implements DataSource
    {
        @Override
        public BaseRequest<String> flight3DUrl( DataSource parent, final String ooiId, final boolean useVR )
        {
            // Only ids made entirely of digits get a URL, because matches tests the whole string:
            // "123" passes, "12a" does not.
            if( ooiId.matches( "[0-9]+" ) )
            {
                // The parent argument is not used. The creator appends the session token when a
                // session exists.
                return RequestFactoryX.createOptionalSessionBasedRequest( (OAX) getOA(),
                        information ->
                        {
                            String url = createFlight3DUrl( ooiId, useVR, information != null ? information.getToken() : null );
                            return RequestFactory.createResultRequest( url );
                        } );
            }
            else
            {
                // A non-numeric id yields a request whose result is null rather than an error.
                return new ResultRequest<String>( (String) null );
            }
        }
    }
}
