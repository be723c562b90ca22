/*
 * Sets up DataLoader for tasks by passing the app's task and foreign-task repositories from
 * RepositoryManager, the optional id and arguments, and broadcast filters picked by whether an id
 * is given.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Task

class TaskRepositoryLoader(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : DataLoader<Task>(
    application,
    RepositoryManager.instance(application).tasks,
    RepositoryManager.instance(application).foreignTasks,
    ooiId,
    initialArgs,
    intentFilters(ooiId)
) {

    /**
     * Runs the caller's changes on a builder made from the given task and returns what build()
     * produces afterwards.
     */
    override fun edit(data: Task, block: (OoiDetailedBuilder<*, *>) -> Unit): Task {
        return data.newBuilder().also(block).build()
    }

    /**
     * The filter builder lives here because it is called while the superclass arguments are
     * evaluated, before any instance exists.
     */
    companion object {

        /**
         * With an id, the filters match both sync-manager resets plus update and delete broadcasts
         * for that id in the task and foreign-task repositories, so id "42" yields six filters.
         */
        private fun intentFilters(ooiId: String?) = if (ooiId != null) {
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createUpdateIntentFilterFor(
                    Repository.Type.TASKS, ooiId
                ),
                Repository.Broadcast.createDeleteIntentFilterFor(
                    Repository.Type.TASKS, ooiId
                ),
                Repository.Broadcast.createUpdateIntentFilterFor(
                    Repository.Type.FOREIGN_TASKS, ooiId
                ),
                Repository.Broadcast.createDeleteIntentFilterFor(
                    Repository.Type.FOREIGN_TASKS, ooiId
                )
            )
        } else {
            // With no id, "*" is passed as the id and only the own task repository is covered,
            // giving four filters; foreign-task broadcasts are not matched here.
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createUpdateIntentFilterFor(
                    Repository.Type.TASKS, "*"
                ),
                Repository.Broadcast.createDeleteIntentFilterFor(
                    Repository.Type.TASKS, "*"
                )
            )
        }

    }

}
