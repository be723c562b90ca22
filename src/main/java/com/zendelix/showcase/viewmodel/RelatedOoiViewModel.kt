/*
 * Gathers the NEW comments, conditions and tasks attached to one parent and publishes them as one
 * list, most recently modified first. loadRelated maps the requested related types onto up to
 * three broadcast-driven sources, each querying its repository through RepositoryManager. It feeds
 * them into a CompositeLiveData that emits only once all three hold a value, and a kind that was
 * not requested is replaced by a LiveData already holding an empty list. The last parent id and
 * its combined result are kept so a repeat call reuses them, and that result is unregistered when
 * the parent changes or the view model is cleared. The bundle hooks build a paged detail source
 * from a parcelled OoiDataSource.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery
import com.zendelix.sdk.api.sync.query.TasksRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.CompositeLiveData
import com.zendelix.showcase.livedata.OoiDetailPager
import com.zendelix.showcase.livedata.PagedLiveData

/**
 * Loads the related comments, conditions and tasks of an OoI.
 */
class RelatedOoiViewModel(application: Application) : BaseDataViewModel<OoiDetailed>(application) {

    // Keep a reference to the last request + LiveData result in order to prevent multiple requests
    private var lastRequest: Pair<String, BroadcastLiveData<List<OoiDetailed>>>? = null

    /**
     * True only when the bundle exists and carries an OoiDataSource under "ooi_data_source", the
     * same key createDataSource reads.
     */
    override fun hasDataSource(bundle: Bundle?): Boolean {
        return (bundle?.getParcelable<OoiDataSource>("ooi_data_source") != null)
    }

    /**
     * Returns null for a null bundle or a missing source; otherwise wraps the source in an
     * OoiDetailPager with the fixed argument 10.
     */
    override fun createDataSource(bundle: Bundle?): PagedLiveData<OoiDetailed>? {
        return bundle?.getParcelable<OoiDataSource>("ooi_data_source")?.let {
            OoiDetailPager(getApplication(), 10, it)
        }
    }

    fun loadRelated(parentId: String, types: Set<RelatedQuery.Type>): LiveData<List<OoiDetailed>> {
        // Reuse is keyed on parentId alone, so a second call for the same parent with other types
        // returns the first combined result unchanged; a different parent unregisters the old
        // result first.
        lastRequest?.let {
            if (it.first == parentId) {
                return it.second
            }

            // Unregister the last request
            it.second.unregister()
        }

        // Copied into a mutable set so the caller's set is not changed when an empty set is
        // widened to every type.
        val allRelatedTypes = types.toMutableSet()
        // No types given: load all related types
        if (allRelatedTypes.isEmpty()) {
            allRelatedTypes.addAll(RelatedQuery.Type.values())
        }

        // Any of these four types selects the comment source. For example, {COMMUNITY_IMAGES}
        // alone loads all comments unfiltered, while {QUESTIONS, REVIEWS} filters by Label.REVIEW
        // only, because REVIEWS is checked first.
        val commentsListLiveData: LiveData<List<Comment>> =
            if (allRelatedTypes.contains(RelatedQuery.Type.COMMENTS) ||
                allRelatedTypes.contains(RelatedQuery.Type.REVIEWS) ||
                allRelatedTypes.contains(RelatedQuery.Type.QUESTIONS) ||
                allRelatedTypes.contains(RelatedQuery.Type.COMMUNITY_IMAGES)
            ) {
                loadComments(
                    parentId,
                    when {
                        // An empty types argument was widened to all values, which include
                        // REVIEWS, so in that case comments are limited to Label.REVIEW.
                        allRelatedTypes.contains(RelatedQuery.Type.REVIEWS) -> Label.REVIEW
                        allRelatedTypes.contains(RelatedQuery.Type.QUESTIONS) -> Label.QUESTION
                        else -> null
                    },
                )
            } else {
                // Already holding an empty list, this lets the merge below go ahead without
                // waiting on a source that was never started.
                MutableLiveData<List<Comment>>().apply {
                    value = emptyList()
                }
            }
        val conditionsListLiveData: LiveData<List<Condition>> =
            if (allRelatedTypes.contains(RelatedQuery.Type.CONDITIONS)) loadConditions(parentId) else MutableLiveData<List<Condition>>().apply {
                value = emptyList()
            }
        val tasksListLiveData: LiveData<List<Task>> =
            if (allRelatedTypes.contains(RelatedQuery.Type.TASKS)) loadTasks(parentId) else MutableLiveData<List<Task>>().apply {
                value = emptyList()
            }

        // Each of the three handlers merges only when its own value and the other two current
        // values are all non-null. Nothing is emitted until every source has delivered once, and
        // after that any change in one source rebuilds the whole list.
        val results = CompositeLiveData<List<OoiDetailed>>(getApplication())
        results.addSource(commentsListLiveData) {
            val cl = it ?: return@addSource
            val dl = conditionsListLiveData.value ?: return@addSource
            val tl = tasksListLiveData.value ?: return@addSource

            results.value = mergeAndSort(cl, dl, tl)
        }
        results.addSource(conditionsListLiveData) {
            val dl = it ?: return@addSource
            val cl = commentsListLiveData.value ?: return@addSource
            val tl = tasksListLiveData.value ?: return@addSource

            results.value = mergeAndSort(cl, dl, tl)
        }
        results.addSource(tasksListLiveData) {
            // Here dl holds the tasks and tl the conditions, so the call still passes comments,
            // conditions, tasks in the order mergeAndSort declares.
            val dl = it ?: return@addSource
            val cl = commentsListLiveData.value ?: return@addSource
            val tl = conditionsListLiveData.value ?: return@addSource

            results.value = mergeAndSort(cl, tl, dl)
        }

        results.register()
        // This pair is what the next call compares its parentId against and what onCleared
        // unregisters.
        lastRequest = Pair(parentId, results)

        return results
    }

