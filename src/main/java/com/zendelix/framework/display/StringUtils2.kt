package com.zendelix.framework.display

/**
 * Null-safe string checks.
 */
object StringUtils2 {

    /** True when [text] holds at least one character that is not whitespace. */
    @JvmStatic
    fun hasText(text: CharSequence?) = text != null && text.isNotBlank()

    @JvmStatic
    fun isNotEmpty(text: CharSequence?) = !text.isNullOrEmpty()

    /** Equal texts, where two nulls are equal too. */
    @JvmStatic
    fun areEqual(first: CharSequence?, second: CharSequence?) = first?.toString() == second?.toString()

    @JvmStatic
    fun isEqual(first: CharSequence?, second: CharSequence?) = areEqual(first, second)
}
