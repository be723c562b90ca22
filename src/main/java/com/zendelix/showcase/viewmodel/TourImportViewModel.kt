/*
 * Tracks a single track import as a status live data that moves from NONE to BUSY when importTrack
 * starts, and to DONE with the imported tour when the repository call returns. The state source is
 * created and registered by the first getTrackImportState call, and its refresh resets the state
 * to NONE.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.livedata.BroadcastLiveData

class TourImportViewModel(application: Application) : AndroidViewModel(application) {
    enum class ImportStatus {
        NONE, BUSY, DONE
    }

    class ImportState(
        val status: ImportStatus,
        val tour: Tour?
    )

    private var importState: BroadcastLiveData<ImportState?>? = null

    fun getTrackImportState(): LiveData<ImportState?> {
        if (importState == null) {
            importState = object : BroadcastLiveData<ImportState?>(getApplication()) {
                override fun refresh() {
                    value = ImportState(ImportStatus.NONE, null)
                }
            }
            importState!!.register()
        }
        return importState!!
    }

    /**
     * Imports the track with the given id.
     */
    fun importTrack(trackId: String) {
        // Before getTrackImportState has run there is no state source, so the import still happens
        // but no status is published.
        importState?.value = ImportState(ImportStatus.BUSY, null)

        val repositoryManager = RepositoryManager.instance(getApplication())
        repositoryManager.tours.importTrack(trackId).async(object : ResultListener<Tour?> {
            override fun onResult(result: Tour?) {
                // A null result still yields DONE, with a null tour.
                importState?.value = ImportState(ImportStatus.DONE, result)
            }
        })
    }

    override fun onCleared() {
        super.onCleared()

        importState?.unregister()
    }
}
