/*
 * A single update call through which CrossingView and RouteCourseCallbackView receive the SDK
 * handle, formatters and the route course to draw.
 */
package com.zendelix.showcase.routecourse

import com.zendelix.formatting.FormatterFactory
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX

/** Interface to render a [RouteCourse]. */
interface RouteCourseRenderer {
    fun update(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        route: RouteCourse
    )
}
