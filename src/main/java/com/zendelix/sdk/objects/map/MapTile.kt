package com.zendelix.sdk.objects.map

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import kotlin.jvm.JvmStatic
import java.util.regex.Pattern
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/**
 * A map tile identified by x, y and zoom as integers.
 */
public class MapTile(public val x: Int, public val y: Int, public val zoom: Int) {

    /**
     * Zoom-out one level halves both indices, flooring: tile (5, 3, 3) has parent (2, 1, 2).
     */
    public val parent: MapTile
        get() = MapTile(x shr 1, y shr 1, zoom - 1)

    /**
     * Only the top-left of the four child tiles at zoom + 1; the others are offset by one in x
     * and/or y.
     */
    public val child: MapTile
        get() = MapTile(x shl 1, y shl 1, zoom + 1)

    public val boundingBox: BoundingBox
        get() {
            val sideLength = 256.0
            // Tile y grows southwards, so the south-west corner takes pixel row (y + 1) and the
            // north-east corner row y.
            val swMeters = convertPixelsToMeters(x * sideLength, (y + 1) * sideLength, zoom, sideLength.toInt())
            val neMeters = convertPixelsToMeters((x + 1) * sideLength, y * sideLength, zoom, sideLength.toInt())
            val sw = convertPointInMetersToLatitudeLongitude(swMeters[0], swMeters[1])
            val ne = convertPointInMetersToLatitudeLongitude(neMeters[0], neMeters[1])

            return BoundingBox.builder()
                .southWest(sw)
                .northEast(ne)
                .build()
        }

    @JvmOverloads
    public fun centerCoordinate(tileSideLength: Int = 256): ApiLocation {
        // Adding 0.5 to the indices gives the pixel centre, e.g. tile x = 2 at 256 px gives pixel
        // 640.
        val pointInPixels = ((x + 0.5) * tileSideLength) to ((y + 0.5) * tileSideLength)
        val pointInMeters = convertPixelsToMeters(pointInPixels.first, pointInPixels.second, zoom, tileSideLength)

        return convertPointInMetersToLatitudeLongitude(pointInMeters[0], pointInMeters[1])
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val mapTile = other as MapTile

        if (x != mapTile.x) return false
        // Zoom is compared as a float, which for these integer values gives the same result as
        // plain equality.
        return if (y != mapTile.y) false else mapTile.zoom.toFloat().compareTo(zoom.toFloat()) == 0
    }

    override fun hashCode(): Int {
        var result = x
        result = 31 * result + y
        // Hash mixes x, y and the float bits of zoom, with zoom 0 hashing as 0; it stays
        // consistent with equals.
        result = 31 * result + if (zoom.toFloat() != +0.0f) zoom.toFloat().toBits() else 0
        return result
    }

    override fun toString(): String {
        return "MapTile{" +
            "x=" + x +
            ", y=" + y +
            ", zoom=" + zoom +
            '}'
    }

