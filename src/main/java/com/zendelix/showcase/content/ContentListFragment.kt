package com.zendelix.showcase.content

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.paging.Pager
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.livecontent.LoadResult
import com.zendelix.showcase.viewmodel.BaseDataViewModel

/**
 * A list page part: a RecyclerView over the adapter of [createContainer], fed by the paged data
 * source of the view model of [createViewModel] (built from the fragment's arguments). While the
 * loaded list is empty the empty view shows (its texts from the "empty_view_configuration"
 * argument, an [EmptyViewConfig]).
 */
abstract class ContentListFragment<T : Identifiable> : BaseFragment() {

    lateinit var viewModel: BaseDataViewModel<T>
        private set
    lateinit var adapter: SelectableListAdapter<T>
        private set
    lateinit var recyclerView: RecyclerView
        private set

    /** The view holding the list and the empty view. */
    lateinit var listContainer: LinearLayout
        private set

    var emptyView: View? = null
        private set

    private var fixedItems: List<T>? = null

    /** The shown items. */
    val items: List<T>
        get() = if (::adapter.isInitialized) adapter.items else fixedItems.orEmpty()

    /** Shows exactly [items], for a list that is not loaded from a data source; other items than it shows count as loaded. */
    fun setItems(items: List<T>) {
        val loaded = items.map { it.id } != fixedItems?.map { it.id }
        fixedItems = items
        if (view != null) show(items)
        if (loaded) onDataLoaded(LoadResult(Pager(maxOf(items.size, 1), items.size, { null }, Pager.createIdProvider(items.map { it.id })), items, items))
    }

    private fun show(items: List<T>) {
        adapter.items = items
        showEmpty(items.isEmpty())
    }

    protected abstract fun createContainer(): SelectableListAdapter<T>

    protected abstract fun createViewModel(): BaseDataViewModel<T>

    /** Called after each load with all items loaded so far. */
    protected open fun onDataLoaded(result: LoadResult<T>) = Unit

    protected open fun createLayoutManager(context: Context): RecyclerView.LayoutManager = LinearLayoutManager(context)

    /** Brings back the scroll position after the items were set. */
    protected open fun restoreLayoutState() = Unit

    protected open fun shouldShowAds() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = createViewModel()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = requireContext()
        listContainer = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        adapter = createContainer()
        recyclerView = RecyclerView(context).apply {
            id = R.id.list_recycler_view
            layoutManager = createLayoutManager(context)
            adapter = this@ContentListFragment.adapter
        }
        listContainer.addView(recyclerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        emptyView = createEmptyView(context, arguments?.getParcelable("empty_view_configuration"))
        listContainer.addView(emptyView)
        return listContainer
    }

    private fun createEmptyView(context: Context, config: EmptyViewConfig?) = LinearLayout(context).apply {
        id = R.id.list_empty_view
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        visibility = View.GONE
        setPadding(48, 48, 48, 48)
        if (config?.showIcon == true) addView(ImageView(context).apply { setImageResource(config.iconRes) })
        addView(TextView(context).apply {
            id = R.id.list_empty_title
            text = config?.title ?: context.getString(R.string.list_empty_title)
        })
        addView(TextView(context).apply {
            id = R.id.list_empty_text
            text = config?.text
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeData()
    }

    /** Loads the list again from the (changed) arguments. */
    fun reload() {
        viewModel.detach(viewLifecycleOwner)
        observeData()
    }

    private fun observeData() {
        fixedItems?.let { return show(it) }
        val source = viewModel.getOrCreateDataSource(arguments)
        if (source == null) {
            showEmpty(true)
            return
        }
        source.observe(viewLifecycleOwner) { result ->
            if (result != null) {
                adapter.items = result.allElements
                showEmpty(result.allElements.isEmpty())
                restoreLayoutState()
                onDataLoaded(result)
            }
        }
    }

    private fun showEmpty(empty: Boolean) {
        emptyView?.visibility = if (empty) View.VISIBLE else View.GONE
        recyclerView.visibility = if (empty) View.GONE else View.VISIBLE
        // A vertical snippet list lies in a swipe-to-refresh wrapper that fills the container: it goes with the list, so
        // that the empty view gets the room
        (recyclerView.parent as? SwipeRefreshLayout)?.visibility = recyclerView.visibility
    }

    override fun onDestroyView() {
        viewModel.detach(viewLifecycleOwner)
        super.onDestroyView()
    }
}
