/*
 * Builds the HTTP requests for a project's page, content types and basket lists, and wraps them
 * into typed request objects. Every public overload without caching options delegates to the
 * overload that takes them, passing null. Page and basket-id requests are passed through
 * RequestFactory.createSingleResultRequest, so each yields one object, while content types stay a
 * list. Basket snippets and full baskets are paged in two steps: an id provider fetches blocks of
 * basket ids through loadBasketIds, and a data provider turns each block into objects through the
 * contents module, which is first given this API's configuration.
 */
package com.zendelix.sdk.api.project;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ContentsModule;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.ProjectModule;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.contents.DisplayOption;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.project.ContentType;
import com.zendelix.sdk.objects.project.ProjectPage;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.List;

import okhttp3.Request;

public class ProjectApi
        extends BaseApi
        implements ProjectModule
{
    public ProjectApi( OABase oa, Configuration configuration )
    {
        super( oa, configuration );
    }

    @Override
    public CachingOptions getDefaultCachingOptions()
    {
        return CachingOptions.builder()
                .maxStale( 86400 ) // 1d
                .policy( CachingOptions.Policy.UPDATE_BACKGROUND )
                .build();
    }

    @Override
    public BaseRequest<ProjectPage> loadPage( ProjectPage.Type type )
    {
        return loadPage( type, null );
    }

    @Override
    public BaseRequest<List<ContentType>> contentTypes()
    {
        return contentTypes( null );
    }

    @Override
    public BaseRequest<ProjectPage> loadPage( ProjectPage.Type type, CachingOptions cachingOptions )
    {
        // The anonymous TypeReference subclass captures the full nested generic type, so the JSON
        // reader can see Response<ContentsAnswer<ProjectPage>, ProjectPage> despite type erasure.
        TypeReference<Response<ContentsAnswer<ProjectPage>, ProjectPage>> typeReference
                = new TypeReference<Response<ContentsAnswer<ProjectPage>, ProjectPage>>() {};

        // createSingleResultRequest turns the contents request into one that yields a single
        // ProjectPage rather than a list, as the return type shows.
        return RequestFactory.createSingleResultRequest( createBaseRequest(
                createProjectPageRequest( type ),
                typeReference,
                cachingOptions ) );
    }

    @Override
    public BaseRequest<List<ContentType>> contentTypes( CachingOptions cachingOptions )
    {
        // Unlike loadPage, the result is not reduced to a single item, so every content type of
        // the answer is returned in the list.
        return createBaseRequest(
                createContentTypesRequest(),
                new TypeReference<Response<ContentsAnswer<ContentType>, ContentType>>() {},
                cachingOptions );
    }

    @Override
    public BaseRequest<IdListResponse> loadBasketIds( ProjectBasketsQuery query )
    {
        return loadBasketIds( query, null );
    }

    @Override
    public PageableRequest<BasketSnippet> loadBasketSnippets( ProjectBasketsQuery query )
    {
        return loadBasketSnippets( query, null );
    }

    @Override
    public PageableRequest<Basket> loadBaskets( ProjectBasketsQuery query )
    {
        return loadBaskets( query, null );
    }

    @Override
    public BaseRequest<IdListResponse> loadBasketIds( ProjectBasketsQuery query, CachingOptions cachingOptions )
    {
        // The id answer is requested from the lists endpoint built from the query's selection and
        // parameters.
        BaseRequest<IdListAnswer> request = RequestFactory.createSingleResultRequest( createBaseRequest(
                createBasketsRequest( query ),
                new TypeReference<Response<IdListAnswer, IdListAnswer>>() {},
                cachingOptions ) );

        // The transform returns its input unchanged and only retypes the request. This compiles
        // because IdListAnswer is assignable to IdListResponse.
        return new TransformRequest<IdListAnswer, IdListResponse>( request )
        {
            @Override
            public IdListResponse to( IdListAnswer from )
            {
                return from;
            }
        };
    }

    @Override
    public PageableRequest<BasketSnippet> loadBasketSnippets( final ProjectBasketsQuery query, final CachingOptions cachingOptions )
    {
        // query.getCount() is passed as the pager's count; the pager gets blocks of ids from the
        // id provider and the snippets for each block from the data provider.
        return RequestFactory.createChainedPagerRequest(
                query.getCount(),
                // Data provider
                new Pager.DataProvider<BasketSnippet>()
                {
                    @Override
                    public BaseRequest<List<BasketSnippet>> provideRequest( List<String> ids )
                    {
                        // Snippets for one block of ids are loaded through the contents module,
                        // using the same caching options as the id requests.
                        return getContentsModule().loadBasketSnippets( ids, cachingOptions );
                    }
                },
                // Id provider
                new Pager.IdProvider<IdListResponse>()
                {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest( int count, int startIndex )
                    {
                        // Each block query copies the original query, including its selection, and
                        // replaces only count and start index; for example, count 20 and
                        // startIndex 40 ask for ids 40 to 59 of the same list.
                        return loadBasketIds(
                                query.newBlockQuery( count, startIndex ),
                                cachingOptions );
                    }
                } );
    }

    @Override
    public PageableRequest<Basket> loadBaskets( final ProjectBasketsQuery query, final CachingOptions cachingOptions )
    {
        // Uses the same two-step paging as loadBasketSnippets, but each block of ids is resolved
        // into full Basket objects.
        return RequestFactory.createChainedPagerRequest(
                query.getCount(),
                // Data provider
                new Pager.DataProvider<Basket>()
                {
                    @Override
                    public BaseRequest<List<Basket>> provideRequest( List<String> ids )
                    {
                        return getContentsModule().loadBaskets( ids, cachingOptions );
                    }
                },
                // Id provider
                new Pager.IdProvider<IdListResponse>()
                {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest( int count, int startIndex )
                    {
                        return loadBasketIds(
                                query.newBlockQuery( count, startIndex ),
                                cachingOptions );
                    }
                } );
    }

    private ContentsModule getContentsModule()
    {
        // Fetched from the OA object on every call. Setting this API's configuration on it makes
        // the contents requests use the same configuration as the id requests.
        ContentsModule contents = getOA().contents();
        contents.setConfiguration( getConfiguration() );

        return contents;
    }

    // Project requests

    private Request createProjectPageRequest( ProjectPage.Type type )
    {
        // Gives the base URL plus "page", with type set to the page type's raw value and display
        // always set to the verbose option.
        UriBuilder url = getBaseUriBuilder()
                .appendPath( "page" )
                .appendQueryParameter( "type", type.mRawValue )
                .appendQueryParameter( "display", DisplayOption.VERBOSE.mRawValue );

        return createHttpGet( url );
    }

    private Request createContentTypesRequest()
    {
        UriBuilder url = getBaseUriBuilder()
                .appendPath( "contentTypes" );

        return createHttpGet( url );
    }

    // Lists requests

    private Request createBasketsRequest( ProjectBasketsQuery query )
    {
        // The selection's raw value becomes the last path segment, so Selection.TRENDING gives
        // ".../lists/trending"; appendAsParams then adds the query's own parameters to the URL.
        UriBuilder url = getBaseUriBuilder()
                .appendPath( "lists" )
                .appendPath( query.getSelection().mRawValue );

        return createHttpGet( query.appendAsParams( url ) );
    }
}
