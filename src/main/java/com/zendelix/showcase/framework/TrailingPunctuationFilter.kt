package com.zendelix.showcase.framework

import android.text.util.Linkify
import java.util.regex.Matcher

internal object TrailingPunctuationFilter : Linkify.TransformFilter {

    /**
     * Removes a trailing punctuation suffix followed by a space from [match].
     */
    override fun transformUrl(match: Matcher, url: String?): String? {
        // Only a trailing ".", ",", ":" or ";" followed by a space is removed; the url argument is
        // ignored and the raw match is used.
        return match.group()?.replace(Regex("\\. $|, $|: $|; $"), "")
    }
}
