/*
 * Backs an editable way point list in a RecyclerView. It holds snippets followed by null
 * placeholder rows that show hint text instead of a title. replaceSnippets loads the list, and
 * bindWayPoint wires each row's click, delete and drag handle. The ItemTouchHelper built by
 * createTouchHelper reorders the same snippets list in place while a drag runs. Clicks, removals
 * and finished drags go out through the listener properties, and drag handles have no effect until
 * attachTouchHelper is called with enable true.
 */
package com.zendelix.showcase.routing

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import java.util.Collections

class WayPointAdapter : RecyclerView.Adapter<WayPointsFragment.WayPointViewHolder>() {

    /**
     * Receives the row's adapter position at click time and the snippet captured when the row was
     * bound, which is null for a placeholder row.
     */
    var itemClickListener: ((Int, OoiSnippet?) -> Unit)? = null
    /**
     * Invoked after the row is already gone from the list, with the removed position and its
     * snippet.
     */
    var itemRemoveListener: ((Int, OoiSnippet?) -> Unit)? = null

    /**
     * Non-null entries come first and null placeholders last; onMove and getMovementFlags both
     * rely on that order.
     */
    private val snippets = mutableListOf<OoiSnippet?>()
    /**
     * Null until attachTouchHelper runs with enable true; while it is null, touching a drag handle
     * starts nothing.
     */
    private var touchHelper: ItemTouchHelper? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WayPointsFragment.WayPointViewHolder {
        return createWayPointViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: WayPointsFragment.WayPointViewHolder, position: Int) {
        bindWayPoint(holder, position)
    }

    override fun getItemCount(): Int = snippets.size

    /**
     * Copies the input and appends one null placeholder, plus a second one when the result would
     * hold fewer than two rows. Example: [A, B] becomes [A, B, null], and an empty list becomes
     * [null, null], so both hint rows appear.
     */
    fun replaceSnippets(snippets: List<OoiSnippet?>) {
        this.snippets.clear()
        for (snippet in snippets) {
            this.snippets.add(snippet)
        }
        this.snippets.add(null)
        if (this.snippets.size < 2) {
            this.snippets.add(null)
        }
        notifyDataSetChanged()
    }

    /**
     * A null recyclerView leaves the current helper as it is. Disabling detaches the helper and
     * drops it, which turns drag handles into no-ops.
     */
    fun attachTouchHelper(recyclerView: RecyclerView?, enable: Boolean, dragStopListener: ((Int, Int) -> Unit)?) {
        recyclerView?.let {
            if (enable) {
                touchHelper = createTouchHelper(dragStopListener)
                touchHelper?.attachToRecyclerView(it)
            } else {
                touchHelper?.attachToRecyclerView(null)
                touchHelper = null
            }
        }
    }

