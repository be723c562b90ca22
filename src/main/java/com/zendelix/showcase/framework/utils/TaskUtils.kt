package com.zendelix.showcase.framework.utils

import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet

/** Rules about tasks. */
object TaskUtils {

    /** A task is an inspection when it records the date it was inspected on. */
    @JvmStatic
    fun isInspection(task: TaskSnippet): Boolean = !task.dateOfInspection.isNullOrEmpty()
}
