/*
 * Edits a task through a loader that createRepository builds from an ID or a query bundle. edit
 * reads the current task once, lets the caller change a builder seeded from it, and saves the
 * rebuilt task.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.livedata.DataLoader
import com.zendelix.showcase.livedata.TaskRepositoryLoader

class TaskViewModel(application: Application) : EditOoiViewModel<Task, Task.Builder>(application) {

    override fun createRepository(application: Application, loadTaskId: String?, loadQuery: Bundle?): DataLoader<Task> {
        return TaskRepositoryLoader(application, loadTaskId, loadQuery)
    }

    override fun edit(block: (Task.Builder, Task) -> Unit) {
        repository.observeOnce { task: Task? ->
            if (task == null) return@observeOnce

            val builder = task.newBuilder()
            block(builder, task)
            repository.save(builder.build())
        }
    }
}
