package com.zendelix.showcase.framework.decoration

import androidx.recyclerview.widget.RecyclerView
import com.zendelix.showcase.framework.BaseFragment

/**
 * A list adapter over [items] for a page; subclasses bind one item and name its view type. The
 * section captions are drawn by a HeaderDecoration over the same positions.
 */
abstract class SectionedAdapter<T>(protected val fragment: BaseFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Setting the items redraws the whole list. */
    open var items: List<T> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /** Empties the list, so no rows of an earlier result stay on screen. */
    fun clearSections() {
        items = emptyList()
    }

    fun getItem(position: Int): T = items[position]

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = getItemViewType(getItem(position))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bindViewHolder(getItem(position), holder)

    abstract fun getItemViewType(item: T): Int

    abstract fun bindViewHolder(item: T, viewHolder: RecyclerView.ViewHolder)
}
