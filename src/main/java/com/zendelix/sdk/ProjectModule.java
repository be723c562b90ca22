/*
 * Declares project operations: loading a project page by type, reading the project's content
 * types, and loading its baskets filtered by a ProjectBasketsQuery. Every operation has a twin
 * that takes CachingOptions.
 */
package com.zendelix.sdk;

import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.project.ProjectBasketsQuery;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.project.ContentType;
import com.zendelix.sdk.objects.project.ProjectPage;
import java.util.List;

/**
 * The module interface of {@link com.zendelix.sdk.api.project.ProjectApi}.
 */
public interface ProjectModule extends BaseModule
{
    BaseRequest<ProjectPage> loadPage( ProjectPage.Type type );

    BaseRequest<List<ContentType>> contentTypes();

    BaseRequest<ProjectPage> loadPage( ProjectPage.Type type, CachingOptions cachingOptions );

    BaseRequest<List<ContentType>> contentTypes( CachingOptions cachingOptions );

    /**
     * Baskets come three ways: as ids only in an IdListResponse, or as snippets or full baskets
     * through pageable requests that can also be read page by page with a Pager.
     */
    BaseRequest<IdListResponse> loadBasketIds( ProjectBasketsQuery query );

    PageableRequest<BasketSnippet> loadBasketSnippets( ProjectBasketsQuery query );

    PageableRequest<Basket> loadBaskets( ProjectBasketsQuery query );

    BaseRequest<IdListResponse> loadBasketIds( ProjectBasketsQuery query, CachingOptions cachingOptions );

    PageableRequest<BasketSnippet> loadBasketSnippets( ProjectBasketsQuery query, CachingOptions cachingOptions );

    PageableRequest<Basket> loadBaskets( ProjectBasketsQuery query, CachingOptions cachingOptions );
}
