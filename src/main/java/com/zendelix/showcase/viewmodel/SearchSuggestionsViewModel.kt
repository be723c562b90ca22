/*
 * Merges remote type-ahead suggestions with stored local suggestions and recent searches into one
 * sorted list with section headers, published through the LiveData from getSuggestions.
 * offlineOnly, skipLocal and the query types shape the sources only if set before the first
 * getSuggestions call, because later calls return the cached result. search stores the query,
 * rebuilds at once from local data, then starts the TypeAheadRequester; its onUpdate fills
 * cachedSuggestions and rebuilds again, while loading tracks the outstanding request. rebuildList
 * produces every published value, but it writes nothing until getSuggestions has created the
 * result.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.framework.PermissionUtils
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.ContinuousRequester
import com.zendelix.sdk.utils.TypeAheadRequester
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.CompositeLiveData
import com.zendelix.showcase.livedata.SuggestionLiveData
import com.zendelix.showcase.framework.membership.toApiLocation
import com.zendelix.showcase.search.RecentSearches

/**
 * ViewModel combining type-ahead search suggestions with recent searches.
 */
class SearchSuggestionsViewModel(application: Application) : AndroidViewModel(application), ContinuousRequester.Listener<List<Suggestion>> {

    private val oax: OAX = OAX(application)
    private val typeAhead: TypeAheadRequester

    /**
     * Replaced in getSuggestions by a source built from offlineOnly and the query types.
     */
    private var recentSearches: SuggestionLiveData

    /**
     * Latest remote result; emptied by clear and onError, and kept when an update delivers null.
     */
    private val cachedSuggestions = ArrayList<Suggestion>()
    private val loading = MutableLiveData(false)
    private val typeOrder: Comparator<Suggestion> = SuggestionComparator()

    private var suggestionsResult: BroadcastLiveData<SuggestionsState>? = null

    private var query: String? = null

    private var skipLocal = false
    private var offlineOnly = false

    private var searchOnly = false
    private var suggestQuery: SuggestQuery? = null

    init {
        typeAhead = TypeAheadRequester(oax.search())
        recentSearches = SuggestionLiveData(getApplication())
    }

    val isLoading: MutableLiveData<Boolean>
        get() = loading

    fun getQuery(): String? {
        return query
    }

    fun setSkipLocal(skipLocal: Boolean) {
        this.skipLocal = skipLocal
    }

    fun setOfflineOnly(offlineOnly: Boolean) {
        this.offlineOnly = offlineOnly
    }

    fun setSearchOnly(searchOnly: Boolean) {
        this.searchOnly = searchOnly
    }

    fun setSuggestQuery(suggestQuery: SuggestQuery?) {
        this.suggestQuery = suggestQuery
    }

    fun getSuggestions(): LiveData<SuggestionsState> {
        // Later calls return the first result unchanged, so settings changed afterwards do not
        // rebuild the sources.
        suggestionsResult?.also { return it }

        // Uses the types from suggestQuery, or every Suggestion.Type when none are set.
        recentSearches = SuggestionLiveData(
            getApplication(),
            offlineOnly,
            suggestQuery?.types?.toList() ?: Suggestion.Type.values().toList()
        )

        val compositeLiveData = CompositeLiveData<SuggestionsState>(getApplication())
        // With skipLocal the composite has no source, so it only changes when rebuildList runs
        // from search, clear or onUpdate.
        if (!skipLocal) {
            compositeLiveData.addSource(recentSearches) { rebuildList() }
        }
        compositeLiveData.register()

        suggestionsResult = compositeLiveData

        return compositeLiveData
    }

    fun onSuggestionSelected(suggestion: Suggestion) {
        val recentSearches = RecentSearches.getInstance(getApplication())
        recentSearches.saveSuggestion(suggestion)
    }

