/*
 * Merges two sources into one RecyclerView of comment rows, with a count header, an empty view and
 * a "more" button. The first source is the paged data source that the view model yields for the
 * arguments. The second is the items loadRelated yields for the parent id. Each of the two
 * observers set up in onViewCreated stores its own list and calls show(), which rebuilds the
 * adapter and every indicator from both fields, so the observers may fire in any order. All
 * options travel in the argument bundle written by the Builder and are read back on demand. The
 * rows map links item ids to their bound row views for shared-element transitions.
 */
package com.zendelix.showcase.content.comments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.util.Pair
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.format.FormattedText
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.EmptyViewConfig
import com.zendelix.showcase.content.comment.CommentListItemView
import com.zendelix.showcase.content.snippet.datasource.ListDataSource
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.livecontent.LoadResult
import com.zendelix.showcase.viewmodel.RelatedOoiViewModel

/**
 * The list of comments, reviews, questions, answers or tasks of an object: one [CommentListItemView]
 * per item, paged from an [OoiDataSource] (a related query, a list of ids, or the answers of a
 * comment) through [RelatedOoiViewModel]; the user's own items that are not synced yet are shown
 * on top. Taps go to the parent's [CommentsActionListener], load results to its [CommentsLoadListener].
 */
class CommentsFragment : BaseFragment() {

    interface CommentsActionListener {
        fun onAuthorClicked(fragment: CommentsFragment, item: OoiDetailed, author: Author)
        fun onImageClicked(fragment: CommentsFragment, item: OoiDetailed, index: Int)
        fun onItemClicked(fragment: CommentsFragment, item: OoiDetailed)
        fun onCreateAnswerClicked(fragment: CommentsFragment, item: OoiDetailed)
        fun onAnswersClicked(fragment: CommentsFragment, item: OoiDetailed)
    }

    interface CommentsLoadListener {
        fun onCommentsLoaded(fragment: CommentsFragment, result: LoadResult<OoiDetailed>?)
    }

    /**
     * Set in onCreate, before any view callback uses it; ViewModelProvider(this) scopes it to this
     * fragment, so it keeps its data source across view rebuilds.
     */
    private lateinit var viewModel: RelatedOoiViewModel
    private val adapter = Adapter()
    /**
     * Elements of the latest paged result; empty until the first result arrives, and after a null
     * result.
     */
    private var loaded: List<OoiDetailed> = emptyList()
    /**
     * Items from loadRelated; stays empty when the fragment was built without a parent id (ooiIds
     * only).
     */
    private var local: List<OoiDetailed> = emptyList()
    /**
     * Stays null until the first paged result, which lets show() tell "not loaded yet" apart from
     * "loaded and empty".
     */
    private var lastResult: LoadResult<OoiDetailed>? = null
    private var headerText: TextView? = null
    private var emptyView: View? = null
    private var moreButton: Button? = null
    /**
     * Item id to the row view currently bound to it; onBindViewHolder removes a recycled row from
     * its old id first, so a row is kept under only one id.
     */
    private val rows = mutableMapOf<String, CommentListItemView>()

