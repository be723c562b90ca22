/*
 * Specializes the edit view model for `Poi` items. The loader is a `PoiDetailRepository` that
 * receives its own copy of the arguments. `edit` rebuilds the current `Poi` through its builder
 * and passes the result back to the loader.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Observer
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.livedata.DataLoader
import com.zendelix.showcase.livedata.PoiDetailRepository

class PoiDetailViewModel(application: Application) : EditOoiViewModel<Poi, Poi.Builder>(application) {

    override fun createRepository(application: Application, itemId: String?, args: Bundle?): DataLoader<Poi> {
        // A fresh bundle is filled instead of passing `args` on, so null args give an empty
        // bundle.
        val poiArgs = Bundle()
        if (args != null) {
            poiArgs.putAll(args)
        }
        return PoiDetailRepository(application, itemId, poiArgs)
    }

    override fun edit(block: (Poi.Builder, Poi) -> Unit) {
        repositoryLiveData.observeOnce(object : Observer<Poi?> {
            override fun onChanged(poi: Poi?) {
                // A null value is skipped, so `block` does not run for that delivery.
                if (poi == null) return

                val builder = poi.newBuilder()
                block(builder, poi)

                repositoryLiveData.update(builder.build())
            }
        })
    }
}
