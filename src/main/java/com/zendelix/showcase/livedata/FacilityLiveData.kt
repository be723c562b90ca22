/*
 * Provides live data for one facility, or for all facilities when no id is given, and edits its
 * documents as drafts. The loader gets the facility repository, the foreign facility repository,
 * the id, the initial arguments and the broadcast filters for that id. Each document edit rebuilds
 * the current value through its builder and hands the result to setDraft. The first draft saves
 * the value from before any edit as the original, so revert goes back to that value.
 * createAndAddDocument creates the document through the repository first and adds it only in the
 * async callback.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

/**
 * Both repositories come from the same RepositoryManager instance and are passed to the loader in
 * this order: facilities first, then foreign facilities.
 */
private fun facilityRepository(application: Application) = RepositoryManager.instance(application).facilities
private fun foreignFacilityRepository(application: Application) = RepositoryManager.instance(application).foreignFacilities
/**
 * With a null id there are four filters: both sync-manager reset actions plus update and delete
 * for FACILITIES with "*" in place of an id. With an id there are six: the same resets plus update
 * and delete for that id in both FACILITIES and FOREIGN_FACILITIES.
 */
private fun facilityFilters(ooiId: String?): Array<IntentFilter> {
    return when (ooiId) {
        null -> arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FACILITIES, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FACILITIES, "*"),
        )
        else -> arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FACILITIES, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FACILITIES, ooiId),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, ooiId),
        )
    }
}

class FacilityLiveData(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?,
) : DataLoader<Facility>(
    application,
    facilityRepository(application),
    foreignFacilityRepository(application),
    ooiId,
    initialArgs,
    facilityFilters(ooiId)
) {

    /**
     * Applies the caller's block to a builder made from data and returns what it builds.
     */
    override fun edit(data: Facility, block: OoiDetailedBuilder<*, *>.() -> Unit): Facility {
        return data.newBuilder().apply(block).build()
    }

    /**
     * Adds a [Document] to this [Facility].
     *
     * @param document the [Document]
     */
    fun addDocument(document: Document): Boolean {
        // If there is no loaded value, nothing is drafted and the call returns false. Otherwise
        // the result is drafted and the call returns true.
        value?.let { facility ->
            val updatedFacility = facility.newBuilder()
                .addDocument(document, true)
                .build()
            setDraft(updatedFacility)
            return true
        }

        return false
    }

    /**
     * Creates a [Document] in the API and add the [Document] to this [Facility].
     *
     * @param document the [Document]
     */
    fun createAndAddDocument(document: Document): Boolean {
        // Returning true only means the create request started; the document is added later, in
        // the callback, to whatever value is current then. A null request returns false, and a
        // null result adds nothing.
        value?.let {
            val request = repository.createDocument(document) ?: return false
            request.async(object : ResultListener<Document> {
                override fun onResult(result: Document?) {
                    result ?: return

                    addDocument(result)
                }
            })

            return true
        }

        return false
    }

    /**
     * Removes a [Document] from this [Facility].
     *
     * @param document the [Document]
     */
    fun removeDocument(document: Document): Boolean {
        // Mirrors addDocument: the change goes through setDraft, so revert can restore the list as
        // it was before the first draft.
        value?.let { facility ->
            val updatedFacility = facility.newBuilder()
                .removeDocument(document)
                .build()
            setDraft(updatedFacility)
            return true
        }

        return false
    }

    /**
     * Creates a prefilled [Document] object.
     *
     * @param uri the uri of the document
     */
    fun newDocument(uri: String): Document? {
        // Returns null when nothing is loaded or the facility has no id, because the repository
        // needs the facility id to prefill the document.
        value?.let { facility ->
            return when (facility.id) {
                null -> null
                else -> repository.newDocument(uri, facility.id)
            }
        }

        return null
    }
}
