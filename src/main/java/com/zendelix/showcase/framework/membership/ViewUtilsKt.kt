@file:JvmName("ViewUtilsKt")

package com.zendelix.showcase.framework.membership

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Convenience function that converts the child views of a ViewGroup into a List instead of
 * a sequence.
 *
 * @return A read-only list of Views that are children of the ViewGroup
 */
fun ViewGroup.children(): List<View> = (0 until childCount).map { getChildAt(it) }

/**
 * Convenience function that sets the background for the view to Android's default background w/ ripple effect
 */
fun View.setSelectableItemBackground() {
    val outValue = TypedValue()
    // Resolving with true follows references so resourceId points at the drawable itself.
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
    setBackgroundResource(outValue.resourceId)
}

/**
 * Convenience function that sets the foreground for the view to Android's default background w/ ripple effect.
 * This is only supported on API 23+ and nothing happens on older API levels.
 */
fun View.setSelectableItemForeground() {
    // Foreground on View only exists from API 23.
    if (Build.VERSION.SDK_INT >= 23) {
        val outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        setForeground(ContextCompat.getDrawable(context, outValue.resourceId))
    }
}

/**
 * Convenience function for TextView that sets its text style to bold.
 */
fun TextView.setBold() {
    this.setTypeface(null, Typeface.BOLD)
}

/**
 * Convenience function for setting the typeface of a TextView to semibold.
 */
fun TextView.setSemiBold() {
    // Uses the system font family name for medium weight.
    val tf = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    this.setTypeface(tf)
}

/**
 * Returns the max possible text size in pixels where the text fits into targetWidthPx.
 * @param string  String text for which to get the max possible pixel size
 * @param targetWidthPx Target width in pixels that the text must fit into
 */
fun Paint.determineMaxTextSize(string: String, targetWidthPx: Float): Int {
    // Grows the size one pixel at a time, so the result is the first size whose width reaches the
    // target, not the last one that fits; it is at least 1, and the paint keeps that size
    // afterwards.
    var size = 0

    // Stops at size 1 if the text measures zero width, such as an empty string, since its width
    // never grows.
    do {
        size++
        this.textSize = size.toFloat()
    } while (this.measureText(string).let { it > 0f && it < targetWidthPx })

    return size
}

/**
 * BitmapExtensions
 */

/**
 * Flips a bitmap (image) horizontally.
 *
 * @return New flipped bitmap
 */
fun Bitmap.flippedHorizontally(): Bitmap {
    // Scale -1 on x mirrors around x = 0; createBitmap then places the mirrored pixels back into
    // the bitmap's width.
    val matrix = Matrix().apply { preScale(-1f, 1f) }
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

/**
 * Colorizes the bitmap (image).
 *
 * @return New colorized bitmap
 */
fun Bitmap.colorized(color: Int): Bitmap {
    // Works on a mutable copy so the receiver is left unchanged.
    val bmp = copy(config, true)
    val tmpCanvas = Canvas(bmp)

    tmpCanvas.drawBitmap(bmp, 0F, 0F, null)
    // SRC_IN keeps each pixel's alpha and replaces its colour, so transparent areas stay
    // transparent.
    tmpCanvas.drawColor(color, PorterDuff.Mode.SRC_IN)

    return bmp
}
@Suppress("unused")
fun Bitmap.createScaledBitmap(dstWidth: Int, dstHeight: Int, filter: Boolean = false): Bitmap {
    return Bitmap.createScaledBitmap(
        this,
        dstWidth,
        dstHeight,
        filter
    )
}

/**
 * Counts the number of currently visible menu items
 *
 * @return visible menu items
 */
fun Menu.visibleItemsCount(): Int {
    // Checks every item by index, so hidden items are counted out but still visited.
    return (0 until size())
        .map { getItem(it) }
        .count { it.isVisible }
}

/** The style of a section title: semi-bold. */
fun TextView.applyTitleStyle() = setSemiBold()
