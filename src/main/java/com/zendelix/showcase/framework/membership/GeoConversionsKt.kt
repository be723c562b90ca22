/*
 * Converts positions between Mapbox LatLng and LatLngBounds, the SDK's ApiLocation and
 * BoundingBox, Android Location and GeoAddress, and formats positions as coordinate text. Altitude
 * is carried over only when the source reports it. Location formatting goes through ApiLocation:
 * Location becomes an ApiLocation, then coordinate items, then joined "title value" lines. The
 * last few functions are extra names that delegate to the earlier conversions.
 */
@file:JvmName("GeoConversionsKt")

package com.zendelix.showcase.framework.membership

import android.content.Context
import android.location.Location
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.format.CoordinateFormat
import com.zendelix.formatting.FormatterFactory
import com.zendelix.geocode.GeoAddress
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import java.util.Locale

inline fun LatLng.toApiLocation() = ApiLocation(latitude, longitude)

inline fun LatLngBounds.toBoundingBox(): BoundingBox {
    return BoundingBox.builder()
            .northEast(northEast.toApiLocation())
            .southWest(southWest.toApiLocation())
            .build()
}

/**
 * Including both corners makes the builder produce the smallest bounds that contain them.
 */
fun BoundingBox.toLatLngBounds(): LatLngBounds {
    return LatLngBounds.Builder()
            .include(northEast.toLatLng())
            .include(southWest.toLatLng())
            .build()
}

fun ApiLocation.toLatLng(): LatLng {
    return if (hasAltitude()) {
        LatLng(latitude, longitude, altitude)
    } else {
        LatLng(latitude, longitude)
    }
}

fun ApiLocation.toLocation(): Location {
    val result = Location("")
    result.latitude = latitude
    result.longitude = longitude
    // Altitude is set only when present, so the result reports no altitude otherwise.
    if (hasAltitude()) {
        result.altitude = altitude
    }

    return result
}

fun ApiLocation.toGeoJsonPoint(): Point {
    return Point.builder().coordinates(this).build()
}

fun ApiLocation.toCoordinateItems(context: Context): List<CoordinatesItem> {
    // This formatter is created with Locale.US, while toCoordinateString uses the factory's
    // default.
    val formatter = FormatterFactory.create(context, Locale.US)
            .createCoordinateFormatter()
            .setLatLon(latitude, longitude)

    // One formatter is reused, and each setType switches its output before formatting. The items
    // therefore come out in the order DECIMAL, GEOGRAPHIC, UTM.
    return listOf(
            CoordinatesItem.builder()
                    .title(context.getString(R.string.coordinates_dd))
                    .value(formatter.setType(CoordinateFormat.DECIMAL).formatCoordinate())
                    .type(CoordinatesItem.Type.DD)
                    .build(),
            CoordinatesItem.builder()
                    .title(context.getString(R.string.coordinates_dms))
                    .value(formatter.setType(CoordinateFormat.GEOGRAPHIC).formatCoordinate())
                    .type(CoordinatesItem.Type.DMS)
                    .build(),
            CoordinatesItem.builder()
                    .title(context.getString(R.string.coordinates_utm))
                    .value(formatter.setType(CoordinateFormat.UTM).formatCoordinate())
                    .type(CoordinatesItem.Type.UTM)
                    .build()
    )
}

/**
 * The result may be null; toDegreesString falls back to a fixed five-decimal "lat, lon" text in
 * that case.
 */
inline fun ApiLocation.toCoordinateString(context: Context): String? {
    return FormatterFactory.create(context)
            .createCoordinateFormatter()
            .setLatLon(latitude, longitude)
            .formatCoordinate()
}

inline fun GeoAddress.toAddress(): Address {
    return Address.builder()
            .country(country)
            .county(county)
            .state(state)
            .town(city)
            .zipcode(postcode)
            .street(road)
            .housenumber(houseNumber)
            .title(name)
            .build()
}

inline fun GeoAddress.toLocation(): Location {
    return Location("").also {
        it.latitude = latitude
        it.longitude = longitude
        if (hasAltitude()) it.altitude = altitude
    }
}

inline fun Location.toApiLocation(): ApiLocation {
    // A missing altitude becomes Double.NaN instead of being left out.
    return ApiLocation(latitude, longitude, if (hasAltitude()) altitude else Double.NaN)
}

inline fun Location.toLatLng(): LatLng {
    return if (hasAltitude()) {
        LatLng(latitude, longitude, altitude)
    } else {
        LatLng(latitude, longitude)
    }
}

inline fun Location.toCoordinateItems(context: Context): List<CoordinatesItem> = toApiLocation().toCoordinateItems(context)

/**
 * Each line reads "title value", and the lines are joined with lineSeparator.
 */
inline fun Location.toCoordinateString(context: Context, lineSeparator: String): String =
        toCoordinateItems(context).joinToString(separator = lineSeparator) { "${it.title} ${it.value}" }

/**
 * The default separator puts each item on its own line.
 */
inline fun List<CoordinatesItem>.joinCoordinateItems(context: Context, lineSeparator: String = "\n"): String {
    return map { "${it.title} ${it.value}" }.joinToString(separator = lineSeparator)
}

// The names the recorder, the marker placer and the waypoints use.
fun Location.toGeoJsonCoordinate(): ApiLocation = toApiLocation()

fun ApiLocation.toAndroidLocation(): Location = toLocation()

fun ApiLocation.asLatLng(): LatLng = toLatLng()

fun GeoAddress.toApiAddress(): Address = toAddress()

/** The position in the app's coordinate format, e.g. for a waypoint without a name. */
fun ApiLocation.toDegreesString(context: Context): String =
    toCoordinateString(context) ?: String.format(Locale.US, "%.5f, %.5f", latitude, longitude)
