/*
 * Builds the snippet list source for a screen from a parcelable data source stored under the
 * ooi_data_source key of its arguments. Both overrides read the same key, so hasDataSource is
 * false exactly when createDataSource returns null, whether the bundle is null or the key is
 * missing. The loader also receives the value 50.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.livedata.PagedLiveData
import com.zendelix.showcase.livedata.SnippetListSyncLoader
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource

class BundleSnippetViewModel(application: Application) :
    BaseDataViewModel<OoiSnippet>(application) {

    override fun createDataSource(arguments: Bundle?): PagedLiveData<OoiSnippet>? {
        val dataSource =
            arguments?.getParcelable<OoiDataSource>("ooi_data_source") ?: return null

        return SnippetListSyncLoader(getApplication(), 50, dataSource)
    }

    override fun hasDataSource(arguments: Bundle?): Boolean {
        return arguments?.getParcelable<OoiDataSource>("ooi_data_source") != null
    }

}
