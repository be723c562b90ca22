/*
 * Formats one latitude and longitude pair as decimal degrees, degrees, minutes and seconds, or
 * UTM, depending on the CoordinateFormat set. The caller sets the position and type through the
 * chained setters, then calls one of the format methods, which dispatch on the type. The decimal
 * and DMS forms write absolute values and take the hemisphere from CompassDirection text. The UTM
 * path normalizes the longitude, picks the zone and latitude band, then runs projectUtm, which
 * writes the easting and northing fields that formatUtm reads right after it.
 */
package com.zendelix.formatting

import android.content.Context
import com.zendelix.format.CompassDirection
import com.zendelix.format.CoordinateFormat
import com.zendelix.format.FormatStyle
import com.zendelix.format.NumberFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Formatter for coordinate values.
 */
class CoordinateFormatter(private val context: Context, private val locale: Locale) {

    /**
     * Until setLatLon is called, the position is 0.0, 0.0.
     */
    private var latitude = 0.0
    private var longitude = 0.0
    /**
     * The easting and northing fields are written only by projectUtm and hold the result of the
     * last projection.
     */
    private var easting = 0.0
    private var northing = 0.0
    private var type: CoordinateFormat = CoordinateFormat.DECIMAL

    /**
     * Sets the latitude and longitude for this formatter.
     * @param latitude the latitude in decimal degrees (-90 to 90)
     * @param longitude the longitude in decimal degrees (-180 to 180)
     * @return this Formatter, for chaining
     */
    fun setLatLon(latitude: Double, longitude: Double) : CoordinateFormatter {
        this.latitude = latitude
        this.longitude = longitude
        return this
    }

    /**
     * Sets the coordinate format type.
     * @param type coordinate format type
     * @return this Formatter, for chaining
     */
    fun setType(type: CoordinateFormat) : CoordinateFormatter {
        this.type = type
        return this
    }

    /**
     * Builds a coordinate string.
     * @param outputFormat the output format desired
     * @return the created coordinate String
     */
    fun formatCoordinate(outputFormat: FormatStyle = FormatStyle.STANDARD): String {
        return when (type) {
            CoordinateFormat.DECIMAL ->
                formatWithSeparators(outputFormat)

            CoordinateFormat.GEOGRAPHIC ->
                formatLatLon(outputFormat)

            CoordinateFormat.UTM ->
                formatUtm()
        }
    }

    /**
     * Formats using [FormatStyle.STANDARD]
     */
    fun formatDefault(): String {
        return formatCoordinate()
    }

    /**
     * Formats using [FormatStyle.ACCESSIBILITY_LABEL]
     */
    fun formatAccessibilityLabel(): String {
        return formatCoordinate(FormatStyle.ACCESSIBILITY_LABEL)
    }

    /**
     * Builds a coordinate string; decimal coordinates are written without direction labels.
     * @param outputFormat the output format desired
     * @return the created coordinate String
     */
    fun formatAccessible(outputFormat: FormatStyle = FormatStyle.STANDARD): String {
        return when (type) {
            // For decimal coordinates, both numbers are written as absolute values with no
            // direction text, joined by ", ". For example, -33.5 becomes "33.500000".
            CoordinateFormat.DECIMAL -> formatWithSeparators(outputFormat, true, true)
            else -> formatCoordinate(outputFormat)
        }
    }

    /**
     * Formats using [FormatStyle.STANDARD]
     */
    fun formatDefaultLabel(): String {
        // For decimal coordinates this still uses ", " as the separator, because formatAccessible
        // passes accessible = true.
        return formatAccessible()
    }

    private fun formatLatitude(outputFormat: FormatStyle): String {
        return formatDms(latitude) + formatLatitudeComponent(latitude, outputFormat)
    }

    private fun formatLongitude(outputFormat: FormatStyle): String {
        return formatDms(longitude) + formatLongitudeComponent(longitude, outputFormat)
    }

    private fun formatLatLon(outputFormat: FormatStyle): String {
        // For example, 12.5125 gives 12°30'45" followed by the latitude direction text, then the
        // separator and the longitude written the same way.
        return formatLatitude(outputFormat) + separator(outputFormat) + formatLongitude(outputFormat)
    }

    private fun separator(outputFormat: FormatStyle): String {
        // Only the accessibility label style gets a comma and a space. Every other style uses a
        // single space.
        return if (outputFormat == FormatStyle.ACCESSIBILITY_LABEL) ", " else " "
    }

