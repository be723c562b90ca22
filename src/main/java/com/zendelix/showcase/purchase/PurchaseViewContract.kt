package com.zendelix.showcase.purchase

import com.zendelix.showcase.framework.BaseFragment

/**
 * A view that offers a purchase: its host hands it the page and the billing manager right after
 * the view is created, before it is bound.
 */
interface PurchaseViewContract {
    fun provide(fragment: BaseFragment, viewModel: BillingManager)
}
