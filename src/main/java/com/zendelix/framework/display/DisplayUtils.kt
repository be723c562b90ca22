package com.zendelix.framework.display

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.util.TypedValue
import android.view.Window
import kotlin.math.roundToInt

/**
 * Display utils
 */
object DisplayUtils {
    /**
     * Gets the vertical pixel position for the most top location on the main screen
     */
    @JvmStatic
    fun getVisibleTop(activity: Activity?): Int {
        // Returns -1 without an activity, so callers must treat negative values as unknown.
        if (activity == null) {
            return -1
        }
        val rectangle = Rect()
        val window: Window = activity.window
        window.decorView.getWindowVisibleDisplayFrame(rectangle)
        return rectangle.top
    }

    /**
     * Gets the status bar height, or -1 if it is unknown
     */
    @JvmStatic
    fun getStatusBarHeight(context: Context?): Int {
        if (context == null) {
            return -1
        }
        // Looks the framework dimension up by name; a result of 0 means it does not exist on this
        // device.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            context.resources.getDimensionPixelSize(resourceId)
        } else -1
    }

    /**
     * Convert some dp to pixel
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Float {
        val r = context.resources
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            r.displayMetrics
        )
    }

    /**
     * Convert some sp to pixel
     */
    fun spToPx(context: Context, sp: Float): Float {
        val r = context.resources
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sp,
            r.displayMetrics
        )
    }

    /**
     * Convert some pixel to sp
     */
    fun pxToSp(context: Context, px: Float): Float {
        val r = context.resources
        // Uses scaledDensity so the result follows the user's font scale, the inverse of spToPx.
        return px / r.displayMetrics.scaledDensity
    }

    /**
     * Convert some dp to pixel, rounded to int
     */
    @JvmStatic
    fun dpToPxInt(context: Context, dp: Float): Int {
        // Rounds to the nearest pixel, e.g. 56dp at density 2.625 gives 147.0, and 10dp at 1.5
        // gives 15.
        return dpToPx(context, dp).roundToInt()
    }

    /**
     * Resolves the theme's actionBarSize; returns -1 when the theme does not define it.
     */
    @JvmStatic
    fun getActionBarHeight(context: Context): Int {
        val value = TypedValue()
        return if (context.theme.resolveAttribute(
                android.R.attr.actionBarSize,
                value,
                true
            )
        ) TypedValue.complexToDimensionPixelSize(
            value.data,
            context.resources.displayMetrics
        ) else -1
    }

    /**
     * Default action bar height of 56dp in pixels
     */
    @JvmStatic
    fun getDefaultActionBarHeight(context: Context): Int {
        return dpToPxInt(context, 56f)
    }

    /**
     * Height of the bottom navigation bar: the Material standard of 56dp in pixels
     */
    @JvmStatic
    fun getBottomBarHeight(context: Context): Int {
        return dpToPxInt(context, 56f)
    }
}
