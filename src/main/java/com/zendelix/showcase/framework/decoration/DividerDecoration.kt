/*
 * Two RecyclerView decorations that reserve space between items in getItemOffsets and paint into
 * that space in onDraw. DividerDecoration follows a DividerConfiguration: hasDivider decides which
 * items get a gap and a line, and the orientation puts the gap at the right or at the bottom.
 * GroupDividerDecoration puts a fixed band with a thin line above every item except the first.
 */
package com.zendelix.showcase.framework.decoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.showcase.framework.DividerConfiguration

/**
 * The list form of a DividerConfiguration: a space of its size after every item (after the last
 * one too with drawLast), with a line in it when the configuration is visible, inset at both ends.
 */
class DividerDecoration(private val configuration: DividerConfiguration) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply { color = configuration.color }
    /**
     * VERTICAL means a vertical line, so the gap goes to the right of each item.
     */
    private val vertical get() = configuration.orientation == LinearLayout.VERTICAL

    private fun hasDivider(view: View, parent: RecyclerView): Boolean {
        val position = parent.getChildAdapterPosition(view)
        val count = parent.adapter?.itemCount ?: 0
        // A detached view (NO_POSITION) gets no divider, and the last item (position count - 1)
        // gets one only with drawLast. Example: with 5 items, positions 0 to 3 get dividers and
        // position 4 does not.
        return position != RecyclerView.NO_POSITION && (configuration.drawLast || position < count - 1)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (!hasDivider(view, parent)) {
            outRect.setEmpty()
        } else if (vertical) {
            outRect.set(0, 0, configuration.size, 0)
        } else {
            outRect.set(0, 0, 0, configuration.size)
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // An invisible configuration still keeps its spacing from getItemOffsets; only the line is
        // skipped.
        if (!configuration.visible) {
            return
        }
        for (child in parent.children.filter { hasDivider(it, parent) }) {
            if (vertical) {
                // Centres the line in the gap: size 16 and thickness 2 give x = right + 7, so the
                // line spans right + 7 to right + 9.
                val x = child.right + (configuration.size - configuration.thickness) / 2f
                c.drawRect(x, child.top + configuration.margin.toFloat(), x + configuration.thickness,
                    child.bottom - configuration.margin.toFloat(), paint)
            } else {
                // Centred the same way downwards; the line spans the list's width minus its
                // padding and the margin at each end.
                val y = child.bottom + (configuration.size - configuration.thickness) / 2f
                c.drawRect(parent.paddingLeft + configuration.margin.toFloat(), y,
                    parent.width - parent.paddingRight - configuration.margin.toFloat(), y + configuration.thickness, paint)
            }
        }
    }
}

/**
 * Separates the items of a grouped list: a band of the group colour between two items, with a
 * one-line divider in the divider colour at its top.
 */
class GroupDividerDecoration(context: Context, @ColorRes groupColor: Int, @ColorRes dividerColor: Int) :
    RecyclerView.ItemDecoration() {

    private val band = DisplayUtils.dpToPxInt(context, 8f)
    /**
     * Kept at least one pixel even where the conversion yields 0.
     */
    private val line = Math.max(1, DisplayUtils.dpToPxInt(context, 1f))
    private val groupPaint = Paint().apply { color = ContextCompat.getColor(context, groupColor) }
    private val dividerPaint = Paint().apply { color = ContextCompat.getColor(context, dividerColor) }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // The first item and detached views (position -1) get no band.
        outRect.set(0, if (position > 0) band else 0, 0, 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (child in parent.children.filter { parent.getChildAdapterPosition(it) > 0 }) {
            val top = (child.top - band).toFloat()
            c.drawRect(parent.paddingLeft.toFloat(), top, (parent.width - parent.paddingRight).toFloat(), child.top.toFloat(), groupPaint)
            c.drawRect(parent.paddingLeft.toFloat(), top, (parent.width - parent.paddingRight).toFloat(), top + line, dividerPaint)
        }
    }
}
