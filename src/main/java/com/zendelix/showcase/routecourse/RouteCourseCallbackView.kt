/*
 * Adapts a lambda to RouteCourseRenderer: each update hands the inherited textView, the route
 * course and the formatter to the lambda, and ignores the SDK handle and image requests.
 */
package com.zendelix.showcase.routecourse

import android.content.Context
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zendelix.formatting.FormatterFactory
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.showcase.trackrecorder.dashboard.TextValueView

/**
 * A [TextValueView] that gets updated by a callback lambda.
 */
class RouteCourseCallbackView(
    context: Context,
    @StringRes subTextResId: Int,
    @DrawableRes drawableResId: Int,
    callback: (TextView, RouteCourse, FormatterFactory) -> Unit
) : TextValueView(context, subTextResId, drawableResId), RouteCourseRenderer {

    /**
     * Held as nullable, so update does nothing whenever it is null.
     */
    private var callback: ((TextView, RouteCourse, FormatterFactory) -> Unit)? = callback

    override fun update(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        routeCourse: RouteCourse
    ) {
        callback?.invoke(textView, routeCourse, formatter)
    }

}
