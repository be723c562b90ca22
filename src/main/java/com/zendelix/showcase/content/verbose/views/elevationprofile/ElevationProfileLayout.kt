package com.zendelix.showcase.content.verbose.views.elevationprofile

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * Layout placing an [ElevationProfileView] between two spacer views.
 *
 * The left and right padding given to this layout is not applied to the layout itself but is
 * turned into the widths of the spacer views, the left padding is also set on the elevation
 * profile view.
 *
 * @see ElevationProfileView
 */
class ElevationProfileLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * View providing the real data bound view
     */
    val elevationProfileView: ElevationProfileView

    /**
     * Empty area left of the elevation profile view
     */
    private val leftSpacer: View

    /**
     * Empty area right of the elevation profile view
     */
    private val rightSpacer: View

    /**
     * The order of addView defines the horizontal order: left spacer, profile, right spacer.
     */
    init {
        orientation = HORIZONTAL
        leftSpacer = View(context)
        addView(leftSpacer, LayoutParams(0, LayoutParams.MATCH_PARENT))
        elevationProfileView = ElevationProfileView(context)
        addView(elevationProfileView, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        rightSpacer = View(context)
        addView(rightSpacer, LayoutParams(0, LayoutParams.MATCH_PARENT))
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // Left and right padding are zeroed here so that the spacers alone produce the horizontal
        // inset, top and bottom stay on the layout.
        super.setPadding(0, top, 0, bottom)
        // Only the left padding is repeated on the profile view, its right side stays at zero.
        elevationProfileView.setPadding(left, 0, 0, 0)
        // The params are reassigned after changing the width because mutating them alone does not
        // trigger a new layout pass.
        leftSpacer.layoutParams.apply { this.width = left }.also { leftSpacer.layoutParams = it }
        rightSpacer.layoutParams.apply { this.width = right }.also { rightSpacer.layoutParams = it }
    }

}
