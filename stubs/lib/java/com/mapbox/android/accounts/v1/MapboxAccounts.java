// STAND-IN for com.mapbox.mapboxsdk:mapbox-android-accounts 0.7.0 (not served by Maven Central): the two calls that
// Mapbox 9.2.1's AccountsManager makes to tag map loads with an end-user id and a SKU token.
package com.mapbox.android.accounts.v1;

import java.util.UUID;

public final class MapboxAccounts
{
    private MapboxAccounts() {}

    /** A new random end-user id (the SDK stores it). */
    public static String obtainEndUserId()
    {
        return UUID.randomUUID().toString();
    }

    /** The maps SKU token for a user: the SKU id, the time and the user id. */
    public static String obtainMapsSkuUserToken(String userId)
    {
        return "100" + Long.toString(System.currentTimeMillis(), 36) + userId;
    }
}
