/*
 * Downloads or loads a PDF, writes it to a cache file and exposes that file through one
 * BroadcastLiveData per ViewModel. Both getters build an anonymous BroadcastLiveData whose
 * refresh() chains a stream request into writePdfFile and posts the resulting File as its value,
 * or null on an IO failure. They share the pdfData field, so whichever getter runs first fixes the
 * source, and onCleared unregisters it.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.util.StreamUtils
import com.zendelix.sdk.chain
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.utils.UrlUtils
import com.zendelix.showcase.livedata.BroadcastLiveData
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.io.InputStream

class DocumentPdfViewModel(application: Application) : AndroidViewModel(application) {

    private var pdfData: BroadcastLiveData<File>? = null

    fun getPdfByUri(uri: Uri): LiveData<File> {
        // Any later call returns the cached LiveData, even for a different uri or if
        // getPdfByDocument created it.
        pdfData?.let { return it }

        val pdfLiveData = object : BroadcastLiveData<File>(getApplication()) {
            override fun refresh() {
                oaxClient
                    .util()
                    .inputStream(Request.Builder().url(UrlUtils.ensureHttpUrl(uri.toString())!!).build())
                    .chain { stream ->
                        writePdfFile(oaxClient, stream)
                    }
                    .async(object : ResultListener<File> {
                        override fun onResult(result: File?) {
                            value = result
                        }
                    })
            }
        }

        pdfLiveData.register()
        pdfData = pdfLiveData
        return pdfLiveData
    }

    fun getPdfByDocument(document: Document): LiveData<File> {
        pdfData?.let { return it }

        val pdfLiveData = object : BroadcastLiveData<File>(getApplication()) {
            override fun refresh() {
                RepositoryManager.instance(this@DocumentPdfViewModel.getApplication<Application>())
                    .loadDocument(document.id)
                    .chainOptional { stream ->
                        if (stream == null && document.url != null) {
                            oaxClient.util().inputStream(Request.Builder().url(UrlUtils.ensureHttpUrl(document.url)!!).build())
                        } else {
                            ResultRequest(stream)
                        }
                    }
                    .chain { stream ->
                        writePdfFile(oaxClient, stream)
                    }
                    .async(object : ResultListener<File> {
                        override fun onResult(result: File?) {
                            value = result
                        }
                    })
            }
        }

        pdfLiveData.register()
        pdfData = pdfLiveData
        return pdfLiveData
    }

    private fun writePdfFile(oax: OAX, stream: InputStream): BaseRequest<File> {
        return oax.util().block<File> {
            try {
                // Every PDF goes to the same path, cacheDir/documents/Document.pdf, so each load
                // overwrites the previous file.
                val pdfFile = File(File(getApplication<Application>().cacheDir, "documents"), "Document.pdf")
                StreamUtils.writeStreamToFile(stream, pdfFile)
                pdfFile
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        pdfData?.unregister()
    }

}
