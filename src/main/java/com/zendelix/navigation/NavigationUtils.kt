package com.zendelix.navigation

import android.content.Context
import android.graphics.Bitmap
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.format.FormatStyle
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.math.Units
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.sdk.objects.navigation.Sign
import com.zendelix.units.MeasureUnit
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min
import java.io.File
import java.io.IOException
import java.util.Locale

object NavigationUtils {

    /**
     * Resource [String] ID for the head of an ended navigation. Replaced by [ENDED_DESTINATION_REACHED_NAVIGATION_HEAD_RES_ID] if user reached
     * the destination.
     */
    val ENDED_NAVIGATION_HEAD_RES_ID = R.string.nav_ended

    /**
     * Resource [String] ID for the head of an ended navigation. Replaces [ENDED_NAVIGATION_HEAD_RES_ID] if user reached
     * the destination.
     */
    val ENDED_DESTINATION_REACHED_NAVIGATION_HEAD_RES_ID = R.string.nav_reached_destination

    /**
     * Resource [String] ID shown while navigation is ended.
     */
    val ENDED_NAVIGATION_TEXT_RES_ID = R.string.nav_proceed_recording

    /**
     * Resource [String] ID for proceeding.
     */
    val PROCEED_TEXT_RES_ID = R.string.nav_proceed

    /**
     * Resource [String] ID for stopping the recording.
     */
    val STOP_TEXT_RES_ID = R.string.nav_stop_recording

    private const val SHORT_DISTANCE_PRECISION = 5.0
    private const val MEDIUM_DISTANCE_PRECISION = 10.0
    private const val LONG_DISTANCE_PRECISION = 50.0

    /**
     * Returns the API language for the first of the supported map languages.
     */
    @JvmStatic
    fun fallbackLanguage(context: Context): String {
        // Uses the first entry of the supported map languages array. An empty array throws
        // NoSuchElementException.
        val supportedLanguages = context.resources.getStringArray(R.array.shared__settings__supported_map_languages)
        return BaseApi.getLanguageFromLocale(Locale(supportedLanguages.first()))
    }

    /**
     * Coarser rounding for longer distances: 250 m and more rounds to 50 m, 100 m up to 250 m
     * rounds to 10 m, and anything shorter rounds to 5 m. An unknown distance falls back to the 10
     * m precision.
     */
    private fun precisionFor(distanceInMeters: Double?): Double {
        distanceInMeters ?: return MEDIUM_DISTANCE_PRECISION
        return when {
            distanceInMeters >= 250 -> LONG_DISTANCE_PRECISION
            distanceInMeters >= 100 -> MEDIUM_DISTANCE_PRECISION
            else -> SHORT_DISTANCE_PRECISION
        }
    }

    /**
     * Optionally replace the `{value}`-placeholder with a formatted distance value.
     */
    @JvmStatic
    @JvmOverloads
    fun formatTextWithDistanceValue(
        formatter: FormatterFactory,
        text: String?,
        distanceInMetersToApproach: Double?,
        precision: Double = precisionFor(distanceInMetersToApproach)
    ): String? {
        // A null distance returns the text unchanged, even when it is null, and a null text
        // returns null. No placeholder is substituted in either case.
        val distance = distanceInMetersToApproach ?: return text
        val t = text ?: return null

        return when {
            t.contains("{value}") -> {
                t.replace(
                    oldValue = "{value}",
                    newValue = formatter.createDistanceFormatter().format(
                        distanceMeters = distance,
                        format = FormatStyle.ACCESSIBILITY_LABEL,
                        precision = precision,
                        rules = if (formatter.locale.language == Locale.GERMANY.language && t.contains("in {value}")) {
                            // Only use FLEXED_FORM_FOR_DISTANCES_IN_GERMAN if the distance follows "in" (e.g. "in {value} turn here")
                            listOf(MeasureUnit.RuleType.FLEXED_FORM_FOR_DISTANCES_IN_GERMAN)
                        } else {
                            emptyList()
                        }
                    )
                )
            }
            else -> {
                // Text without the placeholder is returned as is, so callers can pass any
                // announcement text.
                t
            }
        }
    }

