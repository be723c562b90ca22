/*
 * Speaks navigation guidance through TTS: GPS signal changes, start instructions, off-route,
 * back-on-route and wrong-direction notices, and crossing directions. Three sets remember what has
 * already been spoken, so repeated route-course updates do not repeat speech. Two sets hold
 * crossing feature indices for at-crossing and before-crossing texts; the third holds meta text
 * keys. resetMetaTextState re-arms meta keys when the situation flips, and onRouteChanged clears
 * everything. At-crossing speech is spoken at once or scheduled on a Handler, and each update
 * cancels every pending callback before deciding again. start initialises TTS; stop shuts it down
 * and drops pending callbacks.
 */
package com.zendelix.showcase.navigation

import android.content.Context
import android.location.Location
import android.os.Handler
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.format.FormatStyle
import com.zendelix.format.FormattedText
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.navigation.TTS
import com.zendelix.navigation.trueNorthBearing
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.showcase.trackrecorder.TrackRecorderSettings
import java.util.LinkedHashSet
import kotlin.math.abs
import kotlin.math.max

/**
 * Announces crossings etc via TTS
 *
 */
class SpeechAnnouncer(private val context: Context) :
        DataCollector.TrackingListener,
        RouteCourseManager.Listener {

    private val tts: TTS = TTS(context)
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so delayed
     * announcements run there and that thread must have a Looper.
     */
    private val handler: Handler = Handler()
    private val formatter = FormatterFactory.of(context)

    /**
     * Queried on each callback for isNavigationTtsEnabled and isNavigating.
     */
    private var trackingState: TrackRecorderSettings = TrackRecorderSettings(context)
    /**
     * Feature indices of crossings whose at-crossing text was spoken or deliberately skipped.
     */
    private val announcedCrossings: MutableSet<Int> = LinkedHashSet()
    /**
     * Feature indices of crossings whose distance-before text was spoken or deliberately skipped.
     */
    private val announcedBeforeCrossings: MutableSet<Int> = LinkedHashSet()
    /**
     * Raw values of NavigationUtils.MetaTextKey entries already spoken, plus the plain key
     * "announcement_start" for the one-time start speech.
     */
    private val announcedMetaTexts: MutableSet<String> = LinkedHashSet()

    /**
     * Initialises the TTS engine; the constructor only creates the TTS object.
     */
    fun start() {
        tts.initialize()
    }

    /**
     * Removing all callbacks (null token) keeps a scheduled announceCrossing from calling speak
     * after TTS is shut down.
     */
    fun stop() {
        tts.shutdown()
        handler.removeCallbacksAndMessages(null)
    }

    // DataCollector.TrackingListener

    override fun onLocationsUpdated(locations: List<Location>) {
        // no-op
    }

    override fun onDataUpdated(data: DataCollectorBundle) {
        // no-op
    }

    override fun onStateChanged(
        previous: DataCollector.TrackingState,
        current: DataCollector.TrackingState
    ) {
        // no-op
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
        // no-op
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
        // Unlike the route callbacks, GPS notices ignore the navigation-enabled flag and depend
        // only on the TTS setting.
        if (!trackingState.isNavigationTtsEnabled) {
            return
        }

        if (!gpsSignalMissing) {
            tts.speak(R.string.tracking_gps_available)
        } else if (gpsEnabled) {
            // gpsSignalMissing && gpsEnabled
            tts.speak(R.string.tracking_gps_lost)
        } else {
            tts.speak(R.string.tracking_gps_deactivated)
        }
    }

    // RouteCourseManager.Listener

    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        // When navigation is enabled, any route change (start, swap or end) resets all remembered
        // announcements, so the next route gets a fresh start speech and crossing set; when
        // disabled, the old state is kept.
        if (!LayoutUtils.isNavigationEnabled(context)) {
            return
        }

        announcedMetaTexts.clear()
        announcedBeforeCrossings.clear()
        announcedCrossings.clear()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        // Re-arming runs before the TTS and navigating checks, so the meta state follows the route
        // course even while speech is off.
        resetMetaTextState(routeCourse = routeCourse)

        // Always stop suggested pending announcements, new ones will be scheduled
        handler.removeCallbacksAndMessages(null)

        // The cancellation above happens before this return, so turning TTS off also drops any
        // scheduled crossing speech on the next update.
        if (!trackingState.isNavigationTtsEnabled || !trackingState.isNavigating) {
            return
        }

        // The next crossing for the speech channel; null only disables the crossing-related steps
        // below.
        val alternativeCrossing = routeCourse.nextCrossing(OutputChannel.SPEECH)

        // Once the user has been on the route, the first matching branch speaks at most one meta
        // notice and returns, skipping crossing announcements for this update; if no branch
        // matches, control falls through to the crossing announcements.
        if (routeCourse.wasEverOnRouteBefore) {
            // Beside the track / back on the track / far off the track
            when {
                // Branch order matters: the first off-route update speaks beside-the-track. Later
                // off-route updates then reach the far-off branch once offRouteMillis exceeds
                // 15000, e.g. 16000 ms off route after BESIDE was already spoken.
                routeCourse.previousMatchWasOnRoute
                    && !routeCourse.onRoute
                    && !announcedMetaTexts.contains(NavigationUtils.MetaTextKey.BESIDE_THE_TRACK.rawValue) -> {
                    tts.speak(
                        NavigationUtils.getMetaText(context, routeCourse.route, NavigationUtils.MetaTextKey.BESIDE_THE_TRACK)
                    )
                    announceDirectionToRoute(routeCourse)
                    announcedMetaTexts.add(NavigationUtils.MetaTextKey.BESIDE_THE_TRACK.rawValue)
                    return
                }

                !routeCourse.onRoute
                    && routeCourse.offRouteMillis > 15000
                    && !announcedMetaTexts.contains(NavigationUtils.MetaTextKey.FAR_OFF_THE_TRACK.rawValue) -> {

                    tts.speak(
                        NavigationUtils.getMetaText(context, routeCourse.route, NavigationUtils.MetaTextKey.FAR_OFF_THE_TRACK)
                    )
                    announceDirectionToRoute(routeCourse)
                    announcedMetaTexts.add(NavigationUtils.MetaTextKey.FAR_OFF_THE_TRACK.rawValue)
                    return
                }

                // Returning to the route always returns here, even if back-on-track was already
                // spoken. When shouldAnnounceAtCrossing holds, the next crossing is marked in both
                // sets, so neither its at-crossing nor its before-crossing text is spoken later.
                !routeCourse.previousMatchWasOnRoute && routeCourse.onRoute -> {
                    if (!announcedMetaTexts.contains(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue)) {
                        tts.speak(
                            NavigationUtils.getMetaText(context, routeCourse.route,
                                NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK)
                        )
                        announcedMetaTexts.add(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue)
                    }
                    if (alternativeCrossing != null
                        && routeCourse.shouldAnnounceAtCrossing(alternativeCrossing)
                    ) {
                        // Mark as already announced
                        announcedCrossings.add(alternativeCrossing.featureIndex)
                        announcedBeforeCrossings.add(alternativeCrossing.featureIndex)
                    }

                    return
                }

                // The wrong-direction notice is spoken once per stretch of wrong-way travel;
                // resetMetaTextState re-arms it once the direction is correct again.
                routeCourse.wrongDirection && !announcedMetaTexts.contains(NavigationUtils.MetaTextKey.WRONG_DIRECTION.rawValue) -> {
                    tts.speak(
                        NavigationUtils.getMetaText(
                            context, routeCourse.route,
                            NavigationUtils.MetaTextKey.WRONG_DIRECTION
                        )
                    )
                    announcedMetaTexts.add(NavigationUtils.MetaTextKey.WRONG_DIRECTION.rawValue)
                    return
                }

                // The BACK_ON_THE_TRACK key is shared with the off-route branch above, so a
                // back-on-track notice spoken for either reason suppresses the other until
                // resetMetaTextState removes the key.
                routeCourse.previousMatchWasWrongDirection
                    && !routeCourse.wrongDirection
                    && !announcedMetaTexts.contains(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue) -> {
                    tts.speak(
                        NavigationUtils.getMetaText(
                            context, routeCourse.route,
                            NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK
                        )
                    )
                    announcedMetaTexts.add(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue)
                    return
                }
            }
        } else {
            // Before the user has ever been on the route, the start speech is given once per
            // route; onRouteChanged clears the key.
            if (!announcedMetaTexts.contains("announcement_start")) {
                tts.speak(R.string.navigation_lets_go)

                // TODO we should announce the 'wrong direction' for the start
                val startCrossing = routeCourse.startCrossing
                if (startCrossing != null) {
                    var distance = startCrossing.distance
                    if (!routeCourse.onRoute) {
                        // Off the route, the distance counts the way to the route plus the way
                        // along it to the start crossing, e.g. startCrossing.distance 40 and
                        // distanceToRoute 30 give 70.
                        distance = (distance + routeCourse.locationMatch.distanceToRoute).toFloat()
                    }

                    val announcement = startCrossing.crossing.announcement
                    val speech = announcement.speech
                    // With that combined distance at most 100 (e.g. the 70 above), the at-crossing
                    // text is spoken directly; a null speech or atCrossing falls through to the
                    // else-if.
                    if (distance <= 100 && speech != null && speech.atCrossing != null) {
                        val text = speech.atCrossing
                        tts.speak(text)

                        val followingText = speech.afterCrossing
                        if (followingText != null) {
                            tts.speak(NavigationUtils.getMetaText(context, routeCourse.route,
                                NavigationUtils.MetaTextKey.CLAUSE_LINKAGE))
                            tts.speak(followingText)
                        }
                    } else if (!routeCourse.onRoute) {
                        // Because distance includes distanceToRoute here, the difference equals
                        // startCrossing.distance, so this tests whether the start crossing lies
                        // under 100 along the route. E.g. 60 along and 80 to the route gives a
                        // start announcement of 140, while 150 along gives the off-route
                        // announcement with only the 80.
                        if (abs(distance - routeCourse.locationMatch.distanceToRoute) < 100) {
                            val distanceText = NavigationUtils.formatDistance(formatter, distance.toDouble(), 50.0)
                            val direction = routeCourse.directionToRoute
                            val text = if (direction != null)
                                    FormattedText.ofResource(context,
                                            R.string.navigation_start_announcement_with_compass_direction)
                                            .withValue(distanceText)
                                            .withCompassDirection(formatter.createDirectionFormatter()
                                                    .setDegrees(direction)
                                                    .formatDirection(FormatStyle.ACCESSIBILITY_LABEL))
                                            .text
                                       else
                                           FormattedText.ofResource(context, R.string.navigation_start_announcement)
                                                   .withValue(distanceText)
                                                   .text
                            tts.speak(text)
                        } else {
                            val distanceText = NavigationUtils.formatDistance(formatter, routeCourse.locationMatch.distanceToRoute, 50.0)
                            val direction = routeCourse.directionToRoute
                            val text = if (direction != null)
                                    FormattedText.ofResource(context,
                                            R.string.navigation_off_route_announcement_with_compass_direction)
                                            .withValue(distanceText)
                                            .withCompassDirection(formatter.createDirectionFormatter()
                                                    .setDegrees(direction)
                                                    .formatDirection(FormatStyle.ACCESSIBILITY_LABEL))
                                            .text
                                       else
                                           FormattedText.ofResource(context, R.string.navigation_off_route_announcement)
                                                   .withValue(distanceText)
                                                   .text
                            tts.speak(text)
                        }
                    }

                    // Reached in every start case, including on the route with the start crossing
                    // over 100 away, where only the greeting is spoken; either way the start
                    // crossing is never announced by the crossing logic below.
                    announcedBeforeCrossings.add(startCrossing.featureIndex)
                    announcedCrossings.add(startCrossing.featureIndex)
                }

                // Set even when there is no start crossing, so the greeting is not repeated on
                // later updates.
                announcedMetaTexts.add("announcement_start")
            }
        }

        // Direction Announcements

        if (!routeCourse.onRoute || routeCourse.wrongDirection || alternativeCrossing == null) {
            // Crossing speech needs the user on the route, heading the right way and a next
            // crossing; the start branch above falls through to here in the same update.
            return
        }

        val speech = alternativeCrossing.crossing?.announcement?.speech
        if (speech != null) {
            // announce the upcoming crossing with its distance before reaching it
            // and announce the full direction when very close

            if (!announcedCrossings.contains(alternativeCrossing.featureIndex)) {
                // Every update cancelled the previous schedule, so the delay is recomputed from
                // the freshest estimate and a callback runs only if no newer update arrives first.
                // E.g. millisTo 9000 with TIME_TO_CROSSING_FOR_SPEAK_AT 4000 posts a 5000 ms
                // delay, and a millisTo below that lead time clamps to 0. A null or too-large
                // estimate falls to shouldAnnounceAtCrossing for an immediate announcement.
                val millisTo = routeCourse.approximatedMillisTo(alternativeCrossing)
                if (millisTo != null && millisTo < NavigationUtils.MAX_TIME_TO_CROSSING_FOR_SCHEDULING_SPEAK_AT) {
                    // schedule the announcement shortly before reaching the crossing
                    handler.postDelayed({
                        // The lambda captures this update's crossing and course, not later ones.
                        announceCrossing(alternativeCrossing, routeCourse)
                    }, max(0L, millisTo - NavigationUtils.TIME_TO_CROSSING_FOR_SPEAK_AT))
                } else if (routeCourse.shouldAnnounceAtCrossing(alternativeCrossing)) {
                    // directly announce the full direction
                    announceCrossing(alternativeCrossing, routeCourse)
                }
            }

            // Distance-before speech is independent of the at-crossing state, and the crossing is
            // marked only when formatting yields text, so a null result is retried on the next
            // update.
            if (!announcedBeforeCrossings.contains(alternativeCrossing.featureIndex) &&
                routeCourse.shouldAnnounceBeforeCrossing(alternativeCrossing) &&
                speech.beforeCrossing != null) {

                val text = NavigationUtils.formatTextWithDistanceValue(formatter,
                    speech.beforeCrossing, alternativeCrossing.distance.toDouble())
                if (text != null) {
                    tts.speak(text)
                    announcedBeforeCrossings.add(alternativeCrossing.featureIndex)
                }
            }
        }
    }

    // Private helper

    private fun announceCrossing(crossing: RouteCourse.RouteCrossing, course: RouteCourse) {
        // Checked again because a scheduled call can run after TTS was switched off.
        if (!trackingState.isNavigationTtsEnabled) {
            return
        }

        // Marked before the speech check, so a crossing without speech is still recorded and not
        // retried.
        announcedCrossings.add(crossing.featureIndex)

        val announcement = crossing.crossing.announcement
        val speech = announcement.speech
        if (speech != null) {
            val text = speech.atCrossing
            tts.speak(text)

            val followingText = speech.afterCrossing
            // A follow-up text is joined by the route's clause-linkage meta text, giving three
            // consecutive speak calls.
            if (followingText != null) {
                tts.speak(NavigationUtils.getMetaText(context, course.route,
                    NavigationUtils.MetaTextKey.CLAUSE_LINKAGE))
                tts.speak(followingText)
            }
        }
    }

    private fun announceDirectionToRoute(course: RouteCourse) {
        if (!trackingState.isNavigationTtsEnabled) {
            return
        }

        // Needs both an off-route position and a device bearing, since the spoken direction is
        // relative to the current heading.
        if (!course.onRoute && course.locationMatch.rawLocation.hasBearing()) {
            val calculateBearing = course.directionToRoute
            if (calculateBearing != null) {
                val northBearing = course.locationMatch.rawLocation.trueNorthBearing
                val distance = course.locationMatch.distanceToRoute
                // The relative angle is the route direction minus the heading, e.g. 90 - 30 = 60;
                // the value is not normalised here, so 10 - 350 passes -340.
                val metaTextKey = NavigationUtils.getMetaTextKeyFromAngle(calculateBearing - northBearing)
                val text: String? = NavigationUtils.formatTextWithDistanceValue(formatter,
                    NavigationUtils.getMetaText(context, course.route, metaTextKey), distance.toDouble())
                // Nothing is spoken when formatting returns null.
                if (text != null) {
                    tts.speak(text)
                }
            }
        }
    }

    /**
     * Re-arms meta notices for the opposite state. While going the wrong way the back-on-track key
     * is freed, otherwise the wrong-direction key. On the route the beside and far-off keys are
     * freed, off the route the back-on-track key. Each notice can then fire again on its next
     * transition, e.g. leaving the route a second time speaks beside-the-track again.
     */
    private fun resetMetaTextState(routeCourse: RouteCourse) {
        if (routeCourse.wrongDirection) {
            announcedMetaTexts.remove(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue)
        } else {
            announcedMetaTexts.remove(NavigationUtils.MetaTextKey.WRONG_DIRECTION.rawValue)
        }

        if (routeCourse.onRoute) {
            announcedMetaTexts.remove(NavigationUtils.MetaTextKey.BESIDE_THE_TRACK.rawValue)
            announcedMetaTexts.remove(NavigationUtils.MetaTextKey.FAR_OFF_THE_TRACK.rawValue)
        } else {
            announcedMetaTexts.remove(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue)
        }
    }

    companion object
}
