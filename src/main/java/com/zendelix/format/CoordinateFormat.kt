/*
 * Names three coordinate notations; this type holds no behavior.
 */
package com.zendelix.format

enum class CoordinateFormat {
    GEOGRAPHIC,
    DECIMAL,
    UTM
}
