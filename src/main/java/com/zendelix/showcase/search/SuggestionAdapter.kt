/*
 * Shows search suggestions in a sectioned RecyclerView list, with section titles supplied as an
 * Int-to-String map. Binding uses double dispatch: the adapter points one shared
 * SuggestionViewBinder at the row's holder, then `suggestion.apply(binder)` calls the `handle`
 * overload for the concrete suggestion class, which fills the icon, title and subtitle. Clicks go
 * through a second ISuggestionAction that routes each subtype to its own SuggestionClickListener
 * callback. The `headers` map is one long-lived instance shared with any HeaderDecoration made by
 * `createHeaderAdapter`, so it is only changed in place.
 */
package com.zendelix.showcase.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.format.FormattedText
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.ISuggestionAction
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.decoration.HeaderDecoration
import com.zendelix.showcase.framework.decoration.SectionedAdapter
import com.zendelix.showcase.framework.membership.boldAndItalic

/**
 * Adapter for the list of search suggestions.
 */
class SuggestionAdapter(fragment: BaseFragment) : SectionedAdapter<Suggestion>(fragment) {

    /**
     * The user selection listener for each viewholder in the list
     */
    interface SuggestionClickListener {
        fun onSearchSelected(suggestion: SearchSuggestion)
        fun onCoordinateSelected(suggestion: CoordinateSuggestion)
        fun onLocationSelected(suggestion: LocationSuggestion)
        fun onOoiSelected(suggestion: OoiSuggestion)
    }

    /**
     * A single binder serves every row. It keeps the current holder as state, so `viewHolder` must
     * be assigned before each `apply` call.
     */
    private val binder: SuggestionViewBinder = SuggestionViewBinder(fragment.requireContext())
    /**
     * Only ever cleared and refilled, never replaced, because `createHeaderAdapter` passes this
     * exact instance to the decoration. Edits made here therefore reach the decoration too.
     */
    private val headers: MutableMap<Int, String> = HashMap()
    /**
     * Stays null until `setListener` is called; until then row clicks do nothing.
     */
    private var listener: SuggestionClickListener? = null

    init {
        // Gives a new adapter the same empty state that a later reset produces.
        resetHeaders()
    }

    fun setListener(clickListener: SuggestionClickListener) {
        listener = clickListener
    }

    /**
     * Call this to remove all suggestions from the adapter and hide the headers.
     * Useful for preventing the last query result from lingering on the screen.
     */
    fun resetHeaders() {
        headers.clear()
        clearSections()
    }

    /**
     * Replace all suggestions with the new items
     */
    fun setSuggestions(suggestions: List<Suggestion>, preparedHeaders: Map<Int, String>) {
        // Headers are replaced as a whole, not merged. For example, old {0:"A", 3:"B"} followed by
        // new {0:"C"} leaves only {0:"C"}.
        clearSections()
        headers.clear()
        headers.putAll(preparedHeaders)
        items = suggestions
    }

    /**
     * Create a header adapter suitable for displaying the headers in this adapter.
     */
    fun createHeaderAdapter(context: Context): HeaderDecoration {
        // The decoration gets the live map, so later `setSuggestions` and `resetHeaders` calls
        // change what it shows.
        return HeaderDecoration(context, headers)
    }

