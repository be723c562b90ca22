/*
 * Output styles; CompassDirection.toText gives ACCESSIBILITY_LABEL the long text.
 */
package com.zendelix.format

enum class FormatStyle {
    ACCESSIBILITY_LABEL,

    STANDARD,

    VALUE_ONLY,

    UNIT_ONLY,

    NO_VALUE_HYPHEN_WITH_UNIT
}
