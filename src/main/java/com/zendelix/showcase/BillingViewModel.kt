package com.zendelix.showcase

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.showcase.purchase.BillingManager
import com.zendelix.showcase.purchase.Plan

/**
 * The billing of this build: no store is attached, so billing answers unpaid. A purchase that is started ends
 * at once without a plan (the purchase state goes back to IDLE and no plan becomes active), and the store has
 * no price for any SKU.
 */
class BillingViewModel(application: Application) : AndroidViewModel(application), BillingManager {

    override val purchaseState: LiveData<BillingManager.PurchaseState> =
        MutableLiveData(BillingManager.PurchaseState.IDLE)

    /** Stays null: no plan is ever bought here. */
    override val activePlans: LiveData<Plan?> = MutableLiveData(null)

    override fun querySkuData(skuId: String, skuType: BillingManager.SkuType): LiveData<BillingManager.SkuData?> {
        return MutableLiveData(BillingManager.SkuData(null, BillingManager.Availability.NOT_SUPPORTED))
    }

    /**
     * The purchase ends unpaid: the state is IDLE again and no plan is added.
     */
    override fun startPurchase(activity: Activity, skuId: String, skuType: BillingManager.SkuType, id: String) {
        (purchaseState as MutableLiveData).value = BillingManager.PurchaseState.IDLE
    }

    override fun startSubscriptionPurchase(
        activity: Activity,
        skuId: String,
        oldSkuId: String?,
        skuType: BillingManager.SkuType,
        id: String
    ) {
        startPurchase(activity, skuId, skuType, id)
    }

    /**
     * Nothing to reload since no data is ever loaded.
     */
    override fun refresh() {}

}
