package com.zendelix.showcase.routing

import com.zendelix.geocode.ElevationClient

/**
 * Timeouts of the planner's address look-ups: 5 s to connect and 5 s to read, as the map's look-ups.
 */
class ElevationClientImpl : ElevationClient {
    override fun connectTimeout(): Int = 5000

    override fun readTimeout(): Int = 5000
}