    override fun bindViewHolder(
        suggestion: Suggestion,
        viewHolder: RecyclerView.ViewHolder
    ) {
        if (viewHolder is SuggestionViewHolder) {
            // Must run before `apply`, or the binder would write into the previously bound row.
            binder.viewHolder = viewHolder

            // Dispatches to the binder `handle` overload that matches the suggestion's concrete
            // class.
            suggestion.apply(binder)

            // The listener is read when the click happens, not when the row is bound. A listener
            // set after binding still receives clicks.
            viewHolder.itemView.setOnClickListener {
                listener?.let {
                    suggestion.apply(object : ISuggestionAction {
                        override fun handle(suggestion: SearchSuggestion) {
                            listener?.onSearchSelected(suggestion)
                        }

                        override fun handle(suggestion: CoordinateSuggestion) {
                            listener?.onCoordinateSelected(suggestion)
                        }

                        override fun handle(suggestion: LocationSuggestion) {
                            listener?.onLocationSelected(suggestion)
                        }

                        override fun handle(suggestion: OoiSuggestion) {
                            listener?.onOoiSelected(suggestion)
                        }
                    })
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        // `attachToRoot` is false because RecyclerView attaches item views itself.
        val itemView = inflater.inflate(R.layout.list_item_suggest, parent, false)
        return SuggestionViewHolder(itemView)
    }

    /**
     * There is only one view type, so every row uses the layout inflated in `onCreateViewHolder`.
     */
    override fun getItemViewType(item: Suggestion): Int = 0

    /**
     * A simple holder for the views in this list
     */
    private class SuggestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.title)
        val subtitleView: TextView = itemView.findViewById(R.id.subtitle)
        val iconView: ImageView = itemView.findViewById(R.id.icon)
    }

    /**
     * The action handler that takes care of coordinating what should happen for a specific suggestion
     * type and updates the view accordingly.
     */
    private class SuggestionViewBinder(private val context: Context) : ISuggestionAction {

        /**
         * Because of the null-safe calls, every handler does nothing until a holder is assigned.
         */
        var viewHolder: SuggestionViewHolder? = null

        override fun handle(suggestion: SearchSuggestion) {
            viewHolder?.iconView?.setImageResource(getIconResource(suggestion))
            // Shows the query inside a formatted string resource, with the title in bold italic,
            // instead of showing the raw title.
            TextViewUtils.setTextWithLinks(
                viewHolder?.titleView,
                FormattedText.ofResource(context, R.string.full_text_search_with_value)
                    .withValue(suggestion.title.boldAndItalic())
                    .format(),
                false
            )
            // Search rows have no subtitle.
            viewHolder?.subtitleView?.visibility = View.GONE
        }

        override fun handle(suggestion: CoordinateSuggestion) {
            viewHolder?.iconView?.setImageResource(getIconResource(suggestion))
            viewHolder?.titleView?.text = suggestion.title
            viewHolder?.subtitleView?.text = suggestion.subtitle
            // Visibility is set back explicitly because holders are recycled. A holder last used
            // for a search row would still have its subtitle GONE.
            viewHolder?.subtitleView?.visibility = View.VISIBLE
        }

        override fun handle(suggestion: LocationSuggestion) {
            viewHolder?.iconView?.setImageResource(getIconResource(suggestion))
            viewHolder?.titleView?.text = suggestion.title
            viewHolder?.subtitleView?.text = suggestion.subtitle
            viewHolder?.subtitleView?.visibility = View.VISIBLE
        }

        override fun handle(suggestion: OoiSuggestion) {
            viewHolder?.iconView?.setImageResource(getIconResource(suggestion))
            viewHolder?.titleView?.text = suggestion.title
            viewHolder?.subtitleView?.text = suggestion.subtitle
            viewHolder?.subtitleView?.visibility = View.VISIBLE
        }

        /**
         * Pick a matching icon for the current suggestion type.
         */
        @DrawableRes
        private fun getIconResource(suggestion: Suggestion): Int {
            val type: Suggestion.Type? = suggestion.type

            // LOCATION and COORDINATE share one icon. A null type, or any type not listed here,
            // falls back to the generic POI icon.
            @DrawableRes val resId: Int = when (type) {
                Suggestion.Type.SEARCH -> R.drawable.ic_menu_search_32dp
                Suggestion.Type.LOCATION, Suggestion.Type.COORDINATE -> R.drawable.ic_suggest_location
                Suggestion.Type.SKIRESORT -> R.drawable.ic_suggest_skiresort
                Suggestion.Type.LODGING -> R.drawable.ic_suggest_lodging
                Suggestion.Type.REGION -> R.drawable.ic_suggest_region
                Suggestion.Type.HUT -> R.drawable.ic_suggest_hut
                else -> R.drawable.ic_suggest_poi
            }
            return resId
        }
    }
}
