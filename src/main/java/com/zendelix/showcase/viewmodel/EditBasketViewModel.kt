/*
 * Connects EditOoiViewModel to Basket objects, using a BasketLoader built from the id and
 * arguments as the repository. edit lets the caller change a builder made from the loaded basket,
 * then saves the rebuilt basket back.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.livedata.BasketLoader
import com.zendelix.showcase.livedata.DataLoader

class EditBasketViewModel(application: Application) : EditOoiViewModel<Basket, Basket.Builder>(application) {

    override fun createRepository(application: Application, id: String?, arguments: Bundle?): DataLoader<Basket> {
        return BasketLoader(application, id, arguments)
    }

    override fun edit(block: (Basket.Builder, Basket) -> Unit) {
        // A null basket ends the callback, so the block never receives an empty value.
        repository.observeOnce { basket: Basket? ->
            basket ?: return@observeOnce
            val builder = basket.newBuilder()

            block(builder, basket)

            repository.save(builder.build())
        }
    }
}
