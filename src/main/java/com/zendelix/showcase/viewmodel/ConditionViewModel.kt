/*
 * Edits a Condition through EditOoiViewModel and also serves three lazily created live data
 * sources: details of a parent object and two category trees. Each source is created and
 * registered on its first request, reused on later ones, and unregistered in onCleared. The
 * repository is built with the current ISO-8601 timestamp in its arguments. edit rebuilds the
 * loaded condition through its builder before saving it.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.livedata.ConditionDetailLoader
import com.zendelix.showcase.livedata.DataLoader
import com.zendelix.showcase.livedata.OoiDetailLiveData

class ConditionViewModel(application: Application) : EditOoiViewModel<Condition, Condition.Builder>(application) {

    private var inspectionSource: OoiDetailLiveData? = null
    private var routingTreeSource: CategoryTreeLiveData? = null
    private var conditionTreeSource: CategoryTreeLiveData? = null

    override fun createRepository(application: Application, id: String?, arguments: Bundle?): DataLoader<Condition> {
        // The timestamp is put first and the caller's arguments are copied over it, so an argument
        // named dayOfInspection replaces it; with null arguments only the timestamp is passed.
        val newArguments = Bundle().apply {
            putString("dayOfInspection", TimestampUtils.iso8601Timestamp())
            arguments?.let { putAll(it) }
        }

        return ConditionDetailLoader(application, id, newArguments)
    }

    override fun edit(block: (Condition.Builder, Condition) -> Unit) {
        // The callback returns early on a null condition, so the block is skipped and nothing is
        // saved.
        repository.observeOnce { condition: Condition? ->
            condition ?: return@observeOnce
            val builder = condition.newBuilder()

            block(builder, condition)

            repository.save(builder.build())
        }
    }

    /**
     * Only the parentId of the first call is used; later calls return the same source whatever id
     * they pass.
     */
    fun getOoiDetails(parentId: String): LiveData<OoiDetailed?> {
        if (inspectionSource == null) {
            inspectionSource = OoiDetailLiveData(getApplication(), parentId).also { source ->
                source.register()
            }
        }
        return inspectionSource!!
    }

    fun applyEdits(): LiveData<CategoryTree?> {
        if (routingTreeSource == null) {
            routingTreeSource = CategoryTreeLiveData(getApplication(), CategoryTreeLiveData.CategoryTreeType.ROUTING_TOUR_TREE).also { source ->
                source.register()
            }
        }
        return routingTreeSource!!
    }

    fun getConditionTree(): LiveData<CategoryTree?> {
        if (conditionTreeSource == null) {
            conditionTreeSource = CategoryTreeLiveData(getApplication(), CategoryTreeLiveData.CategoryTreeType.CONDITION_TREE).also { source ->
                source.register()
            }
        }
        return conditionTreeSource!!
    }

    override fun onCleared() {
        super.onCleared()
        inspectionSource?.unregister()
        routingTreeSource?.unregister()
        conditionTreeSource?.unregister()
    }

    /**
     * Refreshes the parent details after the base stop, and only if getOoiDetails has already
     * created them.
     */
    override fun stop() {
        super.stop()
        inspectionSource?.refresh()
    }
}
