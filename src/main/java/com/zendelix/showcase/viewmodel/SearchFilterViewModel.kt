/*
 * Exposes LiveData for content types, the category tree, search settings and filter settings, each
 * held in a field and handed back again while its key still matches. On a key mismatch, the held
 * instance is unregistered and a new one is registered in its place. A FilterSource wraps the
 * current OoiDataSource, picks the backend request used for settings, and holds a mutable
 * FilterQueryX builder that callers edit before calling copySource. The load methods key their
 * caches on the current FilterSource, so setDataSource should be called before them. onCleared
 * unregisters every LiveData still held.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.filter.FilterType
import com.zendelix.sdk.api.search.SearchType
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.filter.FilterSetting
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.project.ContentType
import com.zendelix.sdk.objects.search.SearchSetting
import com.zendelix.sdk.transform
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.content.snippet.datasource.FilterDataSource
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource
import com.zendelix.showcase.content.snippet.datasource.RepositoryQueryOoiDataSource

class SearchFilterViewModel(application: Application) : AndroidViewModel(application) {

    private var contentTypes: BroadcastLiveData<List<ContentType>>? = null
    private var categoryTree: CategoryTreeLiveData? = null
    private var searchSettings: SearchSettingsLiveData? = null
    private var filterSettings: FilterSettingsLiveData? = null
    private var categoryFilterSettings: FilterSettingsLiveData? = null

    /**
     * Until setDataSource is called, this is a filter-based source over an empty FilterQueryX,
     * because create treats null like any unmatched type.
     */
    private var dataSource: FilterSource = FilterSource.Factory.create(null)

    val filterSource: FilterSource
        get() = dataSource

    /**
     * Each call wraps the argument in a new FilterSource, even when it is the same OoiDataSource.
     * No equals override is shown, so the cache checks compare by identity and the next settings
     * loads build fresh LiveData.
     */
    fun setDataSource(dataSource: OoiDataSource?) {
        this.dataSource = FilterSource.Factory.create(dataSource)
    }

    /**
     * Not keyed on anything, so the first instance is registered once and returned on every later
     * call until onCleared.
     */
    fun getContentTypes(): LiveData<List<ContentType>> {
        contentTypes?.let { return it }

        val liveData = object : BroadcastLiveData<List<ContentType>>(getApplication()) {
            override fun refresh() {
                oaxClient.project().contentTypes().async(object : ResultListener<List<ContentType>> {
                    override fun onResult(result: List<ContentType>?) {
                        // A null result is stored as-is, so observers can receive null.
                        value = result
                    }
                })
            }
        }
        liveData.register()
        contentTypes = liveData
        return liveData
    }

    /**
     * The tree type is compared by reference, so asking for a different OoiType unregisters the
     * old tree before registering its replacement.
     */
    fun loadCategoryTree(ooiType: OoiType): LiveData<CategoryTree?> {
        val categoryTree = this.categoryTree
        val type = CategoryTreeLiveData.CategoryTreeType.fromOoiType(ooiType)
        if (categoryTree != null && categoryTree.type === type) return categoryTree
        categoryTree?.unregister()

        val liveData = CategoryTreeLiveData(getApplication(), type)
        liveData.register()
        this.categoryTree = liveData
        return liveData
    }

    /**
     * Reused only when it was built for the very same FilterSource instance; after setDataSource,
     * the stale one is unregistered and replaced.
     */
    fun loadSearchSettings(): LiveData<List<SearchSetting>> {
        searchSettings?.let {
            if (it.filter == dataSource) return it
        }
        val settings = this.searchSettings
        settings?.unregister()

        val liveData = SearchSettingsLiveData(getApplication(), dataSource)
        liveData.register()
        this.searchSettings = liveData
        return liveData
    }

    /**
     * The cache key is the FilterSource instance plus the filter type, compared by reference.
     */
    fun loadFilterSettings(filterType: FilterType, quantityFormat: FilterQuery.QuantityFormat): LiveData<List<FilterSetting>> {
        filterSettings?.let {
            if (it.filter == dataSource && it.type === filterType) return it
        }
        val filterSettings = this.filterSettings
        filterSettings?.unregister()

        // The cast makes the null match the nullable category parameter, which selects the
        // general, non-category settings.
        val liveData = FilterSettingsLiveData(getApplication(), dataSource, filterType, null as String?, quantityFormat)
        liveData.register()
        this.filterSettings = liveData
        return liveData
    }

    /**
     * Uses its own field, separate from filterSettings, so a general list and a category list can
     * stay registered at the same time. Here the category string joins the cache key.
     */
    fun loadCategoryFilterSettings(filterType: FilterType, category: String, quantityFormat: FilterQuery.QuantityFormat): LiveData<List<FilterSetting>> {
        categoryFilterSettings?.let {
            if (it.filter == dataSource && it.type === filterType && it.category == category) return it
        }
        val categoryFilterSettings = this.categoryFilterSettings
        categoryFilterSettings?.unregister()

        val liveData = FilterSettingsLiveData(getApplication(), dataSource, filterType, category, quantityFormat)
        liveData.register()
        this.categoryFilterSettings = liveData
        return liveData
    }

    /**
     * Releases every registered LiveData this view model still holds. Instances replaced earlier
     * were already unregistered by the load methods.
     */
    override fun onCleared() {
        super.onCleared()

        contentTypes?.unregister()
        categoryTree?.unregister()
        searchSettings?.unregister()
        filterSettings?.unregister()
        categoryFilterSettings?.unregister()
    }

    /**
     * filter is exposed so loadSearchSettings can tell whether this instance belongs to the
     * current FilterSource.
     */
    private class SearchSettingsLiveData(
        application: Application,
        val filter: FilterSource,
    ) : BroadcastLiveData<List<SearchSetting>>(application) {

        /**
         * The request comes from the FilterSource, so the same LiveData serves both filter-based
         * and repository-based sources.
         */
        override fun refresh() {
            val request = filter.searchSettingsRequest(oaxClient)
            request.async(object : ResultListener<List<SearchSetting>> {
                override fun onResult(result: List<SearchSetting>?) {
                    value = result
                }
            })
        }
    }

    /**
     * filter, type and category are public so the load methods can compare them as the cache key.
     * quantityFormat is only passed into the request.
     */
    private class FilterSettingsLiveData(
        application: Application,
        val filter: FilterSource,
        val type: FilterType,
        val category: String?,
        private val quantityFormat: FilterQuery.QuantityFormat,
    ) : BroadcastLiveData<List<FilterSetting>>(application) {

        override fun refresh() {
            val request = filter.filterSettingsRequest(oaxClient, type, category, quantityFormat)
            request.async(object : ResultListener<List<FilterSetting>> {
                override fun onResult(result: List<FilterSetting>?) {
                    value = result
                }
            })
        }
    }

    /**
     * Combines the original data source, read-only through originalSource, with an editable
     * builder that subclasses seed from it.
     */
    abstract class FilterSource constructor(private val source: OoiDataSource) {

        protected val originalSource: OoiDataSource
            get() = source

        abstract fun searchSettingsRequest(oaxClient: OAX): BaseRequest<List<SearchSetting>>
        abstract fun filterSettingsRequest(oaxClient: OAX, filterType: FilterType, category: String?, quantityFormat: FilterQuery.QuantityFormat): BaseRequest<List<FilterSetting>>

        /**
         * Shared edit state: filterQuery, type, rebuildBuilder and createSource all read whatever
         * this builder holds at the time of the call.
         */
        abstract var builder: FilterQueryX.Builder
            protected set

        /**
         * Builds a new FilterQueryX from the builder on every read, so later builder edits show up
         * on the next access.
         */
        val filterQuery: FilterQueryX
            get() = builder.build()

        abstract val type: OoiType?
        abstract fun setType(type: OoiType?);
        abstract fun isFilterBased(): Boolean

        protected abstract fun createSource(): OoiDataSource

        // Resets the builder, keeping only types, query, bounding box and regions
        fun rebuildBuilder() {
            // Captured before the builder is replaced, so the kept types, query, bounding box and
            // regions come from the old builder.
            val filterQuery = this.filterQuery
            val newBuilder = FilterQueryX.builder()
                .types(filterQuery.types)
                .query(filterQuery.query)
                .boundingBox(filterQuery.boundingBox)
                .regions(filterQuery.regions)
            this.builder = newBuilder
        }

        /**
         * createSource turns the current builder state into a new source. Options and extras are
         * then copied across from the original, so only the query differs.
         */
        fun copySource(): OoiDataSource {
            val newSource = createSource()
            newSource.options = originalSource.options
            newSource.extras = originalSource.extras
            return newSource
        }

        companion object Factory {

            /**
             * The casts depend on each source's type tag matching its class. FILTER must be a
             * FilterDataSource, and REPOSITORY_QUERY must be a RepositoryQueryOoiDataSource.
             */
            fun create(originalSource: OoiDataSource?): FilterSource {
                when (originalSource?.type) {
                    OoiDataSource.DataSourceType.FILTER -> return FilterBasedSource(originalSource as FilterDataSource)
                    OoiDataSource.DataSourceType.REPOSITORY_QUERY -> return RepositoryBasedSource(originalSource as RepositoryQueryOoiDataSource)
                    else -> {
                        val filterQuery = FilterQueryX.builder().build()
                        return FilterBasedSource(FilterDataSource(filterQuery))
                    }
                }
            }
        }
    }

    private class FilterBasedSource(originalSource: FilterDataSource) : FilterSource(originalSource) {

        /**
         * Starts as a builder of the original source's filter query, so edits begin from its
         * current filters.
         */
        override var builder = originalSource.filterQuery.newBuilder()

        override fun searchSettingsRequest(oaxClient: OAX): BaseRequest<List<SearchSetting>> {
            // Filter-based sources ask the search service for the general search settings.
            return oaxClient.search().loadSearchSettings()
        }

        override fun filterSettingsRequest(
            oaxClient: OAX,
            filterType: FilterType,
            category: String?,
            quantityFormat: FilterQuery.QuantityFormat,
        ): BaseRequest<List<FilterSetting>> {
            // Passes filterType, category and quantityFormat straight through to the filter
            // service.
            return oaxClient.filterX().loadFilterSettings(filterType, category, quantityFormat)
        }

        override fun createSource(): OoiDataSource {
            // Wraps the built query in a new FilterDataSource. copySource then adds the original's
            // options and extras.
            return FilterDataSource(filterQuery)
        }

        /**
         * Yields a type only when the query holds exactly one. For example, [TOUR] gives TOUR,
         * while [TOUR, POI], an empty list or null types give null.
         */
        override val type: OoiType?
            get() = filterQuery.types?.takeIf { it.size == 1 }
                ?.let { filterQuery.types?.firstOrNull()?.asOoiType() }

        override fun setType(type: OoiType?) {
            // Writes the type into the builder as a SearchType, and a null type passes null.
            builder.type(type?.let { SearchType.from(it) })
        }

        override fun isFilterBased() = true
    }

    private class RepositoryBasedSource(originalSource: RepositoryQueryOoiDataSource) : FilterSource(originalSource) {

        /**
         * Seeded from the filter query stored inside the repository query.
         */
        override var builder: FilterQueryX.Builder = FilterQueryX.newBuilder(originalSource.repositoryQuery.mFilterQuery)

        private val repositorySource: RepositoryQueryOoiDataSource
            get() = originalSource as RepositoryQueryOoiDataSource

        override fun searchSettingsRequest(oaxClient: OAX): BaseRequest<List<SearchSetting>> {
            // Loads the repository's filter settings and wraps them in a one-element list holding
            // a single SearchSetting of type ALL.
            return RepositoryManager.instance(oaxClient.context).loadFilterSettings(repositorySource.repositoryQuery)
                .transform { filters ->
                    listOf(
                        SearchSetting.builder()
                            .type(SearchSetting.Type.ALL)
                            .filterSettings(filters)
                            .build()
                    )
                }
        }

        override fun filterSettingsRequest(
            oaxClient: OAX,
            filterType: FilterType,
            category: String?,
            quantityFormat: FilterQuery.QuantityFormat,
        ): BaseRequest<List<FilterSetting>> {
            // Repository sources provide no category specific filter settings
            return if (category == null) {
                // Returns the same repository filter settings as searchSettingsRequest, but
                // unwrapped. filterType and quantityFormat do not change this request.
                RepositoryManager.instance(oaxClient.context).loadFilterSettings(repositorySource.repositoryQuery)
            } else {
                // A request that yields an empty list, so category views for repository sources
                // show no settings.
                ResultRequest(emptyList())
            }
        }

        /**
         * Keeps the rest of the repository query and replaces only its filter query with the one
         * built from the current builder.
         */
        override fun createSource(): OoiDataSource {
            val query = repositorySource.repositoryQuery.newBuilder()
                .filterQuery(filterQuery)
                .build()
            return RepositoryQueryOoiDataSource(query)
        }

        override val type: OoiType?
            get() = when (repositorySource.repositoryQuery.type) {
                Repository.Type.TRACKS,
                Repository.Type.FOREIGN_TRACKS,
                -> OoiType.TRACK

                Repository.Type.FACILITIES,
                Repository.Type.FOREIGN_FACILITIES,
                -> OoiType.FACILITY

                Repository.Type.TOURS,
                Repository.Type.FOREIGN_TOURS,
                -> OoiType.TOUR

                Repository.Type.CONDITIONS,
                Repository.Type.FOREIGN_CONDITIONS,
                -> OoiType.CONDITION

                Repository.Type.POIS,
                Repository.Type.FOREIGN_POIS,
                -> OoiType.POI

                Repository.Type.GASTRONOMIES,
                Repository.Type.FOREIGN_GASTROS,
                -> OoiType.GASTRONOMY

                Repository.Type.BUDDY_BEACON,
                Repository.Type.USER_PROFILE,
                -> OoiType.USER

                Repository.Type.TASKS,
                Repository.Type.FOREIGN_TASKS,
                -> OoiType.TASK

                Repository.Type.IMAGES -> OoiType.IMAGE
                Repository.Type.COMMENTS -> OoiType.COMMENT

                Repository.Type.BASKETS,
                Repository.Type.FOREIGN_BASKETS,
                Repository.Type.STARRED_BASKETS,
                -> OoiType.BASKET

                Repository.Type.CHALLENGES -> OoiType.CHALLENGE

                else -> null
            }

        /**
         * Has no effect, because the type here always follows the repository query.
         */
        override fun setType(type: OoiType?) { }

        /**
         * Lets callers tell repository-backed sources apart from sources built on plain filter
         * queries.
         */
        override fun isFilterBased() = false
    }
}