    /**
     * [Float] overload of [formatDistance].
     */
    @JvmStatic
    @JvmOverloads
    fun formatDistance(
        formatter: FormatterFactory,
        distanceInMeters: Float,
        precision: Double = precisionFor(distanceInMeters.toDouble())
    ): String {
        return formatDistance(
            formatter = formatter,
            distanceInMeters = distanceInMeters.toDouble(),
            precision = precision
        )
    }

    /**
     * Formats [distanceInMeters] with the given [precision].
     */
    @JvmStatic
    @JvmOverloads
    fun formatDistance(
        formatter: FormatterFactory,
        distanceInMeters: Double,
        precision: Double = precisionFor(distanceInMeters)
    ): String {
        return formatter.createDistanceFormatter().format(distanceInMeters, precision)
    }

    /**
     * Checks whether this is a [GeoJsonFeature] that defines a street crossing for the given [OutputChannel]. Will check for all channels if
     * [channel] is `null`.
     */
    @JvmStatic
    @JvmOverloads
    fun isCrossingFeature(feature: GeoJsonFeature, channel: OutputChannel? = null, signCode: Sign.Code? = null): Boolean {
        // The feature counts as a crossing only when its "type" property is exactly "crossing". A
        // missing properties object or a missing type does not match.
        if (feature.getProperties()?.path("type")?.asText("") != "crossing") {
            return false
        }
        // The channel filter matches only if the raw channel value is one of the text entries in
        // announcement.outputChannels.
        if (channel != null) {
            // Find the correct output channel if [channel] is != null
            if (feature.getProperties().path("announcement").path("outputChannels")
                    .contains(JsonNodeFactory.instance.textNode(channel.mRawValue)).not()
            ) {
                return false
            }
        }
        if (signCode != null) {
            // Find the correct sign if [signCode] is != null
            if (feature.getProperties().path("announcement").path("sign").path("code").asText("") != signCode.mRawValue) {
                return false
            }
        }
        return true
    }

    /**
     * Checks if this [GeoJson] is a [GeoJsonFeatureCollection] and contains street crossings.
     */
    @JvmStatic
    fun containsCrossingFeatures(geoJson: GeoJson): Boolean {
        if (geoJson.type != GeoJson.Type.FEATURE_COLLECTION) {
            return false
        }

        // The type check and the cast can disagree, so both have to pass. A collection without a
        // features list counts as having no crossings.
        val featureCollection = geoJson as? GeoJsonFeatureCollection
            ?: return false

        val features = featureCollection.features
            ?: return false

        return features.any { isCrossingFeature(it) }
    }

    /**
     * Returns the [MetaTextKey] describing where the track lies for the given [angle].
     */
    fun getMetaTextKeyFromAngle(angle: Float): MetaTextKey {
        // The angle is first normalized by trueNorthBearing. The bands are: -45 up to 45 is in
        // front, 45 up to 135 is right, -135 up to -45 is left, and the rest is behind. For
        // example, a bearing of 135 counts as behind and a bearing of -45 counts as left.
        val bearing = RouteMatching.trueNorthBearing(angle)
        return when {
            bearing < -135.0 || bearing >= 135.0 -> MetaTextKey.TRACK_IS_BEHIND
            bearing < -45.0 -> MetaTextKey.TRACK_IS_LEFT
            bearing < 45.0 -> MetaTextKey.TRACK_IS_IN_FRONT
            else -> MetaTextKey.TRACK_IS_RIGHT
        }
    }

