package com.zendelix.sdk.api

import com.zendelix.sdk.api.contents.DisplayOption

/**
 * Limits of the API.
 */
public object Constants {

    /**
     * How many objects one request may ask for by id: snippets are small, full objects are not.
     */
    @JvmStatic
    public fun ooiRequestBlockSize(displayOption: DisplayOption?): Int =
        if (displayOption == DisplayOption.SNIPPET) 50 else 10
}
