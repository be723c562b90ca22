package com.zendelix.showcase.trackrecorder

import com.zendelix.navigation.RouteCourseManager

/**
 * The recorder service's route course, handed to a caller without the service itself: the caller can
 * listen to route changes and read the state, but does not own (release) the manager.
 */
class RouteCourseHandle(private val manager: RouteCourseManager) {

    val isActive: Boolean
        get() = manager.isActive

    fun addListener(listener: RouteCourseManager.Listener) = manager.registerListener(listener)

    fun removeListener(listener: RouteCourseManager.Listener) = manager.unregisterListener(listener)
}
