/*
 * Declares the billing contract: purchases and subscription changes start from an activity, and
 * purchase progress, the active plan and per-SKU price and availability are exposed as LiveData.
 * refresh reloads that state.
 */
package com.zendelix.showcase.purchase

import android.app.Activity
import androidx.lifecycle.LiveData

interface BillingManager {

    enum class SkuType {
        SUBSCRIPTION,
        IN_APP,
    }

    enum class PurchaseState {
        PREPARING_PURCHASE,
        FINISHING_PURCHASE,
        IDLE,
    }

    enum class Availability {
        AVAILABLE,
        CURRENTLY_NOT_AVAILABLE,
        NOT_SUPPORTED,
        USER_NOT_LOGGED_IN,
    }

    /**
     * Both fields are nullable, so callers must handle an unknown price or availability.
     */
    data class SkuData(val price: String?, val availability: Availability?)

    val purchaseState: LiveData<PurchaseState>

    val activePlans: LiveData<Plan?>

    fun refresh()

    fun startPurchase(activity: Activity, skuId: String, type: SkuType, payload: String)

    fun startSubscriptionPurchase(
        activity: Activity,
        skuId: String,
        oldSkuId: String?,
        type: SkuType,
        payload: String
    )

    fun querySkuData(skuId: String, type: SkuType): LiveData<SkuData?>
}
