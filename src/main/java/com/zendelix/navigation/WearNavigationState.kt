/*
 * Builds one snapshot of what the watch should show for a RouteCourse, computed once when the
 * object is constructed. The init block runs calculate, which checks the course's conditions in a
 * fixed priority order and stores a state id together with one DashboardTexts subclass. Callers
 * then call update on that DashboardTexts with fresh distances to fill its upper and lower text,
 * image and color; PlainDashboardTexts fixes its text up front instead. The companion object holds
 * the state and color codes and notificationNeeded, which decides whether a change from one state
 * id to another should notify.
 */
package com.zendelix.navigation

import android.content.Context
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.navigation.OutputChannel

/**
 * Takes a [RouteCourse] and calculates a "state" containing information on the next crossing.
 */
class WearNavigationState(val context: Context, routeCourse: RouteCourse) {

    /**
     * Used by the inner DashboardTexts classes when they format distances inside update.
     */
    val formatter = FormatterFactory.create(context)

    /**
     * Holds one of the STATE_ constants; stays 0 (STATE_NONE) unless calculate assigns another.
     */
    var id: Int = 0
    var text: String? = null
    /**
     * Stays null unless a setState call assigns it.
     */
    var dashboardTexts: DashboardTexts? = null

    /**
     * When output is given, it becomes the plain text. Otherwise only FINISHED, BACK_ON_ROUTE and
     * NONE get a default message; for any other state the previous dashboardTexts is kept
     * unchanged.
     */
    private fun setState(state: Int, output: String? = null) {
        this.id = state
        if (output != null) {
            this.dashboardTexts = PlainDashboardTexts(output)
        } else if (state == STATE_FINISHED) {
            this.dashboardTexts = PlainDashboardTexts(context.getString(R.string.wear_success_title))
        } else if (state == STATE_BACK_ON_ROUTE) {
            this.dashboardTexts = PlainDashboardTexts(context.getString(R.string.backOnTheTrack))
        } else if (state == STATE_NONE) {
            this.dashboardTexts = PlainDashboardTexts(context.getString(R.string.pleaseWait))
        }
    }

    /**
     * Replaces dashboardTexts unconditionally, even with null.
     */
    private fun setState(state: Int, dashboardTexts: DashboardTexts?) {
        this.id = state
        this.dashboardTexts = dashboardTexts
    }

    /**
     * Only the first matching branch applies, so the order is the priority. Example: onRoute
     * false, previousMatchWasOnRoute false, wasEverOnRouteBefore true, offRouteMillis 8000 and no
     * wrong direction skips every off-route branch and ends in STATE_ON_ROUTE.
     */
    private fun calculate(routeCourse: RouteCourse) {

        // May be null; the branches below rely on this being checked before featureIndex is read
        // without a null check.
        val nextCrossing = routeCourse.nextCrossing(OutputChannel.WATCH)
        val finishCrossing = routeCourse.finishCrossing
        val finishReached = routeCourse.finishReached

        if (finishReached) {
            setState(STATE_FINISHED)
        } else if (!routeCourse.wasEverOnRouteBefore) {
            // A course that has never been on the route counts as gone off route at once, without
            // the 15 second wait.
            setState(STATE_GONE_OFF_ROUTE, OffRouteDashboardTexts(STATE_GONE_OFF_ROUTE))
        } else if (routeCourse.previousMatchWasOnRoute && !routeCourse.onRoute) {
            setState(
                STATE_GOING_OFF_ROUTE,
                OffRouteDashboardTexts(STATE_GOING_OFF_ROUTE)
            )
        } else if (!routeCourse.onRoute && routeCourse.offRouteMillis > 15000) {
            // Off the route for more than 15 seconds
            setState(
                STATE_GONE_OFF_ROUTE,
                OffRouteDashboardTexts(STATE_GONE_OFF_ROUTE)
            )
        } else if (routeCourse.wrongDirection) {
            // No crossing announcement is made while the direction is wrong.
            setState(STATE_WRONG_DIRECTION, OffRouteDashboardTexts(STATE_WRONG_DIRECTION))
        } else if (routeCourse.previousMatchWasWrongDirection && !routeCourse.wrongDirection) {
            // Reached only on the first match after the wrong direction has cleared.
            setState(
                STATE_RIGHT_DIRECTION_AGAIN, NavigationUtils.getMetaText(
                    context,
                    routeCourse.route,
                    NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK
                )
            )
        } else if (nextCrossing == null || !routeCourse.onRoute || routeCourse.wrongDirection) {
            // wrongDirection is already false here because of the earlier branch. If nextCrossing
            // and finishCrossing are both null, both featureIndex values are null and compare
            // equal, so isFinish is true.
            setState(
                STATE_ON_ROUTE,
                OnRouteDashboardTexts(
                    nextCrossing,
                    finishCrossing?.featureIndex == nextCrossing?.featureIndex
                )
            )
        } else if (finishCrossing != null && nextCrossing.featureIndex == finishCrossing.featureIndex) {
            // When the next crossing is the finish, no announcement is made; isFinish is always
            // true in this branch.
            setState(
                STATE_ON_ROUTE,
                OnRouteDashboardTexts(
                    nextCrossing,
                    finishCrossing.featureIndex == nextCrossing.featureIndex
                )
            )
        } else {
            // If there is no speech, also is skipped and the elvis falls back to the plain
            // on-route texts.
            nextCrossing.crossing.announcement.speech?.also { speeches ->
                if (routeCourse.shouldAnnounceAtCrossing(nextCrossing)) {
                    // Builds "atCrossing linkage afterCrossing", or just atCrossing when there is
                    // no afterCrossing part.
                    val sb = StringBuilder()
                    sb.append(speeches.atCrossing)
                    speeches.afterCrossing?.also { afterCrossing ->
                        sb.append(" ")
                        sb.append(
                            NavigationUtils.getMetaText(
                                context,
                                routeCourse.route,
                                NavigationUtils.MetaTextKey.CLAUSE_LINKAGE
                            )
                        )
                        sb.append(" ")
                        sb.append(afterCrossing)
                    }
                    // A duration of 0 means the at-crossing text has no time limit.
                    setState(
                        STATE_AT_CROSSING,
                        CrossingDashboardTexts(nextCrossing, sb.toString(), 0)
                    )
                } else if (speeches.beforeCrossing != null) {
                    if (routeCourse.shouldAnnounceBeforeCrossing(nextCrossing)) {
                        // Example: 30000 ms to the crossing gives 20000, plus 5000 gives a
                        // duration of 25000, which ends about 5000 ms before arrival. If no
                        // estimate is available, the duration is 5000.
                        val approximatedMillisUntilCrossing =
                            routeCourse.approximatedMillisTo(nextCrossing)?.minus(10000) ?: 0L

                        // Show until about five seconds before the crossing is expected
                        val duration = approximatedMillisUntilCrossing + 2 * 2500

                        setState(
                            STATE_BEFORE_CROSSING,
                            CrossingDashboardTexts(nextCrossing, speeches.beforeCrossing!!, duration)
                        )
                    } else {
                        // The before-crossing text exists but is not due yet, so only the distance
                        // and sign are shown.
                        setState(STATE_ON_ROUTE, OnRouteDashboardTexts(nextCrossing, false))
                    }
                } else {
                    setState(STATE_ON_ROUTE, OnRouteDashboardTexts(nextCrossing, false))
                }
            } ?: setState(STATE_ON_ROUTE, OnRouteDashboardTexts(nextCrossing, false))
        }
    }