    /**
     * All rows share one layout, so viewType is not used.
     */
    private fun createWayPointViewHolder(parent: ViewGroup, viewType: Int): WayPointsFragment.WayPointViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.list_item_tour_planner_way_point, parent, false)
        return WayPointsFragment.WayPointViewHolder(view)
    }

    /**
     * The snippet is read once here and captured by the click and delete lambdas, so they see the
     * value from bind time, not from click time.
     */
    private fun bindWayPoint(holder: WayPointsFragment.WayPointViewHolder, position: Int) {
        val snippet = snippets[position]

        holder.dragHandle?.let {
            // Placeholder rows and a list with a single row show no handle; INVISIBLE keeps the
            // space the handle takes in the row.
            it.visibility = if (itemCount > 1 && snippet != null) View.VISIBLE else View.INVISIBLE
            it.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // Dragging starts on touch down rather than on a long press, because
                    // isLongPressDragEnabled returns false.
                    touchHelper?.startDrag(holder)
                }
                // Returning false leaves the touch event unconsumed.
                false
            }
        }

        holder.indexView?.text = TourPlannerViewModel.getLetterForIndex(position)

        holder.textView?.setOnClickListener {
            itemClickListener?.invoke(holder.bindingAdapterPosition, snippet)
        }

        holder.indexView?.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        if (snippet != null) {
            holder.textView?.text = snippet.title
        } else if (position == 0) {
            holder.textView?.setText(R.string.tourplanner_list_hint_a)
        } else {
            holder.textView?.setText(R.string.tourplanner_list_hint_b)
        }

        holder.deleteButton?.let {
            // Uses the same rule as the drag handle, so placeholder rows offer no delete button.
            it.visibility = if (itemCount > 1 && snippet != null) View.VISIBLE else View.INVISIBLE
            it.setOnClickListener {
                // Clicks are ignored while the position is NO_POSITION.
                if (holder.bindingAdapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }

                // The position is read at click time, because earlier removals or moves can shift
                // rows after they were bound.
                val removedPosition = holder.bindingAdapterPosition
                snippets.removeAt(removedPosition)
                notifyItemRemoved(removedPosition)

                // The listener runs after notifyItemRemoved, so the list has already shrunk by
                // one.
                itemRemoveListener?.invoke(removedPosition, snippet)
            }
        }
    }

    // Drag-and-drop

    private fun createTouchHelper(dragStopListener: ((Int, Int) -> Unit)?): ItemTouchHelper {
        // Swipe directions are 0, so the empty onSwiped override never has a swipe to handle.
        return ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(3, 0) {

            // Position where the current drag began; only the first onMove of a drag sets it.
            private var dragFromPosition: Int? = null
            // Latest target position, updated on every onMove step.
            private var dragToPosition: Int? = null

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

            }

            // Dragging can start only from the drag handle's touch listener.
            override fun isLongPressDragEnabled(): Boolean {
                return false
            }

            override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolderFrom: RecyclerView.ViewHolder,
                    viewHolderTo: RecyclerView.ViewHolder): Boolean {
                // From and to positions
                val fromPosition = viewHolderFrom.bindingAdapterPosition
                val toPosition = viewHolderTo.bindingAdapterPosition

                // Refusing a move onto a null row keeps the placeholders at the end of the list.
                if (snippets[toPosition] == null) {
                    return false
                }

                if (dragFromPosition == null) {
                    dragFromPosition = fromPosition
                }
                dragToPosition = toPosition

                // Move the item step by step to its new position
                if (fromPosition < toPosition) {
                    // Adjacent swaps shift each row in between by one. Example: moving from 0 to 2
                    // swaps (0,1) and then (1,2), turning [A, B, C] into [B, C, A].
                    var i = fromPosition
                    while (i < toPosition) {
                        Collections.swap(snippets, i, i + 1)
                        i++
                    }
                } else {
                    // Mirror of the loop above. Example: moving from 2 to 0 swaps (2,1) and then
                    // (1,0), turning [A, B, C] into [C, A, B].
                    var i = fromPosition
                    while (i >= toPosition + 1) {
                        Collections.swap(snippets, i, i - 1)
                        i--
                    }
                }

                // Notify the adapter of the move
                // See clearView for when dragging stops
                notifyItemMoved(fromPosition, toPosition)
                return true
            }

            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                val position = viewHolder.bindingAdapterPosition
                // Placeholder rows and positions outside the list get no movement flags, so they
                // cannot be picked up.
                return if (position in 0 until snippets.size && snippets[position] != null) {
                    super.getMovementFlags(recyclerView, viewHolder)
                } else 0
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                // Reports one from-to pair for the whole drag instead of one per step. A drag that
                // ends where it started reports nothing.
                dragFromPosition?.let { from ->
                    dragToPosition?.let { to ->
                        if (from != to) {
                            // Item drag finished, notify the segment listener of the change
                            dragStopListener?.invoke(from, to)
                        }
                    }
                }
                // Both values are cleared so the next drag records a fresh start position.
                dragToPosition = null
                dragFromPosition = null
            }
        })
    }
}
