/*
 * Wraps NestedScrollView with a locked flag that setLocked toggles. While the flag is true, touch
 * handling, interception and horizontal scroll checks all return false before reaching super, so
 * the view neither scrolls nor claims gestures. When unlocked, each call behaves as in
 * NestedScrollView.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.widget.NestedScrollView

class LockableNestedScrollView(context: Context, attrs: AttributeSet) : NestedScrollView(context, attrs) {

    private var locked: Boolean = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return locked.not() && super.onTouchEvent(event)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return locked.not() && super.onInterceptTouchEvent(event)
    }

    override fun canScrollHorizontally(direction: Int): Boolean {
        return locked.not() && super.canScrollHorizontally(direction)
    }

    fun setLocked(locked: Boolean) {

        this.locked = locked
    }
}