    private fun formatWithSeparators(
        outputFormat: FormatStyle,
        labelsOnly: Boolean = false,
        accessible: Boolean = false
    ): String {
        // Latitude and longitude are both written with this same NumberFormat.
        val format: NumberFormat =
                NumberFormat.withDecimals(6, 6)
        if (labelsOnly) {
            return String.format(
                locale,
                "%s%s%s",
                format.format(locale, abs(latitude)),
                separator(if (accessible) FormatStyle.ACCESSIBILITY_LABEL else outputFormat),
                format.format(locale, abs(longitude))
            )
        } else {
            return String.format(
                locale,
                "%s%s%s%s%s",
                format.format(locale, abs(latitude)),
                formatLatitudeComponent(latitude, outputFormat),
                separator(outputFormat),
                format.format(locale, abs(longitude)),
                formatLongitudeComponent(longitude, outputFormat)
            )
        }
    }

    private fun formatLatitudeComponent(value: Double, outputFormat: FormatStyle): String {
        // The numbers are written as absolute values, so the direction text is the only place the
        // sign of the value appears.
        return CompassDirection.latitudeDirection(value).toText(context, outputFormat)
    }

    private fun formatLongitudeComponent(value: Double, outputFormat: FormatStyle): String {
        return CompassDirection.longitudeDirection(value).toText(context, outputFormat)
    }

    /**
     * For example, a longitude of 190 normalizes to 370 - 360 - 180 = -170, keeping it in [-180,
     * 180). The output has the form "<zone><band> <easting> <northing>".
     */
    private fun formatUtm(): String {
        // normalize longitude
        val longitude =
                this.longitude + 180 - Math.floor((this.longitude + 180) / 360) * 360 - 180

        // get UTM zone
        val zone = utmZone(latitude, longitude)

        // get UTM band
        val band: String = utmBand(latitude)

        // get UTM projection
        projectUtm(zone, latitude, longitude)

        // This line reads the easting and northing fields, so it depends on projectUtm having run
        // just above. "%.0f" rounds each value to a whole number in the locale.
        return String.format(locale, "%d%s %.0f %.0f", zone, band, easting, northing)
    }

    /**
     * Projects the given latitude/longitude (degrees) into the given UTM zone on the WGS84 ellipsoid
     * and stores the result in [easting] and [northing].
     */
    private fun projectUtm(zone: Int, phi: Double, lambda: Double) {
        // This converts the latitude from degrees to radians. The n, latTan2 and c terms below
        // depend only on the latitude.
        val latRad = phi * 0.017453292519943295
        val n = 6.378137E06 / Math.sqrt(1.0 - Math.sin(latRad) * 0.00669437999014 * Math.sin(latRad))
        val latTan2 = Math.tan(latRad) * Math.tan(latRad)
        val c = Math.cos(latRad) * 0.0067394967422751 * Math.cos(latRad)

        // longitude offset from the central meridian of the zone
        val a1 = Math.cos(latRad) * (lambda * 0.017453292519943295 - ((zone - 1) * 6 - 180 + 3) * 0.017453292519943295)

        // meridional arc
        val m = ((1.0 - 0.00669437999014 / 4 - 0.00013444417035716048 / 64 - 1.5000339397165806e-06 / 256) * latRad
                - (3 * 0.00669437999014 / 8 + 0.00013444417035716048 / 32 + 1.3500305457449226e-05 / 1024) * Math.sin(2 * latRad)
                + (0.0006722208517858023 / 256 + 1.3500305457449226e-05 / 1024) * Math.sin(4 * latRad)
                - 1.0500237578016064e-05 / 3072 * Math.sin(6 * latRad)) * 6.378137E06

        val latTan4 = latTan2 * latTan2

        // A point on the zone's central meridian has a1 = 0, so its easting is exactly 500000. The
        // central meridian of zone 33, for example, is (33 - 1) * 6 - 180 + 3 = 15 degrees.
        easting = n * 0.9996 * (a1 + (1 - latTan2 + c) * a1 * a1 * a1 / 6
                + (5 - 18 * latTan2 + latTan4 + 72 * c - 58 * 0.0067394967422751) * a1 * a1 * a1 * a1 * a1 / 120) + 500000.0
        // At the equator the latitude in radians is 0, so m and the tangent are 0 and the northing
        // is 0.
        northing = 0.9996 * (m + n * Math.tan(latRad) * (a1 * a1 / 2
                + (5 - latTan2 + 9 * c + 4.0 * c * c) * a1 * a1 * a1 * a1 / 24
                + (61 - 58 * latTan2 + latTan4 + 600 * c - 330 * 0.0067394967422751) * a1 * a1 * a1 * a1 * a1 * a1 / 720))

        // false northing on the southern hemisphere
        if (phi < 0) {
            // The offset is added only for a strictly negative latitude, so points exactly on the
            // equator keep a northing of 0.
            northing += 1E07
        }
    }

