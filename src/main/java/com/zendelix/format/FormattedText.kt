/*
 * Builds a display string from a string or plurals resource, or from literal text. Named
 * placeholders such as {value}, {unit} or {first} are then filled in place by chained calls, each
 * of which returns the same instance. Most fill methods first turn a bare {0} into the token they
 * handle, so whichever of them runs first claims {0}; withSecond instead treats {1} as its alias.
 * The finished string is read from text or from its aliases format, asString and build.
 */
package com.zendelix.format

import android.content.Context
import android.content.res.Resources
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import kotlin.jvm.JvmStatic

class FormattedText(context: Context, result: String = "") {

    private val resources: Resources

    var text: String
        private set

    init {
        // Only the Resources are kept, so later lookups use the locale of the Context passed at
        // construction.
        resources = context.resources

        this.text = result
    }

    private constructor(context: Context, @StringRes resId: Int) : this(context, "") {
        // The secondary constructors delegate with an empty string, then overwrite text with the
        // looked-up resource.
        text = resolveString(resId)
    }

    private constructor(context: Context, @PluralsRes resId: Int, count: Int) : this(context, "") {
        // The plural form is chosen by count, and its {value} token is filled with the plain
        // count.
        text = resolveQuantity(resId, count)
    }

    fun append(value: String): FormattedText {
        text += value
        return this
    }

    fun appendInParentheses(value: String): FormattedText {
        // A space is added only when text already has content, so "5 km" becomes "5 km (3 mi)"
        // while an empty builder gives "(3 mi)".
        return appendSpaceIfNeeded().append("(").append(value).append(")")
    }

    fun withValue(formattedValue: String): FormattedText {
        // For "{0} files", {0} first becomes {value}, then "3" replaces it, giving "3 files".
        text = replaceTokens(text, "{value}", formattedValue)
        return this
    }

    fun withValueResource(@StringRes resId: Int): FormattedText {
        return withValue(resolveString(resId))
    }

    fun withUnit(formattedValue: String): FormattedText {
        text = replaceTokens(text, "{unit}", formattedValue)
        return this
    }

    fun withValueAndUnit(formattedValue: String): FormattedText {
        text = replaceTokens(text, "{value_and_unit}", formattedValue)
        return this
    }

    fun withValueDays(formattedValue: String): FormattedText? {
        text = replaceTokens(text, "{value_days}", formattedValue)

        return this
    }

    fun withValueHours(formattedValue: String): FormattedText? {
        text = replaceTokens(text, "{value_hours}", formattedValue)

        return this
    }

    fun withValueMinutes(formattedValue: String): FormattedText? {
        text = replaceTokens(text, "{value_minutes}", formattedValue)

        return this
    }

    fun withValueSeconds(formattedValue: String): FormattedText? {
        text = replaceTokens(text, "{value_seconds}", formattedValue)

        return this
    }

    fun withFirst(formattedValue: String): FormattedText {
        text = replaceTokens(text, "{first}", formattedValue)
        return this
    }

    fun withFirstResource(@StringRes resId: Int): FormattedText {
        return withFirst(resolveString(resId))
    }

    fun withFirstQuantity(@PluralsRes resId: Int, count: Int): FormattedText {
        return withFirst(resolveQuantity(resId, count))
    }

    fun withSecond(formattedValue: String): FormattedText {
        // "{1}" is treated as an alias of "{second}"
        text = text.replace("{1}", "{second}").replace("{second}", formattedValue)
        return this
    }

    fun withSecondResource(@StringRes resId: Int): FormattedText {
        return withSecond(resolveString(resId))
    }

    fun withSecondQuantity(@PluralsRes resId: Int, count: Int): FormattedText {
        return withSecond(resolveQuantity(resId, count))
    }

    fun replacePlaceholder(originPlaceholder: String, actualPlaceholder: String): FormattedText {
        // Replaces every literal occurrence, with no {0} aliasing.
        text = text.replace(originPlaceholder, actualPlaceholder)
        return this
    }

    fun withCompassDirection(formattedValue: String): FormattedText {
        text = replaceTokens(text, "{compass_direction}", formattedValue)
        return this
    }

    private fun appendSpaceIfNeeded(): FormattedText {
        return if ((text.length > 0)) append(" ") else this
    }

    private fun resolveString(@StringRes resId: Int): String {
        return resources.getString(resId)
    }

    private fun resolveQuantity(
        @PluralsRes resId: Int,
        count: Int,
        quantityValue: String = count.toString()
    ): String {
        // getQuantityString picks the plural variant, such as "one" or "other", from count.
        val text = resources.getQuantityString(resId, count)

        // quantityValue defaults to the count's decimal digits, so count 3 puts "3" into {value}.
        return replaceTokens(text, "{value}", quantityValue)
    }

    /**
     * Replaces both "{0}" and [substitutionToReplace] with [replacement].
     */
    private fun replaceTokens(
        text: String,
        substitutionToReplace: String,
        replacement: String
    ): String {
        var result = text
        // {0} is rewritten before the real replacement, so after one fill call no {0} remains for
        // a later call.
        result = result.replace("{0}", substitutionToReplace)
        result = result.replace(substitutionToReplace, replacement)
        return result
    }

    /** The filled text, under the names callers use. */
    fun format() = text

    fun asString() = text

    fun build() = text

    companion object {

        /**
         * This overload and the next one start an empty builder or a resource-based builder.
         */
        @JvmStatic
        fun of(context: Context) = create(context)

        @JvmStatic
        fun of(context: Context, @StringRes resId: Int) = createResource(context, resId)

        @JvmStatic
        fun ofResource(context: Context, @StringRes resId: Int) = createResource(context, resId)

        @JvmStatic
        fun ofQuantity(context: Context, @PluralsRes resId: Int, count: Int) = createQuantity(context, resId, count)

        @JvmStatic
        fun create(context: Context): FormattedText {
            return FormattedText(context, "")
        }

        @JvmStatic
        fun createResource(
            context: Context,
            @StringRes resId: Int
        ): FormattedText {
            return FormattedText(context, resId)
        }

        @JvmStatic
        fun createQuantity(
            context: Context,
            @PluralsRes resId: Int,
            count: Int
        ): FormattedText {
            return FormattedText(context, resId, count)
        }
    }
}
