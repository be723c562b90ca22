/*
 * Renders a tree of SelectionItems as checkable rows inside a scroll view, indented by depth, and
 * keeps the selection state on the items themselves. The items come from setItems or from the
 * saved state, and bindItems rebuilds every row from them. Each row's tap runs toggle, which
 * updates the tree, rebinds the rows and reports the change to listener. The options come from the
 * arguments set in newInstance, and onSaveInstanceState carries the items across recreation.
 */
package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.LinearLayout
import android.widget.ScrollView
import java.io.Serializable

/**
 * A tree picker: shows [SelectionItem]s with their children indented below them and lets the user
 * select one (singleSelect) or several. The host (a parent fragment or the activity implementing
 * [Listener]) hears every change.
 */
class SelectionOption : BaseFragment() {

    interface Listener {
        fun onChildSelectionChanged(item: SelectionItem, isSelectable: Boolean, selectedItems: List<SelectionItem>)
    }

    /** One entry: [id] is the key the caller reads back (also as [tag] or [name]). */
    class SelectionItem(
        val title: String?,
        val id: String?,
        val icon: String?,
        val color: Int,
        val children: List<SelectionItem>?
    ) : Serializable {
        /**
         * Selection state lives in the item and is serialized with it, so saved state and
         * arguments carry the selection along.
         */
        private var selected = false
        private var everythingOption = false

        val tag: String? get() = id
        val name: String? get() = id

        fun isSelected() = selected
        fun setSelected(selected: Boolean) { this.selected = selected }
        fun isEverythingOption() = everythingOption
        fun setEverythingOption(everything: Boolean) { everythingOption = everything }

        /** This item and all items below it, depth first. */
        fun flatten(): List<SelectionItem> = listOf(this) + (children ?: emptyList()).flatMap { it.flatten() }
    }

    @BaseFragment.ChildListener
    private var listener: Listener? = null

    private var items: List<SelectionItem> = emptyList()
    private var list: LinearLayout? = null

    /**
     * False when there are no arguments.
     */
    private val singleSelect get() = arguments?.getBoolean(ARG_SINGLE_SELECT) ?: false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        @Suppress("UNCHECKED_CAST")
        (savedInstanceState?.getSerializable(STATE_ITEMS) as? ArrayList<SelectionItem>)?.let { items = it }
        bindItems()
        return ScrollView(context).apply { addView(list) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(STATE_ITEMS, ArrayList(items))
    }

    fun setItems(items: List<SelectionItem>) {
        this.items = items
        // Before onCreateView the list view is null, so bindItems does nothing and the rows are
        // built later from this field.
        bindItems()
    }

    /**
     * Walks the whole tree depth first, so the result follows row order: a parent before its
     * children.
     */
    fun getSelectedItems(): List<SelectionItem> = items.flatMap { it.flatten() }.filter { it.isSelected() }

    /**
     * Clears every item and redraws the rows without telling the listener.
     */
    fun reset() {
        items.flatMap { it.flatten() }.forEach { it.setSelected(false) }
        bindItems()
    }

    /**
     * Selects or clears [item]. With singleSelect every other item is cleared; with
     * disableCrossSubSelection the items of the other top-level groups are cleared.
     */
    fun toggle(item: SelectionItem) {
        // With singleSelect a tap always selects, even on an already selected item; otherwise it
        // flips the item's state. Example: in multi-select a selected item gives select = false,
        // and the item is cleared.
        val select = !item.isSelected() || singleSelect
        if (select && singleSelect) {
            // Clears the whole tree first, so only the tapped item stays selected.
            items.flatMap { it.flatten() }.forEach { it.setSelected(false) }
        }
        if (select && arguments?.getBoolean(ARG_DISABLE_CROSS_SUB_SELECTION) == true) {
            // Clears every top-level group whose subtree lacks the item. Example: with groups
            // G1(a, b) and G2(c, d), selecting c clears G1, a and b but leaves d as it was.
            items.filter { item !in it.flatten() }.flatMap { it.flatten() }.forEach { it.setSelected(false) }
        }
        item.setSelected(select)
        bindItems()
        // Reported after the rows are rebuilt. isSelectable is always true, and the list holds the
        // selection across the whole tree.
        listener?.onChildSelectionChanged(item, true, getSelectedItems())
    }

    private fun bindItems() {
        // Nothing to draw until onCreateView has made the list.
        val list = list ?: return
        list.removeAllViews()
        val layout = if (singleSelect) android.R.layout.simple_list_item_single_choice else android.R.layout.simple_list_item_multiple_choice
        val hideRadio = singleSelect && arguments?.getBoolean(ARG_HIDE_SINGLE_SELECTION_RADIO_BUTTON) == true
        fun add(item: SelectionItem, depth: Int) {
            val row = LayoutInflater.from(list.context).inflate(layout, list, false) as CheckedTextView
            row.text = item.title
            row.isChecked = item.isSelected()
            if (hideRadio) row.checkMarkDrawable = null
            // Indents by multiplying the row's own left padding: with 16 px padding, depth 0 keeps
            // 16 px and depth 2 gets 48 px. Each row is freshly inflated, so the padding never
            // compounds.
            row.setPadding(row.paddingLeft * (depth + 1), row.paddingTop, row.paddingRight, row.paddingBottom)
            row.setOnClickListener { toggle(item) }
            list.addView(row)
            // Children follow right after their parent, which gives the same order as flatten.
            item.children?.forEach { add(it, depth + 1) }
        }
        items.forEach { add(it, 0) }
    }

    companion object {
        private const val ARG_SINGLE_SELECT = "single_select"
        private const val ARG_SHOW_ASSUME_BUTTON = "show_assume_button"
        private const val ARG_HIDE_SINGLE_SELECTION_RADIO_BUTTON = "hide_single_selection_radio_button"
        private const val ARG_SHOW_ALL_IN_ELEMENTS = "show_all_in_elements"
        private const val ARG_DISABLE_CROSS_SUB_SELECTION = "disable_cross_sub_selection"
        private const val STATE_ITEMS = "selection_items"

        @JvmStatic
        fun newInstance(
            singleSelect: Boolean,
            showAssumeButton: Boolean,
            hideSingleSelectionRadioButton: Boolean,
            showAllInElements: Boolean,
            disableCrossSubSelection: Boolean
        ) = SelectionOption().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_SINGLE_SELECT, singleSelect)
                putBoolean(ARG_SHOW_ASSUME_BUTTON, showAssumeButton)
                putBoolean(ARG_HIDE_SINGLE_SELECTION_RADIO_BUTTON, hideSingleSelectionRadioButton)
                putBoolean(ARG_SHOW_ALL_IN_ELEMENTS, showAllInElements)
                putBoolean(ARG_DISABLE_CROSS_SUB_SELECTION, disableCrossSubSelection)
            }
        }
    }
}
