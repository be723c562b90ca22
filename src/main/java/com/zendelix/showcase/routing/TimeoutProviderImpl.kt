package com.zendelix.showcase.routing

import com.zendelix.geocode.TimeoutProvider

/**
 * Timeouts of the planner's address look-ups: 5 s to connect and 5 s to read, as the map's look-ups.
 */
class TimeoutProviderImpl : TimeoutProvider {
    override fun connectTimeout(): Int = 5000

    override fun readTimeout(): Int = 5000
}
