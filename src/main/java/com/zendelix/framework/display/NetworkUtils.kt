package com.zendelix.framework.display

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Network state helpers.
 */
object NetworkUtils {

    /** Connect and read timeout, in milliseconds, for plain HTTP requests. */
    private const val TIMEOUT_MILLIS = 30_000

    /** Whether the active network connects to the internet. */
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val capabilities = manager?.activeNetwork?.let { manager.getNetworkCapabilities(it) }
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    @JvmStatic
    fun isOnline(context: Context) = isNetworkAvailable(context)

    @JvmStatic
    fun isOffline(context: Context) = !isNetworkAvailable(context)

    @JvmStatic
    fun getTimeout(context: Context): Int = TIMEOUT_MILLIS
}
