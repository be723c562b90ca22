package com.zendelix.showcase.purchase

import android.content.Context
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.project.CmsProjectSettings
import com.zendelix.showcase.OAApplication

/**
 * Convenience methods to determin wether purchases (in-app-purchases and subscriptions) are enabled or not.
 */
class PurchaseSettings(private val context: Context) {

    /**
     * Holds the server-fetched flags written by refreshFromServer.
     */
    private val prefs = context.getSharedPreferences("purchase_settings", Context.MODE_PRIVATE)

    /**
     * Returns wether in-app-purchases are enabled.
     *
     * This considers an option in the app config, the project settings stored in the shared preferences
     * in a file called "purchase_settings" and the in_app_purchases__enabled resource.
     */
    fun isPurchasesEnabled(): Boolean {
        val appConfigPurchasesActivated = OAApplication.getAppConfig(context)?.purchasesActivated ?: false
        // Defaults to true so purchases are allowed until a server fetch has stored a value.
        val purchaseSettingsActivated = prefs.getBoolean("purchases_activated", true)

        // The resource flag acts as a hard switch: when false nothing else can enable purchases;
        // when true either the app config or the stored project setting suffices.
        return (appConfigPurchasesActivated || purchaseSettingsActivated)
                && context.resources.getBoolean(R.bool.in_app_purchases__enabled)
    }

    /**
     * Returns wether the pro account upgrades are enabled.
     *
     * This considers an option in the app config, the project settings stored in the shared preferences
     * in a file called "purchase_settings" and the in_app_purchases__enable_pro_account_upgrades resource.
     */
    fun isProAccountUpgradesEnabled(): Boolean {
        val proAccountUpgradesActivated = OAApplication.getAppConfig(context)?.isProAccountUpgradesActivated ?: false
        // Same default of true as purchases_activated: enabled until the server says otherwise.
        val proAccountUpgradesActivatedFromProjectSettings = prefs.getBoolean("pro_account_upgrades_activated", true)

        return (proAccountUpgradesActivated
                || proAccountUpgradesActivatedFromProjectSettings)
                && context.resources.getBoolean(R.bool.in_app_purchases__enable_pro_account_upgrades)
    }

    /**
     * Fetch purchase relevant settings from the server and save it to shared preferences.
     *
     * @param callback will receive true, if the fetch was successful, false otherwise.
     */
    fun refreshFromServer(callback: ((Boolean) -> Unit)?) {
        // Skips the network call entirely when the build disables purchases, since the result
        // could never take effect.
        if (context.resources.getBoolean(R.bool.in_app_purchases__enabled)) {
            OAX(context).projectX().cmsProjectSettings().async(object : ResultListener<CmsProjectSettings?> {
                override fun onResult(cmsProjectSettings: CmsProjectSettings?) {
                    handleSettings(cmsProjectSettings)
                }

                private fun handleSettings(projectSettings: CmsProjectSettings?) {
                    // A null result leaves the previously stored flags untouched, so a failed
                    // fetch does not disable anything.
                    if (projectSettings != null) {
                        // PREMIUM in the project's points of sale enables purchases, PRO enables
                        // pro account upgrades; apply writes asynchronously.
                        prefs.edit()
                            .putBoolean("purchases_activated", projectSettings.pointsOfSale.contains(CmsProjectSettings.PointOfSale.PREMIUM))
                            .putBoolean("pro_account_upgrades_activated", projectSettings.pointsOfSale.contains(CmsProjectSettings.PointOfSale.PRO))
                            .apply()

                        callback?.invoke(true)
                    } else {
                        callback?.invoke(false)
                    }
                }
            })
        } else {
            callback?.invoke(false)
        }
    }

    companion object {
        /**
         * Refresh, if the in-app-purchases are enabled or not for this project.
         *
         * @param callback will receive true if the settings could be fetched, false otherwise.
         */
        @JvmStatic
        @JvmOverloads
        fun refreshSettings(context: Context, callback: ((Boolean) -> Unit)? = null) {
            // A fresh instance per call is fine because all state lives in shared preferences.
            PurchaseSettings(context).refreshFromServer(callback)
        }

        @JvmStatic
        fun arePurchasesEnabled(context: Context): Boolean {
            return PurchaseSettings(context).isPurchasesEnabled()
        }

        @JvmStatic
        fun areProAccountUpgradesEnabled(context: Context): Boolean {
            return PurchaseSettings(context).isProAccountUpgradesEnabled()
        }
    }
}
