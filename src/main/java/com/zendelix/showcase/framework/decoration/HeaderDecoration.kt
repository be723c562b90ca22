/*
 * Draws a caption band above each RecyclerView item whose adapter position is a key in the headers
 * map, and reserves room for that band. A single inflated header view is reused for every header.
 * getItemOffsets sets the caption, measures the view and pushes the item down by the view's
 * height. onDraw sets the caption again, lays the view out to the child's width and paints it into
 * that gap. Only a vertical LinearLayoutManager gets headers drawn, but the offsets are applied
 * for any layout.
 */
package com.zendelix.showcase.framework.decoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.hohetauern.R
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.Logger
import androidx.core.view.children

class HeaderDecoration(private val context: Context, private val headers: Map<Int, String>) :
        RecyclerView.ItemDecoration() {

    /**
     * One view serves every header, so its text and size describe only the item most recently
     * measured and must be set again before each measure.
     */
    private val headerView: View
    private val captionView: TextView

    init {
        val layoutManager = LayoutInflater.from(context)
        // The view is inflated without a parent, so it is never attached to a window and is only
        // measured, laid out and drawn by hand.
        headerView = layoutManager.inflate(R.layout.view_header, null, false)

        captionView = headerView.findViewById(R.id.header_caption)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: androidx.recyclerview.widget.RecyclerView.State) {
        super.onDraw(c, parent, state)
        // On tablets the background is reset to the transparent color before every draw pass.
        if (DeviceUtils.isTablet(context)) {
            headerView.setBackgroundColor(ContextCompat.getColor(context, R.color.oa_transparent))
        }

        // A missing layout manager, or one that is not a LinearLayoutManager, also yields a
        // non-VERTICAL result and is skipped here.
        if ((parent.layoutManager as? LinearLayoutManager)?.orientation != RecyclerView.VERTICAL) {
            Logger.warn(HeaderDecoration::class.java.name, "Horizontal recyclerView not supported atm")
            return
        }

        parent.children.forEach { child ->
            val index = parent.getChildAdapterPosition(child)
            // A child with no adapter position gets -1 and matches only a key of -1.
            if (headers.containsKey(index)) {
                captionView.text = headers[index]

                // UNSPECIFIED lets the header take its wrap-content height; the width is then
                // forced to the child's width by layout.
                val widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

                headerView.measure(widthSpec, heightSpec)
                headerView.layout(0, 0, child.measuredWidth, headerView.measuredHeight)

                // Saving and restoring the canvas keeps this translation from shifting the headers
                // of later children.
                c.save()
                // This places the header just above the child, in the space that getItemOffsets
                // reserved. For example, with child.top 200 and a header 48 tall, drawing starts
                // at y 152.
                c.translate(child.left.toFloat(), (child.top - headerView.measuredHeight).toFloat())
                headerView.draw(c)
                c.restore()
            }
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: androidx.recyclerview.widget.RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val index = parent.getChildAdapterPosition(view)

        if (headers.containsKey(index)) {
            captionView.text = headers[index]

            val widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

            headerView.measure(widthSpec, heightSpec)
            headerView.layout(0, 0, view.measuredWidth, headerView.measuredHeight)

            // Only the top inset changes; the other sides keep what super set.
            outRect.top = headerView.measuredHeight
        }
    }
}