    public companion object {
        /**
         * Path segment of map tile URLs: /{zoom}/{x}/{y}/t[@2x].{png|pbf}
         */
        public const val URL_PATTERN = """/(\d+)/(\d+)/(\d+)/t(?:@2x)?\.(png|pbf)"""
        /**
         * Group 1 is zoom, 2 is x, 3 is y, 4 is the extension; the order differs from the
         * constructor's.
         */
        private val TILE_URL_PATTERN = Pattern.compile(URL_PATTERN) // groups: zoom, x, y, extension

        @JvmStatic
        public fun from(tileUrl: String?): MapTile? {
            if (tileUrl == null) return null

            try {
                val matcher = TILE_URL_PATTERN.matcher(tileUrl)
                // find() accepts the pattern anywhere in the string, so a full URL with host and
                // query matches too.
                if (matcher.find() && matcher.groupCount() >= 4) {
                    val x = matcher.group(2)?.toInt() ?: throw NumberFormatException("Invalid formatted tileUrl group(2)")
                    val y = matcher.group(3)?.toInt() ?: throw NumberFormatException("Invalid formatted tileUrl group(3)")
                    val zoom = matcher.group(1)?.toInt() ?: throw NumberFormatException("Invalid formatted tileUrl group(1)")
                    return MapTile(x, y, zoom)
                }
            } catch (e: NumberFormatException) {
                // Digit runs too long for Int fail toInt(); the error is printed and the method
                // returns null.
                e.printStackTrace()
            }

            return null
        }

        @JvmStatic
        public fun from(location: ApiLocation, zoom: Int): MapTile {
            // A zoom of 31 or more overflows this shift, so valid zooms are 0 to 30.
            val scale = (1 shl zoom).toDouble()
            val normalized = normalizeCoordinate(location)

            // The normalized 0..1 values times 2^zoom give the index, truncated toward zero; lat
            // 0, lng 0 at zoom 1 gives (1, 1).
            return MapTile((normalized.longitude * scale).toInt(), (normalized.latitude * scale).toInt(), zoom)
        }

        private fun normalizeCoordinate(location: ApiLocation): ApiLocation {
            val latitude = location.latitude
            // Wrap longitudes above 180 into the range -180..180
            val longitude = if (location.longitude > 180) location.longitude - 360 else location.longitude

            val x = 0.5 + longitude / 360 // normalize to a value from 0 to 1
            // Web Mercator y from 0 at the north edge to 1 at the south; the equator maps to 0.5.
            val y = 0.5 - ln(tan(latitude * (Math.PI / 2) / 180 + Math.PI / 4)) / Math.PI / 2

            // ApiLocation takes latitude first, so y goes in the latitude slot and x in the
            // longitude slot.
            return ApiLocation(y, x)
        }

        private const val EARTH_RADIUS = 6378137.0 // in meter
        private const val ORIGIN_SHIFT = Math.PI * EARTH_RADIUS // ~20037508

        /**
         * Converts pixel coordinates at the given zoom level to spherical mercator meters
         *
         * @param pixelX x coordinate in pixels
         * @param pixelY y coordinate in pixels
         * @param zoom level of zoom
         * @param tileSideLength tile size in pixels
         * @return x and y in meters
         */
        private fun convertPixelsToMeters(pixelX: Double, pixelY: Double, zoom: Int, tileSideLength: Int): DoubleArray {
            val resolution = metersPerPixel(zoom, tileSideLength)
            val x = pixelX * resolution - ORIGIN_SHIFT
            val y = pixelY * resolution - ORIGIN_SHIFT

            return doubleArrayOf(x, y)
        }

        /**
         * Convert Point coordinate in Meters to latitude/longitude on earth sphere
         *
         * @param pointX x coordinate in meters
         * @param pointY y coordinate in meters
         * @return ApiLocation (Lat, Lng)
         */
        private fun convertPointInMetersToLatitudeLongitude(pointX: Double, pointY: Double): ApiLocation {
            val lng = pointX / ORIGIN_SHIFT * 180
            var lat = pointY / ORIGIN_SHIFT * 180
            val radLat = lat * Math.PI / 180
            // Inverse Mercator; the -180/π factor flips the sign because pixel y grows south while
            // meters grow north.
            lat = (atan(exp(radLat)) * 2 - Math.PI / 2) * (-180 / Math.PI)

            return ApiLocation(lat, lng)
        }

        /**
         * Resolution (meters/pixel) for given zoom level in meters
         */
        private fun metersPerPixel(zoom: Int, tileSideLength: Int): Double {
            val earthCircumferenceInMeters = 2 * Math.PI * EARTH_RADIUS
            // At zoom 0 and 256 px this is about 156543 meters per pixel, halving with each zoom
            // level.
            return earthCircumferenceInMeters / tileSideLength / 2.0.pow(zoom.toDouble())
        }
    }
}