    /**
     * Int.MAX_VALUE when the builder set no limit, so take(limit) in show() keeps every item.
     */
    private val limit get() = requireArguments().getInt(ARG_LIMIT, Int.MAX_VALUE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(RelatedOoiViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_comments, container, false)
        val args = requireArguments()
        headerText = view.findViewById<TextView>(R.id.text_header).apply {
            // The header shows unless showHeader(false) was set.
            visibility = if (args.getBoolean(ARG_SHOW_HEADER, true)) View.VISIBLE else View.GONE
        }
        view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            // Nested scrolling is off, so this list does not dispatch nested scroll events to a
            // scrolling parent.
            isNestedScrollingEnabled = false
            adapter = this@CommentsFragment.adapter
        }
        emptyView = view.findViewById(R.id.empty_view)
        val emptyConfig = args.getParcelable<EmptyViewConfig>(ARG_EMPTY_VIEW)
        // The config's text wins and its title is the fallback; with no config at all the text is
        // null.
        view.findViewById<TextView>(R.id.text_empty).text = emptyConfig?.text ?: emptyConfig?.title
        view.findViewById<ImageView>(R.id.image_empty).apply {
            // The icon shows only when a config asks for it; without a config the image is hidden.
            if (emptyConfig?.showIcon == true) setImageResource(emptyConfig.iconRes) else visibility = View.GONE
        }
        moreButton = view.findViewById<Button>(R.id.button_more).apply {
            // Only asks for the next page; the grown result comes back through the observer
            // registered in onViewCreated, which redraws the list.
            setOnClickListener { viewModel.getOrCreateDataSource(arguments)?.queryNextPage() }
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each emission replaces loaded and redraws, then passes the same result, which may be
        // null, to the parent if it implements CommentsLoadListener.
        viewModel.getOrCreateDataSource(arguments)?.observe(viewLifecycleOwner) { result ->
            lastResult = result
            loaded = result?.allElements.orEmpty()
            show()
            (parentFragment as? CommentsLoadListener)?.onCommentsLoaded(this, result)
        }
        // Only query() and answersOf() store a parent id; a fragment built from ooiIds alone shows
        // no local items.
        requireArguments().getString(ARG_PARENT_ID)?.let { parentId ->
            val types = (requireArguments().getSerializable(ARG_TYPES) as? HashSet<*>)?.filterIsInstance<RelatedQuery.Type>()?.toSet()
            viewModel.loadRelated(parentId, types.orEmpty()).observe(viewLifecycleOwner) {
                local = it.orEmpty()
                show()
            }
        }
    }

    private fun show() {
        // Ids of the paged items, used to drop local copies of items the server already returned.
        val ids = loaded.map { it.id }.toSet()
        // Local items whose ids are not in the paged result come first, then the paged items, and
        // the whole list is cut to limit. For example, local [a, b], loaded [b, c, d] and limit 3
        // give [a, b, c], where b is the paged copy.
        val items = (local.filter { it.id !in ids } + loaded).take(limit)
        adapter.items = items
        adapter.notifyDataSetChanged()
        // The larger of the server's total and the number of rows shown. A pager total of 2 with 3
        // rows on screen gives 3, so extra local items are counted.
        val total = maxOf(lastResult?.pager?.totalCount ?: 0, items.size)
        // tasks and inspections are no comments: their header is the lists' key figure ("x results", as MapListModuleFragment's)
        val tasks = (requireArguments().getSerializable(ARG_TYPES) as? HashSet<*>)?.contains(RelatedQuery.Type.TASKS) == true
        headerText?.text = FormattedText.ofQuantity(requireContext(), if (tasks) R.plurals.results_quantity else R.plurals.comment_quantity, total).text
        // Shown only once a result has arrived and nothing is left to show; before the first
        // result both list and empty view are blank.
        emptyView?.visibility = if (items.isEmpty() && lastResult != null) View.VISIBLE else View.GONE
        // Another page exists and the limit is not yet reached; showFooter(false) then hides the
        // button anyway.
        val more = lastResult?.pager?.hasNext() == true && items.size < limit
        moreButton?.visibility = if (more && requireArguments().getBoolean(ARG_SHOW_FOOTER, true)) View.VISIBLE else View.GONE
    }

    /** Loads the list again from its source. */
    fun reload() {
        viewModel.reload()
    }

    /** The views of [item]'s row that take part in a shared-element transition. */
    fun loadSharedElements(item: OoiDetailed): List<Pair<View, String>> =
        rows[item.id]?.loadSharedElements(item) ?: emptyList()

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<OoiDetailed> = emptyList()

        override fun getItemCount() = items.size