    /**
     * Returns the meta texts if present in [featureCollection] or returns default translation for [metaTextKey].
     *
     * @param metaTextKey See [MetaTextKey]
     * @param featureCollection Feature collection of your route course
     * @param context Context for getting localized meta text as backup
     */
    @JvmStatic
    fun getMetaText(context: Context, featureCollection: GeoJsonFeatureCollection, metaTextKey: MetaTextKey): String {
        // Looks up meta.texts in the collection. Each key falls back to its bundled string when
        // that map or entry is missing or is not a String. WRONG_DIRECTION falls back to the
        // walking variant.
        val metaTexts = (featureCollection.get("meta") as? Map<*, *>)?.get("texts") as? Map<*, *>
        return when (metaTextKey) {
            MetaTextKey.CLAUSE_LINKAGE -> metaTexts?.get(MetaTextKey.CLAUSE_LINKAGE.rawValue) as? String ?: context.getString(R.string.clauseLinkage)
            MetaTextKey.BESIDE_THE_TRACK -> metaTexts?.get(MetaTextKey.BESIDE_THE_TRACK.rawValue) as? String ?: context.getString(R.string.besideTheTrack)
            MetaTextKey.FAR_OFF_THE_TRACK -> metaTexts?.get(MetaTextKey.FAR_OFF_THE_TRACK.rawValue) as? String ?: context.getString(R.string.farOffTheTrack)
            MetaTextKey.BACK_ON_THE_TRACK -> metaTexts?.get(MetaTextKey.BACK_ON_THE_TRACK.rawValue) as? String ?: context.getString(R.string.backOnTheTrack)
            MetaTextKey.WRONG_DIRECTION -> metaTexts?.get(MetaTextKey.WRONG_DIRECTION.rawValue) as? String ?: context.getString(R.string.wrongDirectionWalking)
            MetaTextKey.TRACK_IS_BEHIND -> metaTexts?.get(MetaTextKey.TRACK_IS_BEHIND.rawValue) as? String ?: context.getString(R.string.trackIsBehind)
            MetaTextKey.TRACK_IS_IN_FRONT -> metaTexts?.get(MetaTextKey.TRACK_IS_IN_FRONT.rawValue) as? String ?: context.getString(R.string.trackIsInFront)
            MetaTextKey.TRACK_IS_LEFT -> metaTexts?.get(MetaTextKey.TRACK_IS_LEFT.rawValue) as? String ?: context.getString(R.string.trackIsLeft)
            MetaTextKey.TRACK_IS_RIGHT -> metaTexts?.get(MetaTextKey.TRACK_IS_RIGHT.rawValue) as? String ?: context.getString(R.string.trackIsRight)
        }
    }

    /**
     * Returns the settings.speed value (km/h) from the collection, converted to meters per second.
     * It returns null when the value is absent or not stored as a Double, for example when it is
     * an integer.
     */
    @JvmStatic
    fun getDefaultSpeed(featureCollection: GeoJsonFeatureCollection): Double? = ((featureCollection.get("settings") as? Map<*, *>)?.get("speed") as? Double)?.let {
        Units.speedUnits.kilometersPerHourToMetersPerSecond(it)
    }

