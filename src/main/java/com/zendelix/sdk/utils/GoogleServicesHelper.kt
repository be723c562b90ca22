/*
 * Picks one of three Web client ID constants from flags on the API server in a newly built OAX
 * configuration.
 */
package com.zendelix.sdk.utils

import android.content.Context
import com.zendelix.sdk.OAX

public object GoogleServicesHelper {
    private const val WEB_CLIENT_ID_TESTING = "YOUR_TESTING_WEB_CLIENT_ID.apps.googleusercontent.com"
    private const val WEB_CLIENT_ID_APPROVAL = "YOUR_APPROVAL_WEB_CLIENT_ID.apps.googleusercontent.com"
    private const val WEB_CLIENT_ID_PRODUCTION = "YOUR_PRODUCTION_WEB_CLIENT_ID.apps.googleusercontent.com"

    /**
     * Returns the Web client ID for the current backend.
     */
    public fun webClientId(context: Context): String? {
        val configuration = OAX(context).configuration

        // Checks run top to bottom and the first match wins, so a server flagged as both
        // production and approval gets the production ID. When no flag is set, the result is null.
        return when {
            configuration.apiServer.isProduction -> {
                WEB_CLIENT_ID_PRODUCTION
            }
            configuration.apiServer.isApproval -> {
                WEB_CLIENT_ID_APPROVAL
            }
            configuration.apiServer.isDevelopment || configuration.apiServer.isOther -> {
                WEB_CLIENT_ID_TESTING
            }
            else -> {
                null
            }
        }
    }
}
