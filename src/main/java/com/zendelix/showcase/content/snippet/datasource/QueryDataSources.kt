/*
 * Sources that feed the snippet list from a server query, a caller's images, the user's offline
 * maps or nothing at all. Each query source forwards its query to the matching API, and writeQuery
 * and readQuery must handle the parcel fields in the same order. The offline source first loads
 * the stored maps, then splits them into objects (by related id) and bare map areas. It pages both
 * through one pager request whose pages put objects before areas.
 */
package com.zendelix.showcase.content.snippet.datasource

import android.os.Parcel
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.TransformRequest
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.community.ContentQuery
import com.zendelix.sdk.api.community.UserRecommendationsQuery
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.project.ProjectBasketsQuery
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.OoiSnippetFactory
import com.zendelix.showcase.livedata.OfflineMapsLiveData

// The SnippetListFragment sources of server queries, images, offline content and nothing. A query
// travels in a parcel as its class and query string, and comes back through its class's builder().

private fun writeQuery(dest: Parcel, query: GetQuery) {
    // The class name goes first because readQuery needs it to find the builder before it can read
    // the query string.
    dest.writeString(query.javaClass.name)
    dest.writeString(query.asQueryString())
}

@Suppress("UNCHECKED_CAST")
private fun <Q : GetQuery> readQuery(source: Parcel): Q {
    // Loads the class by its stored name and calls its static no-argument builder(). A class
    // without one makes this throw, so every query type written here needs builder().
    val builder = Class.forName(source.readString()!!).getMethod("builder").invoke(null) as GetQuery.GetQueryBuilder<*, *>
    // The builder is filled from the stored string and built. The cast to Q is not checked here,
    // so a mismatch shows only where the result is used.
    return builder.fillFrom(source.readString()).build() as Q
}

/**
 * Retypes a request's element type without a check, which lets the avalanche and basket sources
 * return their type-specific requests as snippet or detailed requests.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> PageableRequest<*>.asOf() = this as PageableRequest<T>

/** The OOIs of a community content query (a user's tours, ...). */
class ContentDataSource(val query: ContentQuery) : OoiDataSource(DataSourceType.CONTENT_QUERY) {
    // Snippets pass the caching options on, while the detailed request below is made from the
    // query alone.
    override fun requestSnippets(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiSnippet>?) -> Unit) =
        then(oax.community().loadOoiSnippets(query, caching))

    override fun requestOois(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiDetailed>?) -> Unit) =
        then(oax.community().loadOois(query))

    override fun writeState(dest: Parcel) = writeQuery(dest, query)

    companion object {
        @JvmField
        val CREATOR = creator { ContentDataSource(readQuery(it)) }
    }
}

/** The contents related to one object (comments, conditions, ...). */
class RelatedDataSource(val query: RelatedQuery) : OoiDataSource(DataSourceType.RELATED_QUERY) {
    override fun requestSnippets(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiSnippet>?) -> Unit) =
        then(oax.contents().related().findOoiSnippets(query, caching))

    override fun requestOois(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiDetailed>?) -> Unit) =
        then(oax.contents().related().findOois(query))

    override fun writeState(dest: Parcel) = writeQuery(dest, query)

    companion object {
        @JvmField
        val CREATOR = creator { RelatedDataSource(readQuery(it)) }
    }
}

/** The objects recommended to the user. */
class RecommendationsDataSource(val query: UserRecommendationsQuery) : OoiDataSource(DataSourceType.USER_RECOMMENDATIONS_QUERY) {
    override fun requestSnippets(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiSnippet>?) -> Unit) =
        then(oax.communityX().recommendations().findOoiSnippets(query, caching))

    override fun requestOois(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiDetailed>?) -> Unit) =
        then(oax.communityX().recommendations().findOois(query, caching))

    override fun writeState(dest: Parcel) = writeQuery(dest, query)

    companion object {
        @JvmField
        val CREATOR = creator { RecommendationsDataSource(readQuery(it)) }
    }
}

/** Avalanche reports. */
class AvalancheDataSource(val query: AvalancheReportQuery) : OoiDataSource(DataSourceType.AVALANCHE_REPORT_QUERY) {
    override fun requestSnippets(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiSnippet>?) -> Unit) =
        then(oax.avalancheReport().loadAvalancheReportSnippets(query, caching).asOf())

    override fun requestOois(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiDetailed>?) -> Unit) =
        then(oax.avalancheReport().loadAvalancheReports(query, caching).asOf())

    override fun writeState(dest: Parcel) = writeQuery(dest, query)

    companion object {
        @JvmField
        val CREATOR = creator { AvalancheDataSource(readQuery(it)) }
    }
}

/** The lists (baskets) the project publishes. */
class BasketsDataSource(val query: ProjectBasketsQuery) : OoiDataSource(DataSourceType.PROJECT_BASKETS_QUERY) {
    override fun requestSnippets(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiSnippet>?) -> Unit) =
        then(oax.project().loadBasketSnippets(query, caching).asOf())

    override fun requestOois(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiDetailed>?) -> Unit) =
        then(oax.project().loadBaskets(query, caching).asOf())

    override fun writeState(dest: Parcel) = writeQuery(dest, query)

    companion object {
        @JvmField
        val CREATOR = creator { BasketsDataSource(readQuery(it)) }
    }
}

