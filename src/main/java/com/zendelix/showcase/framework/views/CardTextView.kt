package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text shown as a floating card (the map/list switch), shown or hidden at once or with a fade.
 */
open class CardTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    /** [state] 2 fades to the new visibility, any other value sets it at once. */
    fun setSwitchState(state: Int, visible: Boolean) {
        if (state == ANIMATED) {
            if (visible) visibility = VISIBLE
            // replaces a running fade; the switch's move above the map's bottom padding (the page's map options) goes on
            animate().alpha(if (visible) 1f else 0f).withEndAction { if (!visible) visibility = GONE }.start()
        } else {
            animate().cancel()
            alpha = 1f
            visibility = if (visible) VISIBLE else GONE
        }
    }

    private companion object {
        const val ANIMATED = 2
    }
}