    private fun rebuildList() {
        // Search-only mode shows just the typed query as one search suggestion, or an empty list
        // for an empty or null query, and adds no recent searches.
        if (searchOnly) {
            val suggestions = ArrayList<Suggestion>()
            query?.takeIf { it.isNotEmpty() }?.also {
                val searchSuggestion = SearchSuggestion.builder()
                    .title(it)
                    .build()

                suggestions += searchSuggestion
            }

            suggestionsResult?.also { result ->
                result.value = SuggestionsState(
                    suggestions,
                    buildHeaders(getApplication(), suggestions, null)
                )
            }

            return
        }

        var recentlySearched: List<Suggestion> = if (!skipLocal) {
            RecentSearches.getInstance(getApplication()).getRecentSuggestions()
        } else {
            ArrayList()
        }

        // Stored local suggestions for the configured types; null before they load is treated as
        // empty.
        val searches = recentSearches.value ?: ArrayList()
        val suggestions: MutableList<Suggestion> = cachedSuggestions.toMutableList()

        // Without remote results the local suggestions fill the list and recent searches are kept
        // in full. Otherwise recent searches are trimmed so the total fits MAX_COUNT: 7 remote
        // results leave room for 3, and 12 leave none.
        if (!this.searchOnly && suggestions.isEmpty()) {
            // Without remote suggestions the local ones are shown
            suggestions += searches
        } else if (!this.searchOnly && !skipLocal) {
            // Cut off the recently searched suggestions
            recentlySearched = recentlySearched.subList(0, recentlySearched.size.coerceAtMost((MAX_COUNT - suggestions.size).coerceAtLeast(0)))
        }

        query?.takeIf { it.isNotEmpty() }?.also {
            val searchSuggestions = ArrayList<Suggestion>()
            val searchSuggestion = SearchSuggestion.builder()
                .title(it)
                .build()

            // With skipLocal the typed query is not shown, but it still removes remote search
            // suggestions that carry the same title.
            if (!skipLocal) {
                searchSuggestions += searchSuggestion
            }

            // Replace identical title and limit the number of similar search suggestions
            with(suggestions.iterator()) {
                // Remote SEARCH entries whose title equals the typed query are dropped as
                // duplicates; the others are collected so their number can be checked against the
                // limit.
                while (hasNext()) {
                    val otherSuggestion = next()
                    if (otherSuggestion.type == Suggestion.Type.SEARCH) {

                        if (searchSuggestion.title == otherSuggestion.title) {
                            remove()
                        } else {
                            searchSuggestions += otherSuggestion
                        }
                    }
                }
            }

            if (!skipLocal) {
                suggestions.add(0, searchSuggestion)
            }

            // Removes only the last collected entry. For example, the typed query plus 3 other
            // search suggestions makes 4, which exceeds 3, so the last remote one is removed.
            if (searchSuggestions.size > MAX_SEARCH_SUGGESTION_COUNT) {
                suggestions.remove(searchSuggestions[searchSuggestions.size - 1])
            }
        }

        // The sort is stable, so entries keep their order within a rank and the typed query stays
        // first among SEARCH entries.
        suggestions.sortWith(typeOrder)

        // Headers are computed before recent searches are appended, so the recently-searched
        // header key equals the index of the first appended entry.
        val headers = buildHeaders(getApplication(), suggestions, recentlySearched.filter { matchesQueryTypes(it) })
        suggestions.addAll(recentlySearched.filter { matchesQueryTypes(it) })

        suggestionsResult?.also { result ->
            result.value = SuggestionsState(
                suggestions,
                headers
            )
        }
    }

    private fun matchesQueryTypes(suggestion: Suggestion?): Boolean {
        // Matches everything when suggestQuery or its types are null; otherwise the suggestion's
        // type must be in the set.
        return suggestQuery?.types?.contains(suggestion?.type) ?: return true
    }

    /**
     * Load suggestions that match the given [query].
     */
    fun search(query: String) {
        this.query = query

        // An empty query cancels the request and falls back to local data only.
        if (query.isEmpty()) {
            clear()
            loading.value = false
        } else {
            // Local results appear immediately, before the remote response arrives.
            rebuildList()

            if (searchOnly) {
                return
            }

            // Starts from a builder of suggestQuery so its other settings carry over; the default
            // type set applies only when it has no types or an empty set.
            val queryBuilder = (suggestQuery?.newBuilder() ?: SuggestQuery.builder())
                .also { builder ->
                    suggestQuery?.types
                        ?.takeIf { it.isNotEmpty() }
                        ?: run {
                            val types = mutableSetOf(
                                Suggestion.Type.POI,
                                Suggestion.Type.HUT,
                                Suggestion.Type.LODGING,
                                Suggestion.Type.SKIRESORT,
                                Suggestion.Type.LOCATION,
                                Suggestion.Type.COORDINATE
                            )

                            // Regions are requested only when the travel guide resource flag is
                            // true.
                            if (getApplication<Application>().resources.getBoolean(R.bool.travel_guide__enabled)) {
                                types += Suggestion.Type.REGION
                            }

                            builder.types(types)
                        }
                }
                .query(query.trim())
                .count(MAX_COUNT)

            /*
             * If query latitude or longitude is missing, use current location instead
             */

            val latitude = suggestQuery?.latitude
            val longitude = suggestQuery?.longitude
            // Query coordinates are used only if both are present and not NaN; otherwise the last
            // known device location is used, which may be null.
            val location = if (latitude != null && !latitude.isNaN() && longitude != null && !longitude.isNaN()) {
                ApiLocation(latitude, longitude)
            } else {
                PermissionUtils.getLastLocation(getApplication<Application>())?.toApiLocation()
            }

            // With a valid location the request is centred there with radius 20000; otherwise it
            // is sent without any location.
            val started = if (location != null && location.isValid) {
                typeAhead.query(
                    queryBuilder
                        .location(
                            location.latitude,
                            location.longitude
                        )
                        .radius(
                            20000
                        )
                        .build(),
                    this
                )
            } else {
                typeAhead.query(
                    queryBuilder.build(),
                    this
                )
            }

            // A request that does not start is handled like an empty query: remote results are
            // dropped and loading ends.
            if (!started) {
                clear()
                loading.value = false
            } else {
                loading.value = true
            }
        }
    }

