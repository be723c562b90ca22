/*
 * Supplies the OOI detail pager for BaseDataViewModel from the OoiDataSource parcelable stored
 * under the ooi_data_source argument key.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.livedata.OoiDetailPager
import com.zendelix.showcase.livedata.PagedLiveData
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource

class OoiDetailViewModel(application: Application) : BaseDataViewModel<OoiDetailed>(application) {

    override fun hasDataSource(arguments: Bundle?) = arguments?.getParcelable<OoiDataSource>("ooi_data_source") != null

    override fun createDataSource(arguments: Bundle?): PagedLiveData<OoiDetailed>? {
        // A missing Bundle or parcelable returns null, matching hasDataSource, so no source is
        // created or cached.
        val ooiDataSource = arguments?.getParcelable<OoiDataSource>("ooi_data_source") ?: return null
        return OoiDetailPager(getApplication(), 10, ooiDataSource)
    }

}
