/*
 * Copies content from source URIs into files named by destination URIs on a background block, then
 * publishes the list of destinations that were written. The work runs in the refresh of a
 * BroadcastLiveData that is created and registered by the first copyUris call and unregistered in
 * onCleared.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.api.util.StreamUtils
import com.zendelix.showcase.livedata.BroadcastLiveData
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class UriCopyViewModel(application: Application) : AndroidViewModel(application) {

    private var copiedUris: BroadcastLiveData<List<Uri?>?>? = null

    /**
     * Copy the given URIs from the URI given as key to file URIs derived from the value.
     */
    fun copyUris(uris: Map<Uri, Uri>): LiveData<List<Uri?>?> {
        // The map is captured only on the first call; later calls return the same live data, and
        // their map is not used.
        if (copiedUris == null) {
            copiedUris = object : BroadcastLiveData<List<Uri?>?>(getApplication()) {
                override fun refresh() {
                    oaxClient.util()
                        .block(Block {
                            val uriList = mutableListOf<Uri?>()
                            for (entry in uris) {
                                val input = entry.key
                                var output: Uri? = entry.value
                                // Only the destination's path is used, so a destination without a
                                // path is left out of the result.
                                val path = entry.value.path
                                if (path != null) {
                                    val f = File(path)
                                    try {
                                        // The output file is opened before the source stream, so
                                        // it is created or truncated even when the source cannot
                                        // be read.
                                        val outputStream = FileOutputStream(f)
                                        val inputStream = StreamUtils.getStreamFromUri(getApplication(), input)
                                        if (inputStream != null) {
                                            StreamUtils.copyStream(inputStream, outputStream)
                                            outputStream.close()
                                        } else {
                                            // With no readable source stream, the empty file is
                                            // closed and the entry is left out of the result.
                                            outputStream.close()
                                            output = null
                                        }
                                    } catch (e: IOException) {
                                        // An IOException from opening or copying drops only that
                                        // entry, and the loop goes on with the next one.
                                        e.printStackTrace()
                                        output = null
                                    }
                                } else {
                                    output = null
                                }
                                if (output != null) {
                                    uriList.add(output)
                                }
                            }

                            // Example: with three entries where the second has no source stream,
                            // the published list holds the first and third destinations.
                            uriList
                        }).async(object : ResultListener<List<Uri?>?> {
                            override fun onResult(result: List<Uri?>?) {
                                value = result
                            }
                        })
                }
            }
            copiedUris!!.register()
        }
        return copiedUris!!
    }

    override fun onCleared() {
        super.onCleared()

        copiedUris?.unregister()
    }
}
