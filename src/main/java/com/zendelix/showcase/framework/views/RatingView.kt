package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import com.zendelix.hohetauern.R
import kotlin.math.roundToInt

/**
 * Five stars showing a rating from 0 to 5 (rounded to whole stars). When the view is clickable
 * (android:clickable in the layout) a tap on a star rates and tells the listener.
 */
open class RatingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    fun interface OnRatingChangedListener {
        fun onRatingChanged(rating: Double)
    }

    private val stars = List(STARS) { index ->
        ImageView(context).apply {
            setOnClickListener { if (this@RatingView.isClickable) setRating(index + 1.0, true) }
            isClickable = this@RatingView.isClickable
        }
    }
    private var listener: OnRatingChangedListener? = null

    var rating = 0.0
        private set

    init {
        orientation = HORIZONTAL
        stars.forEach { addView(it) }
        setRating(0.0, false)
    }

    override fun setClickable(clickable: Boolean) {
        super.setClickable(clickable)
        stars?.forEach { it.isClickable = clickable }
    }

    /** Shows the rating; [notify] tells the listener as a user's change would. */
    fun setRating(rating: Double, notify: Boolean) {
        this.rating = rating.coerceIn(0.0, STARS.toDouble())
        val full = this.rating.roundToInt()
        stars.forEachIndexed { index, star ->
            star.setImageResource(if (index < full) R.drawable.ic_star_32dp else R.drawable.ic_star_outline_32dp)
        }
        if (notify) listener?.onRatingChanged(this.rating)
    }

    fun setOnRatingChangedListener(listener: OnRatingChangedListener?) {
        this.listener = listener
    }

    private companion object {
        const val STARS = 5
    }
}
