/*
 * Names the purchasable products, builds each store id from the lowercased package name and
 * classifies subscriptions by store id.
 */
package com.zendelix.showcase.purchase

import android.content.Context
import com.zendelix.sdk.objects.ooi.PriceInfo
import java.util.Locale

enum class Sku(private val rawValue: String) {
    TOUR_1("tour.1"),
    BOOK_1("book.1"),
    SUBSCRIPTION_PRO("pro"),
    SUBSCRIPTION_PRO_PLUS("proplus");

    /**
     * Only the two subscriptions map to a plan; one-off items give null.
     */
    val plan: Plan?
        get() = when (this) {
            SUBSCRIPTION_PRO -> Plan.PRO
            SUBSCRIPTION_PRO_PLUS -> Plan.PRO_PLUS

            BOOK_1, TOUR_1 -> null
        }

    /**
     * For package com.Example.App, PRO_PLUS gives com.example.app.proplus; Locale.ENGLISH keeps
     * lowercasing the same on every device language.
     */
    fun getStoreId(context: Context): String {
        val packageName = context.packageName.lowercase(Locale.ENGLISH)

        return "$packageName.${rawValue}"
    }

    fun getSkuType(context: Context) =
        if (isSubscription(context)) BillingManager.SkuType.SUBSCRIPTION else BillingManager.SkuType.IN_APP

    /**
     * True only for SUBSCRIPTION_PRO and SUBSCRIPTION_PRO_PLUS, because the set holds exactly
     * their ids.
     */
    fun isSubscription(context: Context): Boolean {
        val storeId = getStoreId(context)

        return getSubscriptionIds(context).contains(storeId)
    }

    companion object {
        /**
         * Returns null for a null or unmatched raw value.
         */
        @JvmStatic
        fun fromRawValue(rawValue: String?) =
            values().firstOrNull { it.rawValue == rawValue }

        @JvmStatic
        fun getSubscriptionIds(context: Context): Set<String> {
            return setOf(
                SUBSCRIPTION_PRO.getStoreId(context),
                SUBSCRIPTION_PRO_PLUS.getStoreId(context),
            )
        }

        @JvmStatic
        fun fromPriceInfo(itemData: PriceInfo?) = fromRawValue(itemData?.name)
    }
}
