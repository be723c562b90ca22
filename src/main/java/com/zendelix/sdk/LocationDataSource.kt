package com.zendelix.sdk

import com.zendelix.sdk.objects.ApiLocation

/**
 * Provides the user's current location to the SDK, e.g. for location-aware search results.
 */
public interface LocationDataSource {

    /**
     * The last known location, or null if there is none.
     */
    public fun queryLocation(): ApiLocation?
}