    /**
     * Returns the right sign [drawableRes][Int] to represent [sign].
     */
    @JvmStatic
    fun drawableForSign(sign: Sign?): Int {
        // An alternate code, when present, wins over the main code. A null sign or an unmapped
        // code gives 0, which means there is no drawable.
        return when (sign?.alternateCode ?: sign?.code) {
            Sign.Code.FINISH -> R.drawable.ic_sign_finish
            Sign.Code.FOLLOW,
            Sign.Code.STRAIGHT_AHEAD,
            -> R.drawable.ic_sign_up
            Sign.Code.LEFT_45,
            -> R.drawable.ic_sign_45_left
            Sign.Code.LEFT_90,
            -> R.drawable.ic_sign_90_left
            Sign.Code.LEFT_135,
            -> R.drawable.ic_sign_135_left
            Sign.Code.RIGHT_45,
            -> R.drawable.ic_sign_45_right
            Sign.Code.RIGHT_90,
            -> R.drawable.ic_sign_90_right
            Sign.Code.RIGHT_135,
            -> R.drawable.ic_sign_135_right
            Sign.Code.TURNAROUND,
            -> R.drawable.ic_sign_turnaround
            Sign.Code.BRIDGE,
            -> R.drawable.ic_sign_bridge
            Sign.Code.ROUNDABOUT_ENTER,
            Sign.Code.ROUNDABOUT_IN,
            Sign.Code.ROUNDABOUT_EXIT,
            -> R.drawable.ic_sign_roundabout_enter
            // Left and right roundabout exits share the same icons. shouldFlipSign tells callers
            // when to mirror them for the left variants.
            Sign.Code.ROUNDABOUT_LEFT_45,
            Sign.Code.ROUNDABOUT_LEFT_90,
            Sign.Code.ROUNDABOUT_RIGHT_45,
            Sign.Code.ROUNDABOUT_RIGHT_90,
            -> R.drawable.ic_sign_roundabout_1_exit
            Sign.Code.ROUNDABOUT_LEFT_135,
            Sign.Code.ROUNDABOUT_RIGHT_135,
            -> R.drawable.ic_sign_roundabout_2_exit
            Sign.Code.ROUNDABOUT_RIGHT_180,
            Sign.Code.ROUNDABOUT_LEFT_180,
            -> R.drawable.ic_sign_roundabout_3_exit
            Sign.Code.ROUNDABOUT_RIGHT_225,
            Sign.Code.ROUNDABOUT_LEFT_225,
            -> R.drawable.ic_sign_roundabout_4_exit
            Sign.Code.ROUNDABOUT_RIGHT_270,
            Sign.Code.ROUNDABOUT_LEFT_270,
            Sign.Code.ROUNDABOUT_LEFT_315,
            Sign.Code.ROUNDABOUT_RIGHT_315,
            -> R.drawable.ic_sign_roundabout_5_exit
            Sign.Code.START,
            -> R.drawable.ic_sign_start
            Sign.Code.TUNNEL,
            -> R.drawable.ic_sign_tunnel
            Sign.Code.VIA_FERRATA,
            -> R.drawable.ic_sign_via_ferrata
            Sign.Code.FERRY,
            -> R.drawable.ic_sign_ferry
            Sign.Code.KEEP_RIGHT,
            -> R.drawable.ic_sign_keep_right
            Sign.Code.KEEP_LEFT,
            -> R.drawable.ic_sign_keep_left
            Sign.Code.FOLLOW_KEEP_LEFT,
            -> R.drawable.ic_sign_follow_keep_left
            Sign.Code.FOLLOW_KEEP_RIGHT,
            -> R.drawable.ic_sign_follow_keep_right
            Sign.Code.STREET_CROSSING,
            -> R.drawable.ic_sign_street_crossing
            else -> 0
        }
    }