    /**
     * Base type for the display contents; subclasses fill the fields in update.
     */
    abstract class DashboardTexts {
        var image: String? = null

        /**
         * Holds one of COLOR_NORMAL, COLOR_WARNING or COLOR_DANGER.
         */
        var color = COLOR_NORMAL

        var upperText: String? = null
        var lowerText: String? = null

        // -1 when no display time limit was set
        var showUntil: Long = -1


        abstract fun update(
            nextCrossing: RouteCourse.RouteCrossing?,
            remainingDistance: Float,
            distanceToRoute: Float
        )

        /**
         * Joins the upper and lower text with a space, for example "200 m" and "Turn left" become
         * "200 m Turn left". The result is empty when both are null.
         */
        val message: String
            get() {
                val sb = StringBuilder()

                val upper = upperText
                val lower = lowerText

                if (upper != null) {
                    sb.append(upper)
                }
                if (lower != null) {
                    // The separator is added only if upper contributed characters, so an empty
                    // upper text does not leave a leading space.
                    if (sb.isNotEmpty()) {
                        sb.append(" ")
                    }
                    sb.append(lower)
                }

                return sb.toString()
            }
    }

    /**
     * These dashboard texts hold only text that is actually displayed, nothing
     * should be updated.
     *
     * @param text The single line of text to be displayed
     */
    inner class PlainDashboardTexts(val text: String) : DashboardTexts() {
        /**
         * The text is placed in lowerText so that message returns exactly this text.
         */
        init {
            upperText = null
            lowerText = text
        }

        override fun update(
            nextCrossing: RouteCourse.RouteCrossing?,
            remainingDistance: Float,
            distanceToRoute: Float
        ) {
            // Nothing to do here
        }
    }

    /**
     * This class holds the texts regarding an upcoming crossing. On the watch
     * for example, these are shown before the user arrives at the crossing
     * like "change track in 200 m". The distances are then updated until the
     * next crossing is reached.
     *
     * @param crossing The crossing this text is about
     * @param text The text to be displayed
     * @param duration How long the text is shown (in milliseconds). 0 or less
     * means no time limit.
     */
    inner class CrossingDashboardTexts(
        val crossing: RouteCourse.RouteCrossing,
        val text: String,
        val duration: Long
    ) : DashboardTexts() {

        /**
         * showUntil is an absolute wall-clock time; a duration of zero or less leaves it at -1.
         */
        init {
            if (duration > 0) {
                showUntil = System.currentTimeMillis() + duration
            }
        }

        override fun update(
            nextCrossing: RouteCourse.RouteCrossing?,
            remainingDistance: Float,
            distanceToRoute: Float
        ) {
            if (nextCrossing != null) {
                // Only refreshes while the tracked crossing is still the next one; otherwise the
                // last text stays.
                if (nextCrossing.featureIndex == crossing.featureIndex) {
                    lowerText = NavigationUtils.formatTextWithDistanceValue(
                        formatter,
                        text,
                        nextCrossing.distance.toDouble()
                    )
                    upperText = null
                    image = null
                }
            }
            // The color is reset even when the crossing no longer matches.
            color = COLOR_NORMAL
        }

    }

