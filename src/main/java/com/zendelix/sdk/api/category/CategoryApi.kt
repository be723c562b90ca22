/*
 * Loads category trees for one or more OoiTypes with a single GET to category/tree, passing the
 * types as a comma-joined type parameter. The single-type loadTree wraps its type in a one-element
 * list and unwraps the single result. Every overload without caching options forwards null. When
 * no options are given, loadTrees fills in the defaults, then tags the options with a key built
 * from the class name and the types.
 */
package com.zendelix.sdk.api.category

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.CategoryModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

internal class CategoryApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration),
    CategoryModule {

    override fun loadTree(type: OoiType): BaseRequest<CategoryTree> = loadTree(type, null)

    override fun loadTree(
        type: OoiType,
        cachingOptions: CachingOptions?
    ): BaseRequest<CategoryTree> =
        RequestFactory.createSingleResultRequest(
            loadTrees(listOf(type), cachingOptions)
        )

    override fun loadTrees(types: List<OoiType>): BaseRequest<List<CategoryTree>> =
        loadTrees(types, null)

    override fun loadTrees(
        types: List<OoiType>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<CategoryTree>> {
        // An empty type list returns an empty result at once, with no HTTP request.
        if (types.isEmpty()) {
            return RequestFactory.createResultRequest(emptyList())
        }

        // The cache tag is built from the class name and the requested types
        val builder = cachingOptions?.newBuilder() ?: defaultCachingOptions.newBuilder()
        // For types with raw values "a" and "b", the tag is
        // "com.zendelix.sdk.api.category.CategoryApi:a,b". Order matters, so [b, a] gives a
        // different tag.
        val cacheTag = javaClass.name + ":" +
            UriBuilder.joinTokens(",", types) { type: OoiType -> type.mRawValue }

        return createBaseRequest(
            createCategoryRequest(types),
            object : TypeReference<List<CategoryTree>>() {},
            builder.tag(cacheTag).build()
        )
    }

    /**
     * Creates the request for the category trees of the given types
     */
    private fun createCategoryRequest(types: List<OoiType>): Request {
        // The type parameter is joined the same way as the cache tag, so the tag and the query
        // string list the types in the same order.
        val uriBuilder = getBaseUriBuilder()
            .appendPath("category")
            .appendPath("tree")
            .appendQueryParameter(
                "type",
                UriBuilder.joinTokens(",", types) { type: OoiType -> type.mRawValue }
            )

        return createHttpGet(uriBuilder)
    }

    /**
     * The defaults are a maxStale of 86400 with the UPDATE_BACKGROUND policy.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(86400)
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()
}