    /**
     * Returns the right string resource to represent [sign].
     */
    @JvmStatic
    fun stringResForSign(sign: Sign?): Int {
        // Lookup works as in drawableForSign: the alternate code takes priority, and 0 is returned
        // for null or unmapped codes.
        return when (sign?.alternateCode ?: sign?.code) {
            Sign.Code.FINISH -> R.string.nav_reached_destination
            Sign.Code.FOLLOW,
            -> R.string.turnDirectionFollowAtStreet
            Sign.Code.STRAIGHT_AHEAD,
            -> R.string.turnDirectionStraightAheadAt
            Sign.Code.LEFT_45,
            -> R.string.turnDirectionSlighlyLeftAt
            Sign.Code.LEFT_90,
            -> R.string.turnDirectionLeftAt
            Sign.Code.LEFT_135,
            -> R.string.turnDirectionSharpLeftAt
            Sign.Code.RIGHT_45,
            -> R.string.turnDirectionSlighlyRightAt
            Sign.Code.RIGHT_90,
            -> R.string.turnDirectionRightAt
            Sign.Code.RIGHT_135,
            -> R.string.turnDirectionSharpRightAt
            Sign.Code.TURNAROUND,
            -> R.string.turnDirectionTurnaroundAt
            Sign.Code.BRIDGE,
            -> R.string.turnDirectionBridgeAt
            Sign.Code.ROUNDABOUT_RIGHT_45,
            Sign.Code.ROUNDABOUT_RIGHT_90,
            Sign.Code.ROUNDABOUT_RIGHT_135,
            Sign.Code.ROUNDABOUT_RIGHT_180,
            Sign.Code.ROUNDABOUT_RIGHT_225,
            Sign.Code.ROUNDABOUT_RIGHT_270,
            Sign.Code.ROUNDABOUT_RIGHT_315,
            Sign.Code.ROUNDABOUT_LEFT_45,
            Sign.Code.ROUNDABOUT_LEFT_90,
            Sign.Code.ROUNDABOUT_LEFT_135,
            Sign.Code.ROUNDABOUT_LEFT_180,
            Sign.Code.ROUNDABOUT_LEFT_225,
            Sign.Code.ROUNDABOUT_LEFT_270,
            Sign.Code.ROUNDABOUT_LEFT_315,
            Sign.Code.ROUNDABOUT_ENTER,
            Sign.Code.ROUNDABOUT_IN,
            -> R.string.turnDirectionRoundaboutAtEnter
            Sign.Code.ROUNDABOUT_EXIT,
            -> R.string.turnDirectionRoundaboutAtExit
            Sign.Code.START,
            -> R.string.start
            Sign.Code.TUNNEL,
            -> R.string.turnDirectionTunnelAt
            Sign.Code.VIA_FERRATA,
            -> R.string.turnDirectionRoadTypeViaFerrata
            Sign.Code.FERRY,
            -> R.string.turnDirectionRoadTypeFerry
            Sign.Code.KEEP_RIGHT,
            -> R.string.turnDirectionKeepRightAt
            Sign.Code.KEEP_LEFT,
            -> R.string.turnDirectionKeepLeftAt
            Sign.Code.FOLLOW_KEEP_LEFT,
            -> R.string.turnDirectionKeepLeftAt
            Sign.Code.FOLLOW_KEEP_RIGHT,
            -> R.string.turnDirectionKeepRightAt
            // A street crossing reuses the straight-ahead text.
            Sign.Code.STREET_CROSSING,
            -> R.string.turnDirectionStraightAheadAt
            else -> 0
        }
    }

    /**
     * Returns true if the drawable resource for [sign] has to be flipped.
     */
    fun shouldFlipSign(sign: Sign?): Boolean = when (sign?.alternateCode ?: sign?.code) {
        Sign.Code.ROUNDABOUT_LEFT_45,
        Sign.Code.ROUNDABOUT_LEFT_90,
        Sign.Code.ROUNDABOUT_LEFT_135,
        Sign.Code.ROUNDABOUT_LEFT_180,
        Sign.Code.ROUNDABOUT_LEFT_225,
        Sign.Code.ROUNDABOUT_LEFT_270,
        Sign.Code.ROUNDABOUT_LEFT_315,
        -> true
        else -> false
    }

