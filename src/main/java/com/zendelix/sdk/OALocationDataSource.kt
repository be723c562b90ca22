package com.zendelix.sdk

import android.content.Context
import android.location.LocationManager
import com.zendelix.sdk.objects.ApiLocation

/**
 * Gives the SDK the device's last known location (the newest fix of any provider), if the app may
 * read it.
 */
public class OALocationDataSource(context: Context) : LocationDataSource {

    private val context: Context = context.applicationContext

    override fun queryLocation(): ApiLocation? {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return try {
            locationManager.getProviders(true)
                .mapNotNull { locationManager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
                ?.let { ApiLocation(it.latitude, it.longitude) }
        } catch (e: SecurityException) {
            null
        }
    }
}