    /**
     * Clear remote suggestions and stop a possibly active request.
     */
    fun clear() {
        // Drops remote results and rebuilds, so the list falls back to local data and the current
        // query.
        typeAhead.cancel()
        cachedSuggestions.clear()
        rebuildList()
    }

    override fun onCleared() {
        super.onCleared()

        typeAhead.cancel()
        // Only non-null, and so only unregistered, once getSuggestions has run.
        suggestionsResult?.unregister()
    }

    override fun onUpdate(suggestions: List<Suggestion>?) {
        // Loading ends on every update; a null update keeps the previous remote results.
        loading.value = false
        if (suggestions == null) {
            return
        }

        cachedSuggestions.clear()
        cachedSuggestions.addAll(suggestions)

        rebuildList()
    }

    override fun onError() {
        loading.value = false
        // Errors drop remote results without a rebuild, so the published list keeps showing them
        // until the next rebuild.
        cachedSuggestions.clear()
    }

    /**
     * preparedHeaders maps a list position to the header text shown above that entry.
     */
    class SuggestionsState(
        val suggestions: List<Suggestion>,
        val preparedHeaders: Map<Int, String>
    )

    private class SuggestionComparator : Comparator<Suggestion> {
        /**
         * Search suggestions first, then the known types, then everything else
         */
        override fun compare(o1: Suggestion, o2: Suggestion): Int {
            return compareSuggestions(o1, o2)
        }

        /**
         * SEARCH ranks -1 and the listed types 0; any other type ranks 1, so search suggestions
         * sort first and unlisted types sort last.
         */
        private fun rank(suggestion: Suggestion): Int {
            when (suggestion.type) {
                Suggestion.Type.SEARCH -> return -1

                Suggestion.Type.TOUR,
                Suggestion.Type.POI,
                Suggestion.Type.REGION,
                Suggestion.Type.LODGING,
                Suggestion.Type.SKIRESORT,
                Suggestion.Type.HUT,
                Suggestion.Type.LOCATION,
                Suggestion.Type.COORDINATE -> return 0
                else -> {}
            }

            return 1
        }

        fun compareSuggestions(first: Suggestion, second: Suggestion): Int {
            return rank(first).compareTo(rank(second))
        }
    }

    companion object {
        /**
         * The maximum number of suggestions to show
         */
        private const val MAX_COUNT = 10

        /**
         * The maximum number of similar search suggestions to show
         */
        private const val MAX_SEARCH_SUGGESTION_COUNT = 3

        /**
         * Int.MAX_VALUE means no entry of that kind was found. For example, [SEARCH, SEARCH, POI]
         * with recent searches gives {0: search suggestions, 2: results, 3: recently searched}, in
         * insertion order.
         */
        private fun buildHeaders(
            context: Context,
            suggestions: List<Suggestion>,
            recentlySearched: List<Suggestion>?
        ): Map<Int, String> {
            var firstSearchSuggestionIndex = Int.MAX_VALUE
            var firstNonSearchSuggestionIndex = Int.MAX_VALUE

            for (i in suggestions.indices) {
                val suggestion = suggestions[i]
                if (suggestion.type == Suggestion.Type.SEARCH && i < firstSearchSuggestionIndex) {
                    firstSearchSuggestionIndex = i
                }
                if (suggestion.type != Suggestion.Type.SEARCH && i < firstNonSearchSuggestionIndex) {
                    firstNonSearchSuggestionIndex = i
                }
            }

            val result: MutableMap<Int, String> = LinkedHashMap()
            if (firstSearchSuggestionIndex != Int.MAX_VALUE) {
                result[firstSearchSuggestionIndex] = context.getString(R.string.search_suggestions)
            }
            if (firstNonSearchSuggestionIndex != Int.MAX_VALUE) {
                result[firstNonSearchSuggestionIndex] = context.getString(R.string.results)
            }

            if (!recentlySearched.isNullOrEmpty()) {
                // The key suggestions.size is the index of the first recent search, which the
                // caller appends after this list.
                result[suggestions.size] = context.getString(R.string.recently_searched)
            }

            return result
        }
    }
}