    /**
     * Writes the [routeCourse] and the optional [screenshot] to files in your app's [Context.getExternalFilesDir] to debug your current
     * navigation session and passes the written files to [callback].
     */
    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class)
    fun sendDebugReport(
        context: Context,
        routeCourse: RouteCourse,
        screenshot: Bitmap? = null,
        callback: ResultListener<List<File>>
    ) {
        // If the logs folder is missing and cannot be created, the callback gets an empty list and
        // nothing is written.
        val logsFolder = File(context.getExternalFilesDir(null), "logs").apply {
            if (exists().not() && mkdirs().not()) {
                callback.onResult(emptyList())
                return
            }
        }

        // One timestamp is shared by the JSON and image file names, so files from the same report
        // can be paired by name.
        val outputTimeInMillis = System.currentTimeMillis()
        val routeLogFile = File(logsFolder, "route_course_log_$outputTimeInMillis.json")
        val routeLogStream = routeLogFile.outputStream()
        val writer = routeLogStream.bufferedWriter()
        ObjectMappers.getSharedMapper().convertValue(routeCourse, ObjectNode::class.java).apply {
            // Keeps a window of up to five route features around the matched index: two before,
            // the match, and two after. For index 1 in a list of 10 this gives subList(0, 4); for
            // index 9 it gives subList(7, 10). With no matched feature index, no "routeSection" is
            // written.
            val routeSegmentRange = routeCourse.locationMatch.featureIndex?.let { index ->
                val beforeIndex = max(0, index - 2) // Max to protect against IndexOutOfBoundsException
                val afterIndex = min(index + 3, routeCourse.route.features.size) // Min to protect against IndexOutOfBoundsException

                routeCourse.route.features.subList(beforeIndex, afterIndex)
            }

            if (routeSegmentRange != null) {
                putPOJO("routeSection", GeoJsonFeatureCollection.builder().features(routeSegmentRange).build())
            }

            // Move the route's input data to the top level
            (path("route") as ObjectNode).let { routeNode ->
                val inputRoute = routeNode.remove("inputRoute")
                val inputSources = routeNode.remove("inputSources")
                val inputProfile = routeNode.remove("inputProfile")
                val inputSpeed = routeNode.remove("inputSpeed")

                set<ObjectNode>("inputRoute", inputRoute)
                set<ObjectNode>("inputSources", inputSources)
                set<ObjectNode>("inputProfile", inputProfile)
                set<ObjectNode>("inputSpeed", inputSpeed)
            }

            // A copy of the shared mapper is used, so turning on indented output here does not
            // change how the shared mapper serializes elsewhere.
            writer.write(
                ObjectMappers.getSharedMapper()
                    .copy()
                    .enable(SerializationFeature.INDENT_OUTPUT)
                    .writeValueAsString(this)
            )
            writer.flush()
        }
        // Only the stream is closed, never the writer; the explicit flush above is what pushes the
        // buffered text into the stream before it closes. If serialization throws, the stream is
        // left open and the exception reaches the caller.
        routeLogStream.close()

        val logFiles = mutableListOf<File>()
        logFiles.add(routeLogFile)

        screenshot?.let { screenshot ->
            File(logsFolder, "route_course_map_$outputTimeInMillis.png").apply {
                val screenshotStream = outputStream()
                // The bitmap is compressed as PNG, matching the .png extension of the file name.
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, screenshotStream)
                screenshotStream.flush()
                screenshotStream.close()
                logFiles.add(this)
            }
        }

        // The callback always receives the JSON file first, then the screenshot file if a bitmap
        // was given.
        callback.onResult(logFiles)
    }

    /**
     * Keys of the meta texts of a route course.
     */
    enum class MetaTextKey(val rawValue: String) {
        CLAUSE_LINKAGE("clauseLinkage"),
        BESIDE_THE_TRACK("besideTheTrack"),
        FAR_OFF_THE_TRACK("farOffTheTrack"),
        BACK_ON_THE_TRACK("backOnTheTrack"),
        WRONG_DIRECTION("wrongDirection"),
        TRACK_IS_BEHIND("trackIsBehind"),
        TRACK_IS_IN_FRONT("trackIsInFront"),
        TRACK_IS_LEFT("trackIsLeft"),
        TRACK_IS_RIGHT("trackIsRight")
    }

    /**
     * 15 seconds
     */
    const val MAX_TIME_TO_CROSSING_FOR_SPEAK_BEFORE = 15 * 1000L

    /**
     * 10 seconds
     */
    const val MIN_TIME_TO_CROSSING_FOR_SPEAK_BEFORE = 10 * 1000L

    /**
     * 3.5 seconds
     */
    const val TIME_TO_CROSSING_FOR_SPEAK_AT = 3_500L

    /**
     * 10 seconds
     */
    const val MAX_TIME_TO_CROSSING_FOR_SCHEDULING_SPEAK_AT = 10 * 1000L

    /**
     * Max. distance in meters for a location to be matched on a route.
     */
    const val MAX_DISTANCE_TO_MATCH_ON_ROUTE = 30

    /**
     * Min. time of 5 seconds to be considered back on the route.
     */
    const val MIN_MILLIS_TO_BE_CONSIDERED_BACK_ON_ROUTE = 5 * 1000L

    /**
     * Min. time of 10 seconds to be considered heading in the wrong direction.
     */
    const val MIN_MILLIS_TO_BE_CONSIDERED_WRONG_DIRECTION = 10 * 1000L

    /**
     * Min. angle to the direction of travel to consider the user heading in a wrong direction.
     */
    const val MIN_ANGLE_TO_BE_CONSIDERED_WRONG_DIRECTION = 135
}
