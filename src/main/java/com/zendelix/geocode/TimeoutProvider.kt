package com.zendelix.geocode

/**
 * Supplies the connect and read timeouts, in milliseconds, of a geocoding request.
 */
interface TimeoutProvider {
    fun connectTimeout(): Int

    fun readTimeout(): Int
}