    override fun onCleared() {
        // The combined result is unregistered and the reference dropped before the base class
        // clears.
        lastRequest?.second?.unregister()
        lastRequest = null
        super.onCleared()
    }

    /**
     * Concatenates comments, conditions and tasks, then returns a new list sorted by
     * ModifiedAtComparator; sortedWith is stable, so items with equal timestamps keep that kind
     * order.
     */
    private fun mergeAndSort(
        comments: List<Comment>,
        conditions: List<Condition>,
        tasks: List<Task>,
    ): List<OoiDetailed> {
        return mutableListOf<OoiDetailed>().apply {
            addAll(comments)
            addAll(conditions)
            addAll(tasks)
        }.sortedWith(ModifiedAtComparator())
    }

    private fun loadComments(parentId: String, label: Label?): LiveData<List<Comment>> {
        // Besides the two sync manager reset actions, the filters given to BroadcastLiveData cover
        // create, update and delete broadcasts for the COMMENTS repository with the "*" argument;
        // conditions and tasks use the same pattern for their own repository types.
        return CommentsLiveData(
            parentId, label, getApplication(),
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),

                Repository.Broadcast.createCreateIntentFilterFor(
                    Repository.Type.COMMENTS,
                    "*"
                ),

                Repository.Broadcast.createUpdateIntentFilterFor(
                    Repository.Type.COMMENTS,
                    "*"
                ),

                Repository.Broadcast.createDeleteIntentFilterFor(
                    Repository.Type.COMMENTS,
                    "*"
                )
            )
        )
    }

    /**
     * Comment source for one parent; the label is fixed at construction and is applied to each
     * result after loading.
     */
    private inner class CommentsLiveData(
        private val parentId: String,
        private val label: Label?,
        application: Application,
        extraFilters: Array<IntentFilter>
    ) :
        BroadcastLiveData<List<Comment>>(application, *extraFilters) {
        /**
         * Filtering all sync states down to NEW leaves a one-element list, so the repository is
         * asked for just this parent's NEW comments, and the result arrives through the listener
         * asynchronously.
         */
        override fun refresh() {
            // build a CommentsRepositoryQuery
            val q: CommentsRepositoryQuery =
                CommentsRepositoryQuery.builder().parentId(parentId)
                    .syncStates(
                        SyncObject.State.values()
                            .filter { it == SyncObject.State.NEW }
                    )
                    .build()

            // query
            RepositoryManager.instance(this@RelatedOoiViewModel.getApplication<Application>())
                .getComments().loadComments(q)
                .async(CommentsResultListener())
        }

        private inner class CommentsResultListener : ResultListener<List<Comment>> {
            override fun onResult(result: List<Comment>?) {
                onCommentsLoaded(result)
            }

            fun onCommentsLoaded(result: List<Comment>?) {
                // With no label every comment is kept, otherwise only those carrying it; a null
                // result becomes an empty list either way, which keeps the combined result's null
                // checks from blocking.
                value =
                    if (label == null) result ?: listOf()
                    else result?.filter { it.hasLabel(label) } ?: listOf()
            }
        }
    }

    /**
     * Anonymous BroadcastLiveData queried the same way as comments, with no label step.
     */
    private fun loadConditions(parentId: String): LiveData<List<Condition>> {
        return object : BroadcastLiveData<List<Condition>>(
            getApplication(),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),

            Repository.Broadcast.createCreateIntentFilterFor(
                Repository.Type.CONDITIONS,
                "*"
            ),

            Repository.Broadcast.createUpdateIntentFilterFor(
                Repository.Type.CONDITIONS,
                "*"
            ),

            Repository.Broadcast.createDeleteIntentFilterFor(
                Repository.Type.CONDITIONS,
                "*"
            )
        ) {
            /**
             * Same NEW-only query as for comments, run against the conditions repository.
             */
            override fun refresh() {
                // build a ConditionsRepositoryQuery
                val q = ConditionsRepositoryQuery.builder().parentId(parentId)
                    .syncStates(
                        SyncObject.State.values()
                            .filter { it == SyncObject.State.NEW }
                    )
                    .build()

                // query
                RepositoryManager.instance(this@RelatedOoiViewModel.getApplication<Application>())
                    .getConditions().loadConditions(q)
                    .async(object : ResultListener<List<Condition>> {
                        override fun onResult(result: List<Condition>?) {
                            onConditionsLoaded(result)
                        }

                        /**
                         * Local conditions that have not been synced back yet, or an empty list.
                         */
                        fun onConditionsLoaded(result: List<Condition>?) {
                            value = result ?: listOf()
                        }
                    })
            }
        }
    }

    private fun loadTasks(parentId: String): LiveData<List<Task>> {
        return object : BroadcastLiveData<List<Task>>(
            getApplication(),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),

            Repository.Broadcast.createCreateIntentFilterFor(
                Repository.Type.TASKS, "*"
            ),

            Repository.Broadcast.createUpdateIntentFilterFor(
                Repository.Type.TASKS, "*"
            ),

            Repository.Broadcast.createDeleteIntentFilterFor(
                Repository.Type.TASKS, "*"
            )
        ) {
            /**
             * Same NEW-only query again, this time against the tasks repository.
             */
            override fun refresh() {
                // build a TasksRepositoryQuery
                val q = TasksRepositoryQuery.builder().parentId(parentId)
                    .syncStates(
                        SyncObject.State.values()
                            .filter { it == SyncObject.State.NEW }
                    )
                    .build()

                // query
                RepositoryManager.instance(this@RelatedOoiViewModel.getApplication<Application>())
                    .getTasks().loadTasks(q)
                    .async(object : ResultListener<List<Task>> {
                        override fun onResult(result: List<Task>?) {
                            onTasksLoaded(result)
                        }

                        /**
                         * Local tasks that have not been synced back yet, or an empty list.
                         */
                        fun onTasksLoaded(result: List<Task>?) {
                            value = result ?: listOf()
                        }
                    })
            }
        }
    }


    /**
     * Typed on Any, so each argument is cast to OoiDetailed and any other type throws
     * ClassCastException; here it only sorts the merged OoiDetailed list.
     */
    class ModifiedAtComparator : Comparator<Any> {
        override fun compare(first: Any, second: Any): Int {
            // A missing meta, timestamp or lastModifiedAt gives null. compareValues ranks null
            // below any value, and the arguments are swapped, so items without a date sort after
            // all dated ones.
            val firstDate = (first as OoiDetailed).meta?.timestamp?.lastModifiedAt
            val secondDate = (second as OoiDetailed).meta?.timestamp?.lastModifiedAt
            // Most recently modified first
            return compareValues(secondDate, firstDate)
        }
    }
}
