/*
 * Supplies the view creation, binding and click routing of a SelectableListAdapter, which keeps
 * the items, the selection and the action-mode state. Every tap first asks the click listener
 * whether it is allowed. During action mode an allowed tap toggles selection; otherwise it opens
 * the snippet. Long taps toggle selection through the same gate on the long-click listener.
 * Action-mode callbacks run the base class's handling and then go to the AdapterActionListener.
 * setMaxVisibleItems can cap how many rows the list reports.
 */
package com.zendelix.showcase.content.snippet

import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.formatting.FormatterFactory
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.content.SelectableListAdapter
import com.zendelix.showcase.content.snippet.views.OoiSnippetView
import com.zendelix.showcase.framework.BaseFragment

/**
 * The rows of a [SnippetListFragment]: one [OoiSnippetView] per snippet, laid out for the list's
 * [mode]. A tap opens the snippet (or toggles it while items are selected); a long tap selects it
 * and starts the action mode with the list's [actionMenus].
 */
class SnippetAdapter(
    fragment: BaseFragment,
    private val mode: Int,
    private val showCopyrights: Boolean,
    private val showTitles: Boolean,
    private val itemPadding: IntArray?,
    actionMenus: IntArray?,
    private val showAudioGuide: Boolean
) : SelectableListAdapter<OoiSnippet>(fragment, actionMenus) {

    /**
     * When onSnippetClick returns false, the tap is dropped entirely, including any selection
     * toggle during action mode.
     */
    interface AdapterClickListener {
        /** @return whether the tap on [snippet] is allowed */
        fun onSnippetClick(snippet: OoiSnippet): Boolean

        /** The snippet was tapped to be opened. */
        fun onSnippetAction(snippet: OoiSnippet)
    }

    interface AdapterLongClickListener {
        /** @return whether the long tap on [snippet] is allowed */
        fun onSnippetLongClick(snippet: OoiSnippet): Boolean
    }

    interface AdapterActionListener {
        fun onActionModeCreated(actionMode: ActionMode)
        fun onActionItemClicked(actionMode: ActionMode, item: MenuItem): Boolean
        fun onActionModeDestroyed(actionMode: ActionMode)
    }

    /**
     * Built once from the fragment's context, so the fragment must be attached when the adapter is
     * created, because requireContext throws otherwise.
     */
    private val oax = OAX(fragment.requireContext())
    private val glide = OAGlide.with(fragment)
    private val formatter = FormatterFactory.of(fragment.requireContext())

    private var clickListener: AdapterClickListener? = null
    private var longClickListener: AdapterLongClickListener? = null
    private var actionListener: AdapterActionListener? = null
    private var snippetCallback: SnippetCallback? = null
    /**
     * Both flags are read at tap time, so changing them affects rows that are already bound.
     */
    private var itemsClickable = true
    private var itemsLongClickable = true
    /**
     * Negative means no cap; see getItemCount.
     */
    private var maxVisibleItems = -1

    // Ads are off in this flavour: the frequencies are kept and no ad rows are inserted.
    private var adSnippetFrequency = 0
    private var adChunkFrequency = 0

    fun setClickListener(listener: AdapterClickListener?) { clickListener = listener }
    fun setLongClickListener(listener: AdapterLongClickListener?) { longClickListener = listener }
    fun setActionListener(listener: AdapterActionListener?) { actionListener = listener }
    fun setSnippetCallback(callback: SnippetCallback?) { snippetCallback = callback }
    fun setItemsClickable(clickable: Boolean) { itemsClickable = clickable }
    fun setItemsLongClickable(longClickable: Boolean) { itemsLongClickable = longClickable }
    fun setAdSnippetFrequency(frequency: Int) { adSnippetFrequency = frequency }
    fun setAdChunkFrequency(frequency: Int) { adChunkFrequency = frequency }

    /** Shows at most [max] rows (all when negative). */
    fun setMaxVisibleItems(max: Int) {
        maxVisibleItems = max
        // A full refresh, because the reported item count changes.
        notifyDataSetChanged()
    }

    /**
     * For example, a cap of 3 with 10 items gives 3 rows, a cap of 0 gives none and -1 gives all
     * 10.
     */
    override fun getItemCount() = if (maxVisibleItems >= 0) minOf(maxVisibleItems, items.size) else items.size

    /**
     * Null for a position outside the items, instead of throwing.
     */
    fun getSnippet(position: Int): OoiSnippet? = items.getOrNull(position)

    /**
     * -1 when no item has this id.
     */
    fun getPositionOf(id: String) = items.indexOfFirst { it.id == id }

    /**
     * The snippet type's ordinal, or -1 for a snippet without a type.
     */
    override fun getItemViewType(item: OoiSnippet) = item.type?.ordinal ?: -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // getOrNull turns -1, or any ordinal out of range, into a null type.
        val type = OoiType.values().getOrNull(viewType)
        val view = OoiSnippetView(parent.context, type, mode, showTitles, showCopyrights, showAudioGuide)
        // Mode 7 rows take the width of their content; all other modes fill the list's width.
        view.layoutParams = RecyclerView.LayoutParams(
            if (mode == 7) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Padding is applied only when exactly four values are given, in start, top, end and
        // bottom order; otherwise the view keeps its own padding.
        itemPadding?.takeIf { it.size == 4 }?.let { view.setPaddingRelative(it[0], it[1], it[2], it[3]) }
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun bindViewHolder(item: OoiSnippet, viewHolder: RecyclerView.ViewHolder) {
        val view = viewHolder.itemView as OoiSnippetView
        view.bindSnippet(oax, glide, formatter, item)
        view.setEventListener(snippetCallback)
        // Activated mirrors the selection, so rebinding a row restores its selected look.
        view.isActivated = isSelected(item)
        view.setOnClickListener {
            // No listener counts as allowed; only a false answer, or items made unclickable, stops
            // the tap.
            if (!itemsClickable || clickListener?.onSnippetClick(item) == false) return@setOnClickListener
            if (isActionModeActive) setSelected(item, !isSelected(item)) else clickListener?.onSnippetAction(item)
        }
        view.setOnLongClickListener {
            // Short-circuits so that a blocked long tap never toggles selection. The long tap is
            // consumed only when setSelected returns true; otherwise the event is left unhandled.
            itemsLongClickable && longClickListener?.onSnippetLongClick(item) != false && setSelected(item, !isSelected(item))
        }
    }

    /**
     * The base class sets up the mode and menu first, and its result is returned; the listener
     * hears of the mode only afterwards.
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean =
        super.onCreateActionMode(mode, menu).also { actionListener?.onActionModeCreated(mode) }

    /**
     * Without a listener the item is reported as not handled.
     */
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem) =
        actionListener?.onActionItemClicked(mode, item) ?: false

    /**
     * The base class clears its state before the listener is told.
     */
    override fun onDestroyActionMode(mode: ActionMode) {
        super.onDestroyActionMode(mode)
        actionListener?.onActionModeDestroyed(mode)
    }
}
