/*
 * Shows the next navigation instruction as an icon over two text lines, tinted by route state.
 * Construction inflates the layout with a searching placeholder, and each update then chooses
 * among three states: off route (danger color), on route but facing the wrong way (warning) and on
 * route normally (black). Text helpers hide a line entirely when its text is blank, and setColor
 * tints both lines and the icon alike.
 */
package com.zendelix.showcase.routecourse

import android.content.Context
import android.graphics.PorterDuff
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.navigation.NavigationUtils.MetaTextKey
import com.zendelix.navigation.NavigationUtils.drawableForSign
import com.zendelix.navigation.NavigationUtils.formatDistance
import com.zendelix.navigation.NavigationUtils.getMetaText
import com.zendelix.navigation.NavigationUtils.shouldFlipSign
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.navigation.OutputChannel

class CrossingView : LinearLayout, RouteCourseRenderer {

    private lateinit var imageCrossing: ImageView

    private lateinit var upperTextView: TextView

    private lateinit var lowerTextView: TextView

    constructor(context: Context) : super(context) {
        inflateLayout(context)
    }

    /**
     * Inflates into this view so the lookups below find the children; the lateinit fields must be
     * set here before any update uses them.
     */
    fun inflateLayout(context: Context) {
        View.inflate(context, R.layout.view_route_course_crossing, this)
        orientation = VERTICAL
        gravity = Gravity.CENTER

        imageCrossing = findViewById(R.id.image_crossing)
        upperTextView = findViewById(R.id.route_course_crossing_view_upper_text)
        lowerTextView = findViewById(R.id.route_course_crossing_view_lower_text)

        // show default if nothing else is set
        imageCrossing.setImageResource(R.drawable.ic_location_searching_24dp)
        upperTextView.text = ""
        upperTextView.visibility = View.GONE
        lowerTextView.setText(R.string.nav_dashboard_searchlocation)
    }

    override fun update(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, routeCourse: RouteCourse) {
        if (routeCourse.onRoute) {
            if (routeCourse.wrongDirection) {
                imageCrossing.setImageResource(R.drawable.ic_sign_attention)
                setUpperText(null)
                lowerTextView.text = getMetaText(context, routeCourse.route, MetaTextKey.WRONG_DIRECTION)
                setColor(CrossingColor.WARNING)
            } else {
                val crossing = routeCourse.nextCrossing(OutputChannel.UI)
                val sign = crossing?.crossing?.announcement?.sign
                imageCrossing.setImageResource(drawableForSign(sign))
                // Mirrors the icon horizontally when shouldFlipSign says so; resetting to 1f
                // matters because the same view is reused across updates.
                imageCrossing.scaleX = if (shouldFlipSign(sign)) -1f else 1f

                // With no next crossing, the remaining route distance is shown instead.
                val distance = crossing?.distance ?: routeCourse.remainingDistance

                // Example: a distance of 5 shows the now string, while 6 shows the formatDistance
                // output.
                val formattedDistance = if (distance > 5) {
                    formatDistance(
                        formatter,
                        distance
                    )
                } else {
                    this.resources.getString(R.string.nav_now)
                }

                // With sign text, the sign sits below and the distance above; with blank or
                // missing text, the upper line hides and the distance moves down.
                if (setLowerText(sign?.text)) {
                    setUpperText(formattedDistance)
                } else {
                    setUpperText(null)
                    setLowerText(formattedDistance)
                }
                setColor(CrossingColor.BLACK)
            }
        } else {
            imageCrossing.setImageResource(R.drawable.ic_sign_attention)
            routeCourse.locationMatch.distanceToRoute.let {
                // Example: 3 shows the formatted distance above the to-route message, while 2.5
                // shows only the not-on-route message.
                if (it > 2.5) {
                    setUpperText(formatDistance(formatter, it))
                    lowerTextView.setText(R.string.nav_dashboard_toroute)
                } else {
                    setUpperText(null)
                    lowerTextView.setText(R.string.nav_dashboard_notonroute)
                }
            }
            setColor(CrossingColor.DANGER)
        }
    }

    /**
     * Returns whether the line ended up visible; GONE lets a hidden line take no layout space.
     */
    private fun setUpperText(text: String?): Boolean {
        return if (text.isNullOrBlank()) {
            upperTextView.text = ""
            upperTextView.visibility = View.GONE
            false
        } else {
            upperTextView.text = text
            upperTextView.visibility = View.VISIBLE
            true
        }
    }

    /**
     * Same rule as setUpperText; update reads the returned flag to decide where the distance goes.
     */
    private fun setLowerText(text: String?): Boolean {
        return if (text.isNullOrBlank()) {
            lowerTextView.text = ""
            lowerTextView.visibility = View.GONE
            false
        } else {
            lowerTextView.text = text
            lowerTextView.visibility = View.VISIBLE
            true
        }
    }

    /**
     * Maps each display state to a color resource, which is resolved against the context only in
     * setColor.
     */
    enum class CrossingColor(@ColorRes private val textColor: Int) {
        BLACK(R.color.oa_black),
        WHITE(R.color.oa_white),
        WARNING(R.color.oa_navigation_warning),
        DANGER(R.color.oa_navigation_danger);

        @ColorRes
        fun getColorResId(): Int {
            return textColor
        }
    }

    private fun setColor(crossingColor: CrossingColor) {
        @ColorInt
        val color = ContextCompat.getColor(context, crossingColor.getColorResId())
        upperTextView.setTextColor(color)
        lowerTextView.setTextColor(color)
        // SRC_ATOP paints the color over the icon's opaque pixels only, so the sign shape keeps
        // its outline in the state color.
        imageCrossing.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    }

}