    /**
     * Takes degrees and re-formats in degrees/minutes/seconds
     * @param deg the value in decimal degrees
     * @return the formatted value
     */
    private fun formatDms(deg: Double): String {
        // For 12.5125, the degrees are 12, 0.5125 * 60 = 30.75 gives 30 minutes, and 0.75 * 60
        // gives 45 seconds. The sign is dropped here and the caller adds the direction text.
        val absoluteDegrees = Math.abs(deg)
        val degrees = Math.floor(absoluteDegrees)
        val minutes = Math.floor((absoluteDegrees - degrees).mod(1.0) * 60.0)
        val seconds = 60.0 * ((absoluteDegrees - degrees).mod(1.0) * 60 - minutes)

        return "${degrees.roundToInt()}°" +
                "${NumberFormat.minutes().format(locale, minutes)}'" +
                "${NumberFormat.seconds().format(locale, seconds)}\""
    }

    private fun utmZone(lat: Double, long: Double): Int {
        // Zones are 6 degrees wide counting from -180. For example, a longitude of 4 gives
        // floor(184 / 6) + 1 = 31. Longitudes from formatUtm lie below 180, so the result stays at
        // 60 or below.
        var zone: Int = Math.floor((180.0 + long) / 6.0).toInt() + 1
        // Inside this latitude and longitude box the zone becomes 32. With latitude 60 and
        // longitude 4, for example, zone 31 changes to 32.
        if (lat >= 56.0 && lat < 64.0 && long >= 3.0 && long < 12.0) {
            zone = 32
        }

        // Svalbard
        if (lat >= 72.0 && lat < 84.0) {
            // Between latitude 72 and 84, longitudes from 0 up to 42 map to zones 31, 33, 35 and
            // 37. Longitudes outside that span keep the computed zone.
            if (long >= 0.0 && long < 9.0) {
                zone = 31
            } else if (long >= 9.0 && long < 21.0) {
                zone = 33
            } else if (long >= 21.0 && long < 33.0) {
                zone = 35
            } else if (long >= 33.0 && long < 42.0) {
                zone = 37
            }
        }

        return zone
    }

    private fun utmBand(latitude: Double): String {
        // UTM latitude band letter as character code, 'Z' outside of the bands
        val band: Int

        // The bands are 8 degrees wide from -80 up to 72, while the top band covers 72 to 84 and
        // includes 84 itself. Each band includes its lower bound. A latitude outside -80 to 84, or
        // NaN, gets the code 90.
        if ((84 >= latitude) && (latitude >= 72)) band = 88
        else if ((72 > latitude) && (latitude >= 64)) band = 87
        else if ((64 > latitude) && (latitude >= 56)) band = 86
        else if ((56 > latitude) && (latitude >= 48)) band = 85
        else if ((48 > latitude) && (latitude >= 40)) band = 84
        else if ((40 > latitude) && (latitude >= 32)) band = 83
        else if ((32 > latitude) && (latitude >= 24)) band = 82
        else if ((24 > latitude) && (latitude >= 16)) band = 81
        else if ((16 > latitude) && (latitude >= 8)) band = 80
        else if ((8 > latitude) && (latitude >= 0)) band = 78
        else if ((0 > latitude) && (latitude >= -8)) band = 77
        else if ((-8 > latitude) && (latitude >= -16)) band = 76
        else if ((-16 > latitude) && (latitude >= -24)) band = 75
        else if ((-24 > latitude) && (latitude >= -32)) band = 74
        else if ((-32 > latitude) && (latitude >= -40)) band = 72
        else if ((-40 > latitude) && (latitude >= -48)) band = 71
        else if ((-48 > latitude) && (latitude >= -56)) band = 70
        else if ((-56 > latitude) && (latitude >= -64)) band = 69
        else if ((-64 > latitude) && (latitude >= -72)) band = 68
        else if ((-72 > latitude) && (latitude >= -80)) band = 67
        else band = 90

        // This turns the character code into a one-character string.
        return "%c".format(band.toChar())
    }
}
