package com.zendelix.navigation

import android.location.Location
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.objects.ApiLocation

/**
 * Converts [android.location.Location] object into the [ApiLocation]
 */
fun Location.asApiLocation() = ApiLocation(latitude, longitude, if (hasAltitude()) altitude else Double.NaN)

/**
 * Converts [ApiLocation] object into the [android.location.Location]
 *
 * Note: not all properties will be filled due to the differences in classes.
 */
fun ApiLocation.asLocation() = Location("").apply {
  latitude = this@asLocation.latitude
  longitude = this@asLocation.longitude

  // Altitude is set only when present; otherwise the Location keeps reporting no altitude.
  if (this@asLocation.hasAltitude()) {
    altitude = this@asLocation.altitude
  }
}

/**
 * Edits and returns a _copy_ of the location that copies all other fields (speed, accuracy, etc).
 */
fun Location.copy(latitude: Double, longitude: Double, altitude: Double?) = Location(this).apply {
  // Location(this) copies every other field first, so only position and altitude differ from the
  // source.
  this.latitude = latitude
  this.longitude = longitude
  // A null or NaN altitude leaves the copy without an altitude, as asLocation() does.
  if (altitude != null && !altitude.isNaN()) this.altitude = altitude else removeAltitude()
}

/**
 * Returns the bearing converted to true north, or `0` if the location doesn't have a bearing.
 */
val Location.trueNorthBearing: Float
  get() = if (hasBearing()) RouteMatching.trueNorthBearing(bearing) else 0f
