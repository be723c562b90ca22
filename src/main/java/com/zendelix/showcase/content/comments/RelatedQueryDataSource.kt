/*
 * Wraps one RelatedQuery as a parcelable OoiDataSource. Each request method passes the query and
 * its caching options to the SDK's related-contents API, then hands the pageable request to the
 * callback. writeState and CREATOR must stay in step: the id, the list of raw type values and the
 * raw sort value are written and read in that order.
 */
package com.zendelix.showcase.content.comments

import android.content.IntentFilter
import android.os.Parcel
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource

/** The objects related to one object (its comments, reviews, questions, tasks...), as the related query asks; reloaded when the user's comments or tasks change. */
class RelatedQueryDataSource(val query: RelatedQuery) : OoiDataSource(DataSourceType.RELATED_QUERY) {

    /**
     * Adds repository filters for comments and tasks to the base class's filters, so broadcasts
     * about changes there also reach this source.
     */
    override fun filters(): Array<IntentFilter> =
        super.filters() + repositoryFilters(Repository.Type.COMMENTS) + repositoryFilters(Repository.Type.TASKS)

    override fun requestSnippets(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiSnippet>?) -> Unit) =
        then(oax.contents().related().findOoiSnippets(query, caching))

    override fun requestOois(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiDetailed>?) -> Unit) =
        then(oax.contents().related().findOois(query, caching))

    /**
     * Only the id, types and sort order are written, so no other query setting survives parceling.
     */
    override fun writeState(dest: Parcel) {
        dest.writeString(query.mId)
        dest.writeStringList(query.types.orEmpty().filterNotNull().map { it.mRawValue })
        dest.writeString(query.sortBy?.mRawValue)
    }

    companion object {
        @JvmField
        val CREATOR = creator {
            // The id was written from query.mId and is assumed non-null here; the !! throws
            // otherwise.
            val builder = RelatedQuery.builder().id(it.readString()!!)
                .types(it.createStringArrayList().orEmpty().mapNotNull(RelatedQuery.Type::from).toSet())
            // When from yields null, sortBy is not called and the builder keeps its default.
            RelatedQuery.SortBy.from(it.readString() ?: "")?.let(builder::sortBy)
            RelatedQueryDataSource(builder.build())
        }
    }
}
