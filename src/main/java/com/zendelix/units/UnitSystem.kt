/*
 * resolve turns DEFAULT into IMPERIAL for locale country LR, MM or US and METRIC otherwise; METRIC
 * and IMPERIAL return themselves.
 */
package com.zendelix.units

import java.util.Locale

enum class UnitSystem {
  METRIC,
  IMPERIAL,
  DEFAULT;

  fun resolve(locale: Locale): UnitSystem {
    return when (this) {
      DEFAULT -> fromLocale(locale)
      else -> this
    }
  }

  companion object {
    fun fromLocale(locale: Locale): UnitSystem {
      return when (locale.country) {
        "LR", "MM", "US" -> IMPERIAL
        else -> METRIC
      }
    }
  }
}
