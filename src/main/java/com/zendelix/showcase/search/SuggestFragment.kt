package com.zendelix.showcase.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.viewmodel.SearchSuggestionsViewModel

/**
 * The suggestion list under a [SearchBarFragment]: the typed query is sent to the suggest service
 * (through [SearchSuggestionsViewModel], with the recent searches) and a picked suggestion goes to
 * the host's [SuggestListener].
 */
class SuggestFragment : BaseFragment(), SuggestionAdapter.SuggestionClickListener {

    interface SuggestListener {
        fun onCoordinateSuggested(suggestFragment: SuggestFragment?, suggestion: CoordinateSuggestion)
        fun onLocationSuggested(suggestFragment: SuggestFragment?, suggestion: LocationSuggestion)
        fun onSearchSuggested(suggestFragment: SuggestFragment?, suggestion: SearchSuggestion)
        fun onOoiSuggested(suggestFragment: SuggestFragment?, suggestion: OoiSuggestion)

        /** Suggestions are being loaded ([isVisible]) or the loading ended. */
        fun onSuggestVisibilityChanged(fragment: SuggestFragment, isVisible: Boolean)
    }

    @BaseFragment.ChildListener
    private var listener: SuggestListener? = null

    private lateinit var viewModel: SearchSuggestionsViewModel
    private var adapter: SuggestionAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(SearchSuggestionsViewModel::class.java)
        val types = arguments?.getStringArrayList(ARG_TYPES)?.map { Suggestion.Type.valueOf(it) }?.toSet()
        if (!types.isNullOrEmpty()) {
            viewModel.setSuggestQuery(SuggestQuery.builder().types(types).build())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val suggestions = SuggestionAdapter(this).also { it.setListener(this) }
        adapter = suggestions
        return RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = suggestions
            addItemDecoration(suggestions.createHeaderAdapter(context))
            setBackgroundColor(0xFFFFFFFF.toInt())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.getSuggestions().observe(viewLifecycleOwner) { state ->
            state?.let { adapter?.setSuggestions(it.suggestions, it.preparedHeaders) }
        }
        viewModel.isLoading.observe(viewLifecycleOwner) { listener?.onSuggestVisibilityChanged(this, it == true) }
    }

    /** Looks up suggestions for [query]; an empty query shows the recent searches. */
    fun search(query: String?) = viewModel.search(query.orEmpty())

    /** Drops the shown results and the query. */
    fun clearResults() {
        adapter?.resetHeaders()
        viewModel.search("")
    }

    override fun onSearchSelected(suggestion: SearchSuggestion) {
        viewModel.onSuggestionSelected(suggestion)
        listener?.onSearchSuggested(this, suggestion)
    }

    override fun onCoordinateSelected(suggestion: CoordinateSuggestion) {
        viewModel.onSuggestionSelected(suggestion)
        listener?.onCoordinateSuggested(this, suggestion)
    }

    override fun onLocationSelected(suggestion: LocationSuggestion) {
        viewModel.onSuggestionSelected(suggestion)
        listener?.onLocationSuggested(this, suggestion)
    }

    override fun onOoiSelected(suggestion: OoiSuggestion) {
        viewModel.onSuggestionSelected(suggestion)
        listener?.onOoiSuggested(this, suggestion)
    }

    companion object {
        private const val ARG_TYPES = "suggestion_types"

        /**
         * @param query the suggestion types to ask for (all when it names none)
         * @param isNavigationEnabled, isUserLocationEnabled, isDownloadEnabled what the host offers
         *   around the list; they travel in the arguments ("navigation_enabled", "user_location_enabled",
         *   "download_enabled") for the host to read back
         */
        @JvmStatic
        fun newInstance(
            query: SuggestQuery?,
            isNavigationEnabled: Boolean,
            isUserLocationEnabled: Boolean,
            isDownloadEnabled: Boolean
        ) = SuggestFragment().apply {
            arguments = Bundle().apply {
                putStringArrayList(ARG_TYPES, query?.types?.mapTo(ArrayList()) { it.name })
                putBoolean("navigation_enabled", isNavigationEnabled)
                putBoolean("user_location_enabled", isUserLocationEnabled)
                putBoolean("download_enabled", isDownloadEnabled)
            }
        }
    }
}