        // The item type's ordinal keeps rows of different types from being recycled into each
        // other.
        override fun getItemViewType(position: Int) = items[position].type.ordinal

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // The row is built for the first current item whose type has this ordinal; the row
            // gets a null type if none matches.
            val row = CommentListItemView(parent.context, items.firstOrNull { it.type.ordinal == viewType }?.type)
            row.setAnswerButtonEnabled(requireArguments().getBoolean(ARG_SHOW_CREATE_BUTTON, true))
            return object : RecyclerView.ViewHolder(row) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val row = holder.itemView as CommentListItemView
            // values.remove drops the first entry that holds this row, which is the id the row was
            // bound to before recycling.
            rows.values.remove(row)
            rows[item.id] = row
            row.renderDetailed(OAX(row.context), OAGlide.with(this@CommentsFragment), FormatterFactory.of(row.context), item)
            // The listener is looked up at bind time; if the parent does not implement
            // CommentsActionListener, taps on this row do nothing.
            val listener = parentFragment as? CommentsActionListener
            row.setOnClickListener { listener?.onItemClicked(this@CommentsFragment, item) }
            // The edit button reports the same onItemClicked as a tap on the row.
            row.setOnEditClickListener { listener?.onItemClicked(this@CommentsFragment, item) }
            // Ignored when the item has no meta or no author.
            row.setOnAuthorClickListener { author(item)?.let { listener?.onAuthorClicked(this@CommentsFragment, item, it) } }
            row.setOnImageClickListener { listener?.onImageClicked(this@CommentsFragment, item, it) }
            row.setOnAnswerClickListener { listener?.onCreateAnswerClicked(this@CommentsFragment, item) }
            row.setOnShowAnswersClickListener { listener?.onAnswersClicked(this@CommentsFragment, item) }
        }

        private fun author(item: OoiDetailed): Author? = item.meta?.author
    }

    /** Builds the fragment: one source (a related query, a list of ids, or the answers of a comment) and display options. */
    class Builder {
        /**
         * Collects the options; build() copies them into a new Bundle, so later builder calls
         * leave already built fragments unchanged.
         */
        private val args = Bundle()

        fun query(query: RelatedQuery) = apply {
            // Sets the data source, the parent id and the types together; ooiIds replaces only the
            // data source and leaves the other two as they are.
            args.putParcelable(ARG_DATA_SOURCE, RelatedQueryDataSource(query))
            args.putString(ARG_PARENT_ID, query.mId)
            args.putSerializable(ARG_TYPES, HashSet(query.types.orEmpty()))
        }

        fun ooiIds(ids: List<String>) = apply { args.putParcelable(ARG_DATA_SOURCE, ListDataSource(ids)) }

        /** The answers of a comment: the comments related to it. */
        fun answersOf(commentId: String) =
            query(RelatedQuery.builder().id(commentId).type(RelatedQuery.Type.COMMENTS).sortBy(RelatedQuery.SortBy.CREATED_AT).build())

        fun emptyViewConfig(config: EmptyViewConfig) = apply { args.putParcelable(ARG_EMPTY_VIEW, config) }

        fun showHeader(show: Boolean) = apply { args.putBoolean(ARG_SHOW_HEADER, show) }

        fun showFooter(show: Boolean) = apply { args.putBoolean(ARG_SHOW_FOOTER, show) }

        fun showCreateButton(show: Boolean) = apply { args.putBoolean(ARG_SHOW_CREATE_BUTTON, show) }

        /**
         * Caps the rows in show() and hides the "more" button once that many are shown.
         */
        fun limit(count: Int) = apply { args.putInt(ARG_LIMIT, count) }

        fun build() = CommentsFragment().apply { arguments = Bundle(args) }
    }

    companion object {
        /**
         * Bundle keys of the arguments; the Builder writes them and the fragment reads them back,
         * so both sides must use the same names.
         */
        private const val ARG_DATA_SOURCE = "ooi_data_source"
        private const val ARG_PARENT_ID = "parent_id"
        private const val ARG_TYPES = "related_types"
        private const val ARG_EMPTY_VIEW = "empty_view_config"
        private const val ARG_SHOW_HEADER = "show_header"
        private const val ARG_SHOW_FOOTER = "show_footer"
        private const val ARG_SHOW_CREATE_BUTTON = "show_create_button"
        private const val ARG_LIMIT = "limit"

        @JvmStatic
        fun builder() = Builder()
    }
}
