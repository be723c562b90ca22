package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.RequestDelegate

/**
 * A request delegate that needs the [OAX] instance it serves (e.g. for the user's session).
 */
public interface OARequestDelegate : RequestDelegate {
    public fun setOA(oa: OAX)
}
