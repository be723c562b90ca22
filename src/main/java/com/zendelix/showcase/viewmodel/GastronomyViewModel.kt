/*
 * Gives EditOoiViewModel a GastronomyLiveData repository and the builder-based edit step for
 * Gastronomy objects.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Observer
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.livedata.DataLoader
import com.zendelix.showcase.livedata.GastronomyLiveData

class GastronomyViewModel(application: Application) : EditOoiViewModel<Gastronomy, Gastronomy.Builder>(application) {

    override fun createRepository(application: Application, ooiId: String?, args: Bundle?): DataLoader<Gastronomy> {
        // Copying into a fresh Bundle means the repository always gets a non-null Bundle, empty
        // when args is null.
        val bundle = Bundle().also { if (args != null) it.putAll(args) }

        return GastronomyLiveData(application, ooiId, bundle)
    }

    override fun edit(block: (Gastronomy.Builder, Gastronomy) -> Unit) {
        // A null gastronomy skips the edit; otherwise the built copy goes to update.
        repository.observeOnce(Observer<Gastronomy> { gastronomy ->
            if (gastronomy == null) {
                return@Observer
            }
            val builder = gastronomy.newBuilder()
            block(builder, gastronomy)
            repository.update(builder.build())
        })
    }

}