    /**
     * Contains status updates regarding the on/off route situation (and direction)
     */
    inner class OffRouteDashboardTexts(
        val state: Int
    ) : DashboardTexts() {

        override fun update(
            nextCrossing: RouteCourse.RouteCrossing?,
            remainingDistance: Float,
            distanceToRoute: Float
        ) {
            // The wrong-way message takes precedence over any distance to the route.
            if (state == STATE_WRONG_DIRECTION) {
                upperText = null
                lowerText = context.getString(R.string.route_navigation_wrong_way)
            } else if (distanceToRoute > 2.5) {
                upperText = NavigationUtils.formatDistance(formatter, distanceToRoute.toDouble())
                lowerText = context.getString(R.string.nav_dashboard_toroute)
            } else {
                upperText = null
                lowerText = context.getString(R.string.nav_dashboard_notonroute)
            }

            // GONE_OFF_ROUTE shows danger; GOING_OFF_ROUTE and WRONG_DIRECTION show warning.
            color = if (state == STATE_GONE_OFF_ROUTE) COLOR_DANGER else COLOR_WARNING
        }

    }

    /**
     * Contains status updates regarding the next crossing (for example "change track in 100 m")
     * For crossings, different information is gained if the current matched crossing is the
     * upcoming, or if the upcoming crossing is different (meaning we have already passed the one
     * that is currently tracked).
     */
    inner class OnRouteDashboardTexts(
        val crossing: RouteCourse.RouteCrossing?,
        private val isFinish: Boolean
    ) : DashboardTexts() {

        override fun update(
            nextCrossing: RouteCourse.RouteCrossing?,
            remainingDistance: Float,
            distanceToRoute: Float
        ) {
            // Clears both texts but leaves any earlier image in place.
            if (nextCrossing == null) {
                upperText = null
                lowerText = null
            } else if (nextCrossing.featureIndex == crossing?.featureIndex) {
                val upcomingCrossing = nextCrossing.crossing
                val sign = upcomingCrossing.announcement?.sign
                val signImage = (sign?.alternateCode ?: sign?.code).toString()
                val distance = nextCrossing.distance.toDouble()
                // Example: a distance of 5 or less shows the "now" string instead of a number.
                if (distance > 5) {
                    upperText = NavigationUtils.formatDistance(formatter, distance)
                } else {
                    upperText = context.getString(R.string.nav_now)
                }
                // At the finish, the sign text is hidden and only the distance and image remain.
                lowerText = if (isFinish) null else sign?.text
                image = signImage
            }
            color = COLOR_NORMAL
        }
    }

    companion object {

        const val STATE_NONE = 0

        const val STATE_WRONG_DIRECTION = 6
        const val STATE_GOING_OFF_ROUTE = 4
        const val STATE_GONE_OFF_ROUTE = 5
        const val STATE_RIGHT_DIRECTION_AGAIN = 7
        const val STATE_ON_ROUTE = 9

        const val STATE_AT_CROSSING = 3
        const val STATE_BEFORE_CROSSING = 11

        const val STATE_BACK_ON_ROUTE = 10

        const val STATE_FINISHED = 8

        const val COLOR_NORMAL = 0
        const val COLOR_WARNING = 1
        const val COLOR_DANGER = 2

        /**
         * Returns true only when entering AT_CROSSING, BEFORE_CROSSING, GONE_OFF_ROUTE or FINISHED
         * from a different or null old state. Example: old AT_CROSSING and new AT_CROSSING gives
         * false; old null and new FINISHED gives true; every other new state gives false.
         */
        fun notificationNeeded(oldStateId: Int?, newStateId: Int): Boolean {
            when (newStateId) {
                // Only notify when this state is newly entered
                STATE_AT_CROSSING -> {
                    if (oldStateId != STATE_AT_CROSSING) {
                        return true
                    }
                }
                // See STATE_AT_CROSSING
                STATE_BEFORE_CROSSING -> {
                    if (oldStateId != STATE_BEFORE_CROSSING) {
                        return true
                    }
                }
                // See STATE_AT_CROSSING
                STATE_GONE_OFF_ROUTE -> {
                    if (oldStateId != STATE_GONE_OFF_ROUTE) {
                        return true
                    }
                }
                // See STATE_AT_CROSSING
                STATE_FINISHED -> {
                    if (oldStateId != STATE_FINISHED) {
                        return true
                    }
                }
            }

            return false
        }

    }

    /**
     * This block must stay after the property declarations; otherwise their initializers would run
     * after calculate and reset id and dashboardTexts.
     */
    init {
        calculate(routeCourse)
    }
}
