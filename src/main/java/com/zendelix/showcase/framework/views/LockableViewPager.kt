/*
 * Adds a locked flag to ViewPager, set through setLocked. While it is locked, onTouchEvent,
 * onInterceptTouchEvent and canScrollHorizontally return false without calling super, so page
 * swipes are ignored and touches are left to the children. When unlocked, behaviour matches
 * ViewPager.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class LockableViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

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