/** Images given by the caller (a page's header images). */
class ImagesDataSource(val images: List<Image>) : OoiDataSource(DataSourceType.IMAGES) {
    /**
     * The requests load by the images' ids, not by the Image objects given; ids() drops any image
     * without an id.
     */
    override fun requestSnippets(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiSnippet>?) -> Unit) =
        then(oax.contents().loadOoiSnippets(ids(images), caching))

    override fun requestOois(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiDetailed>?) -> Unit) =
        then(oax.contents().loadOois(ids(images)))

    /**
     * Only the ids are parcelled, and CREATOR rebuilds each image from its id alone, which is all
     * ids() reads.
     */
    override fun writeState(dest: Parcel) = dest.writeStringList(ids(images))

    companion object {
        @JvmField
        val CREATOR = creator { source -> ImagesDataSource(source.createStringArrayList().orEmpty().map { Image.builder().id(it).build() }) }
    }
}

/** No items at all: the list shows its empty view. */
class EmptyDataSource : OoiDataSource(DataSourceType.ID_LIST) {
    /**
     * Asks for the snippets of an empty id list, so the pager has no items.
     */
    override fun requestSnippets(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiSnippet>?) -> Unit) =
        then(oax.contents().loadOoiSnippets(emptyList()))

    override fun requestOois(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiDetailed>?) -> Unit) =
        then(oax.contents().loadOois(emptyList()))

    /**
     * Nothing beyond the common part is written, and CREATOR reads nothing more.
     */
    override fun writeState(dest: Parcel) = Unit

    companion object {
        @JvmField
        val CREATOR = creator { EmptyDataSource() }
    }
}

/**
 * What the user saved offline: the objects saved with their area ([ooiContent]: offline maps
 * related to an OOI, shown as that OOI), the saved map areas ([mapAreas]: offline maps without
 * an object, shown as offline map snippets) or both, the objects first.
 */
class ToggleDataSource(val ooiContent: Boolean, val mapAreas: Boolean) : OoiDataSource(DataSourceType.OFFLINE_MAPS) {

    /**
     * Loads the stored offline maps asynchronously. When the repository gives no load request,
     * then gets null at once.
     */
    private fun withMaps(oax: OAX, then: (List<OfflineMap>?) -> Unit) {
        val request = RepositoryManager.instance(oax.context).offlineMaps.loadOfflineMaps() ?: return then(null)
        request.async { maps: List<OfflineMap>? -> then(maps) }
    }

    /**
     * Example: map A has related object "x" and map B has none, with both flags on. ooiIds is
     * ["x"], areas holds B's snippet, and the pager gets ids ["x", B's id]; a page asking only for
     * B's id loads no objects and yields just B's snippet. With ooiContent off, takeIf leaves
     * ooiIds empty. With mapAreas off, areas is empty and a plain snippet request over ooiIds is
     * used.
     */
    override fun requestSnippets(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiSnippet>?) -> Unit) =
        withMaps(oax) { maps ->
            val ooiIds = maps.orEmpty().mapNotNull { it.relatedObject?.id }.takeIf { ooiContent }.orEmpty()
            // an area downloaded to this device is shown with its local region (OfflineMapsLiveData matches them)
            val local = OfflineMapsLiveData.findInstance(oax.context)?.value?.snippets().orEmpty().associateBy { it.id }
            // An area with no local snippet is built from the map itself, and maps the factory
            // returns null for are dropped.
            val areas = maps.orEmpty().filter { mapAreas && it.relatedObject == null }
                .mapNotNull { local[it.id] ?: OoiSnippetFactory.fromOfflineMap(oax.context, it, null) }
            // Null maps means the load gave nothing, and the list gets null. Otherwise the request
            // covers the objects and then the areas.
            then(
                if (maps == null) null
                else if (areas.isEmpty()) oax.contents().loadOoiSnippets(ooiIds)
                else RequestFactory.createPagerRequest(ooiIds + ids(areas), withAreas(oax, ooiIds, areas)) { wanted ->
                    withAreas(oax, ooiIds.filter { it in wanted }, areas.filter { it.id in wanted })
                }
            )
        }

    /** The snippets of the objects [ooiIds], followed by the map [areas]. */
    private fun withAreas(oax: OAX, ooiIds: List<String>, areas: List<OoiSnippet>): BaseRequest<List<OoiSnippet>> =
        object : TransformRequest<List<OoiSnippet>, List<OoiSnippet>>(oax.contents().loadOoiSnippets(ooiIds)) {
            // Appends the prepared area snippets after the loaded objects, so within a page the
            // objects come first.
            override fun to(result: List<OoiSnippet>) = result + areas
        }

    /**
     * Detailed OOIs cover only the maps' related objects, and only when ooiContent is on. Map
     * areas are not included.
     */
    override fun requestOois(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiDetailed>?) -> Unit) =
        withMaps(oax) { maps -> then(maps?.let { list -> oax.contents().loadOois(list.mapNotNull { it.relatedObject?.id }.takeIf { ooiContent }.orEmpty()) }) }

    /**
     * The booleans go as 1 or 0 in the order ooiContent, mapAreas, which CREATOR reads back in the
     * same order.
     */
    override fun writeState(dest: Parcel) {
        dest.writeInt(if (ooiContent) 1 else 0)
        dest.writeInt(if (mapAreas) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = creator { ToggleDataSource(it.readInt() == 1, it.readInt() == 1) }
    }
}
