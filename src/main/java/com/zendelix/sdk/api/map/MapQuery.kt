package com.zendelix.sdk.api.map

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.paging.IdBlockQuery
import com.zendelix.sdk.utils.UriBuilder

/**
 * Parameters for map requests.
 */
public class MapQuery private constructor(builder: MapQuery.Builder) :
    GetQuery(builder), IdBlockQuery<MapQuery> {

    override fun getCount(): Int = getIntValue(ParameterName.COUNT.rawValue)

    public val startIndex: Int
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    /**
     * Stored order is west, south, east, north longitude/latitude pairs; for example
     * "7.0,47.0,8.0,48.0" gives southwest (47.0, 7.0) and northeast (48.0, 8.0).
     */
    public val boundingBox: BoundingBox?
        get() {
            // Unparsable values are dropped, so a bounding box needs four valid numbers
            val values =
                getTypedValues(ParameterName.BOUNDING_BOX.rawValue) { value ->
                    try {
                        // A value that cannot be parsed becomes null and is then filtered out, so
                        // a single bad value leaves fewer than four numbers.
                        value.toDouble()
                    } catch (e: NumberFormatException) {
                        null
                    }
                }?.filterNotNull() ?: emptyList()
            // Anything other than exactly four numbers, including an absent parameter, yields
            // null.
            return if (values.size == 4) {
                BoundingBox.builder()
                    .southWest(ApiLocation(values[1], values[0]))
                    .northEast(ApiLocation(values[3], values[2]))
                    .build()
            } else {
                null
            }
        }

    /**
     * Paging copy: every parameter, including the bounding box, is kept, and only count and
     * startIndex are replaced.
     */
    override fun newBlockQuery(count: Int, startIndex: Int): MapQuery {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    override fun newBuilder(): Builder {
        return Builder(this)
    }

    public enum class ParameterName(val rawValue: String) {
        COUNT("count"),
        START_INDEX("startIndex"),
        BOUNDING_BOX("bbox"),
    }

    public class Builder : GetQueryBuilder<Builder, MapQuery> {

        public constructor() : super()

        public constructor(other: MapQuery) : super(other)

        /**
         * Optionally define how many items you want to receive
         *
         * @param count Count of items to deliver
         * @return This builder object for chaining
         */
        public fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        /**
         * Optionally define where in the result set to start
         *
         * @param startIndex The start index
         * @return This builder object for chaining
         */
        public fun startIndex(startIndex: Int): Builder {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        /**
         * The boundingbox of the map
         *
         * @param box The boundingbox
         * @return This builder object for chaining
         */
        public fun boundingBox(box: BoundingBox?): Builder {
            // An invalid or null box clears the parameter instead of storing it, so a later
            // build() fails on the mandatory check.
            return if (box != null && box.isValid) {
                set(ParameterName.BOUNDING_BOX.rawValue,
                    listOf(box.southWest.longitude, box.southWest.latitude, box.northEast.longitude, box.northEast.latitude),
                    UriBuilder.StringConverter { d -> d.toString() })
            } else {
                set(ParameterName.BOUNDING_BOX.rawValue, null as Collection<Double>?, null)
            }
        }

        /**
         * The boundingbox of the map
         *
         * @param southWest The corresponding ApiLocation
         * @param northEast The corresponding ApiLocation
         * @return This builder object for chaining
         */
        public fun boundingBox(southWest: ApiLocation, northEast: ApiLocation): Builder {
            // Accepts corners in this order only; validity is decided by BoundingBox.isValid, not
            // here.
            return boundingBox(BoundingBox(southWest, northEast))
        }

        /**
         * The boundingBox of the map
         */
        public fun boundingBox(
            latitudeSouth: Double,
            longitudeWest: Double,
            latitudeNorth: Double,
            longitudeEast: Double,
        ): Builder {
            // Arguments are given latitude first, while the stored parameter is longitude first.
            return boundingBox(
                ApiLocation(latitudeSouth, longitudeWest),
                ApiLocation(latitudeNorth, longitudeEast)
            )
        }

        /**
         * Build the Query
         *
         * @return The map query
         */
        override fun build(): MapQuery {
            // Validates by parsing the stored parameter back, so a cleared or malformed box is
            // rejected with IllegalArgumentException.
            val mapQuery = MapQuery(this)
            require(mapQuery.boundingBox != null) { "BoundingBox is mandatory, must not create a query without boundingBox" }
            return mapQuery
        }

        override fun self(): Builder {
            return this
        }
    }

    public companion object {

        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
