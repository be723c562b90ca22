package com.zendelix.showcase

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.t
import com.zendelix.showcase.livedata.CameraTargetHolder
import com.zendelix.showcase.purchase.BillingManager
import com.zendelix.showcase.purchase.Plan

/**
 * Every member returns placeholder values: purchase requests do nothing and the data streams are
 * fresh objects on each access.
 */
class BillingViewModel(application: Application) : AndroidViewModel(application), BillingManager {

    /**
     * The getter builds a new object on every read, so observers attached to one read never see
     * values set on another.
     */
    override val purchaseState: LiveData<BillingManager.PurchaseState>
        get() = t()

    override val activePlans: LiveData<Plan>
        get() = CameraTargetHolder()

    override fun querySkuData(skuId: String, skuType: BillingManager.SkuType): LiveData<BillingManager.SkuData> {
        return t()
    }

    /**
     * Purchases are accepted and ignored; no state is published afterwards.
     */
    override fun startPurchase(activity: Activity, skuId: String, skuType: BillingManager.SkuType, id: String) {
    }

    override fun startSubscriptionPurchase(
        activity: Activity,
        skuId: String,
        oldSkuId: String,
        skuType: BillingManager.SkuType,
        id: String
    ) {
    }

    /**
     * Nothing to reload since no data is ever loaded.
     */
    override fun refresh() {}

}
