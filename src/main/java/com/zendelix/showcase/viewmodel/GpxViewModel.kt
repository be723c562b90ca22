/*
 * Runs GPX import and export through the tours repository and exposes each result as broadcast
 * LiveData. Each source is built on the first call and returned unchanged afterwards, so a later
 * call with another uri or id gets the first source. Both sources are unregistered in onCleared.
 * Export first resolves a GPX folder under the app's external files directory and reports
 * INVALID_FILE when that fails, before asking the repository to write the file.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.ToursRepository.GPXExport
import com.zendelix.sdk.api.sync.ToursRepository.GPXImport
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.livedata.BroadcastLiveData

import java.io.File

class GpxViewModel(application: Application) : AndroidViewModel(application) {

    private var gpxImportSource: BroadcastLiveData<GPXImport>? = null
    private var gpxExportSource: BroadcastLiveData<GPXExport>? = null
    fun importGpx(uri: Uri): LiveData<GPXImport> {
        gpxImportSource?.also { return it }

        val broadcastLiveData = object : BroadcastLiveData<GPXImport>(getApplication()) {
            override fun refresh() {
                val repositoryManager: RepositoryManager = RepositoryManager.instance(getApplication())
                repositoryManager.tours.importGPXTrack(uri).async(object : ResultListener<GPXImport?> {
                    override fun onResult(result: GPXImport?) {
                        // A null result is passed on as the value.
                        setValue(result)
                    }
                })
            }
        }
        broadcastLiveData.register()
        gpxImportSource = broadcastLiveData
        return gpxImportSource!!
    }

    fun exportGpx(id: String, type: OoiType, savedName: String?): LiveData<GPXExport> {
        gpxExportSource?.also { return it }

        val broadcastLiveData = object : BroadcastLiveData<GPXExport>(getApplication()) {
            override fun refresh() {
                val externalFilesDir = getApplication().getExternalFilesDir(null)
                // getExternalFilesDir returns null when shared storage is unavailable. No
                // repository call is made in that case.
                if (externalFilesDir == null) {
                    setValue(
                        GPXExport(
                            null,
                            GPXExport.Error.INVALID_FILE
                        )
                    )
                    return
                }

                val tourDirectory = File(externalFilesDir, "GPX")
                if (!tourDirectory.exists()) {
                    // mkdirs also creates missing parents. False means the folder could not be
                    // made.
                    if (!tourDirectory.mkdirs()) {
                        setValue(
                            GPXExport(
                                null,
                                GPXExport.Error.INVALID_FILE
                            )
                        )
                        return
                    }
                }

                // Without a saved name, the id becomes the file name.
                val name = savedName?.let { sanitizeFileName(it) } ?: id
                val targetFile = File(tourDirectory, "$name.gpx")
                val repositoryManager: RepositoryManager = RepositoryManager.instance(getApplication())
                repositoryManager.tours.exportGPXTrack(id, targetFile, type).async(object : ResultListener<GPXExport?> {
                    override fun onResult(result: GPXExport?) {
                        setValue(result)
                    }
                })
            }
        }

        broadcastLiveData.register()
        gpxExportSource = broadcastLiveData
        return gpxExportSource!!
    }

    override fun onCleared() {
        super.onCleared()
        gpxImportSource?.unregister()
        gpxExportSource?.unregister()
    }

    private fun sanitizeFileName(name: String): String {
        // Each run of path, reserved or dot characters collapses to one underscore, and spaces
        // stay. Example: "My Tour: v1.2" becomes "My Tour_ v1_2".
        return name.trim().replace("[/:\"*?<>|.]+".toRegex(), "_")

    }
}
