package com.zendelix.showcase.framework.util

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData

/** Checks on snippets that lists share. */
object SnippetUtils {

    /** True for an "other" snippet (offline map, buddy beacon, location...) whose data is of [type]. */
    @JvmStatic
    fun isOtherWithDataType(snippet: OoiSnippet?, type: OtherSnippetData.Type) =
        (snippet as? OtherSnippet)?.data?.type == type
}
