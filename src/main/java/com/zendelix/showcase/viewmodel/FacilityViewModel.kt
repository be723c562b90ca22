/*
 * Edits a Facility held in a FacilityLiveData repository and adds, removes or creates its
 * documents. Each action hands an observer to observeOnce on the repository, and the work runs in
 * that observer's onChanged when a Facility value is delivered. The document actions cast the
 * inherited repository to FacilityLiveData and do nothing when the cast fails.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Observer
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.livedata.DataLoader
import com.zendelix.showcase.livedata.FacilityLiveData

class FacilityViewModel(application: Application) : EditOoiViewModel<Facility, Facility.Builder>(application) {

    override fun createRepository(application: Application, ooiId: String?, args: Bundle?): DataLoader<Facility> {
        return FacilityLiveData(application, ooiId, args)
    }

    /**
     * A null facility skips the edit. Otherwise block mutates a builder copied from the current
     * facility, and the built result is passed to update.
     */
    override fun edit(block: (Facility.Builder, Facility) -> Unit) {
        repository.observeOnce(Observer<Facility> { facility ->
            if (facility == null) {
                return@Observer
            }
            val builder = facility.newBuilder()
            block(builder, facility)
            repository.update(builder.build())
        })
    }

    fun addDocument(document: Document) {
        (repository as? FacilityLiveData)?.let { facilityLiveData ->
            facilityLiveData.observeOnce(
                FacilityAddObserver(facilityLiveData, document)
            )
        }
    }

    fun removeDocument(document: Document) {
        (repository as? FacilityLiveData)?.let { facilityLiveData ->
            facilityLiveData.observeOnce(
                FacilityRemoveObserver(facilityLiveData, document)
            )
        }
    }

    /**
     * newDocument may return null, in which case callback is never invoked.
     */
    fun loadDocument(uri: String, callback: (Document) -> Unit) {
        (repository as? FacilityLiveData)?.let { facilityLiveData ->
            facilityLiveData.observeOnce(
                FacilityUriObserver(callback, facilityLiveData, uri)
            )
        }
    }

    private class FacilityUriObserver(
        private val callback: (Document) -> Unit,
        private val liveData: FacilityLiveData,
        private val uri: String
    ) :
        Observer<Facility> {
        /**
         * The delivered facility, even null, is ignored; the call runs whenever onChanged does, as
         * in the two observers below.
         */
        override fun onChanged(facility: Facility?) {
            liveData.newDocument(uri)?.let(callback)
        }
    }

    private class FacilityRemoveObserver(
        private val liveData: FacilityLiveData,
        private val document: Document
    ) :
        Observer<Facility> {
        override fun onChanged(facility: Facility?) {
            liveData.removeDocument(document)
        }
    }

    private class FacilityAddObserver(
        private val liveData: FacilityLiveData,
        private val document: Document
    ) :
        Observer<Facility> {
        override fun onChanged(facility: Facility?) {
            liveData.createAndAddDocument(document)
        }
    }
}
