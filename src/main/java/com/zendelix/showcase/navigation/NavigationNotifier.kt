/*
 * Turns route-course events into a status-bar notification for navigation guidance. Both listener
 * callbacks first return when LayoutUtils reports navigation disabled. onRouteCourseUpdated
 * changes one long-lived builder and reposts it. On the route it shows the distance, sign text and
 * sign icon. Off the route it shows the distance to the route and a clear icon. When a route ends,
 * onRouteChanged posts a fresh notification under the same id 10, replacing the guidance one; if
 * the destination was reached, it also passes the user's membership level to Analytics through a
 * private observer.
 */
package com.zendelix.showcase.navigation

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.membership.colorized
import com.zendelix.showcase.framework.membership.flippedHorizontally
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.livedata.UserProfileLiveData
import com.zendelix.showcase.trackrecorder.TrackRecorderService

/**
 * The given context is held for the notifier's whole lifetime and used for resources, pending
 * intents and the notification manager.
 */
class NavigationNotifier(private val applicationContext: Context) : RouteCourseManager.Listener {

    private val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(applicationContext)

    /**
     * Built once and reused for every guidance update: each onRouteCourseUpdated call overwrites
     * title, text and large icon, while the small icon, the pause action and the content intent
     * built by IntentFactory for "track_recorder" stay fixed. Because the builder is shared, any
     * field a later update might not set must be reset explicitly.
     */
    private val pausedNotificationBuilder: NotificationCompat.Builder =
        NotificationCompat.Builder(applicationContext, applicationContext.getString(R.string.notification_channel_tracking_id))
            .setSmallIcon(R.drawable.ic_notification_start)
            .setContentTitle(applicationContext.getString(R.string.notification_channel_tracking))
            .setContentIntent(PendingIntent.getActivity(
                applicationContext, 0, IntentFactory.createIntent(applicationContext, "track_recorder"),
                PendingIntent.FLAG_UPDATE_CURRENT))
            .addAction(TrackRecorderService.createAction(applicationContext,
                R.drawable.ic_notification_pause, applicationContext.getString(R.string.tourplanner_pause),
                TrackRecorderService.ServiceCommand.PAUSE))

    private val formatter = FormatterFactory.of(applicationContext)

    /**
     * Only the transition from a route to no route produces output; a route starting or being
     * replaced (newRoute non-null) leaves the notification untouched.
     */
    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        if (!LayoutUtils.isNavigationEnabled(applicationContext)) {
            return
        }

        if (oldRoute != null && newRoute == null) {
            // Navigation was ended

            // Publish membership level
            if (destinationReached && applicationContext is Application) {
                // The membership lookup runs only when the destination was reached and the context
                // is an Application instance; otherwise nothing is sent to Analytics.
                val membershipLiveData = UserProfileLiveData.holder.getInstance(applicationContext)
                membershipLiveData.observeOnce(MembershipObserver)
            }

            // A new builder rather than pausedNotificationBuilder, so the pause action and sign
            // icon from guidance do not carry over; the title uses the destination-reached head
            // text when destinationReached is true.
            val builder = NotificationCompat.Builder(applicationContext,
                applicationContext.getString(R.string.notification_channel_tracking_id))
                .setSmallIcon(R.drawable.ic_notification_start)
                .setContentTitle(applicationContext.getString(
                    if (destinationReached) {
                        NavigationUtils.ENDED_DESTINATION_REACHED_NAVIGATION_HEAD_RES_ID
                    } else {
                        NavigationUtils.ENDED_NAVIGATION_HEAD_RES_ID
                    }
                ))
                .setContentText(applicationContext.getString(NavigationUtils.ENDED_NAVIGATION_TEXT_RES_ID))

            builder.setContentIntent(PendingIntent.getActivity(applicationContext, 0,
                IntentFactory.createIntent(applicationContext, "track_recorder"),
                PendingIntent.FLAG_UPDATE_CURRENT))

            // Two actions sent to TrackRecorderService: RETRIGGER_START labelled with the proceed
            // text, and STOP.
            builder.addAction(
                TrackRecorderService.createAction(applicationContext,
                    R.drawable.ic_notification_start,
                    applicationContext.getString(NavigationUtils.PROCEED_TEXT_RES_ID),
                    TrackRecorderService.ServiceCommand.RETRIGGER_START)
            )
            builder.addAction(
                TrackRecorderService.createAction(applicationContext,
                    R.drawable.ic_notification_stop,
                    applicationContext.getString(NavigationUtils.STOP_TEXT_RES_ID),
                    TrackRecorderService.ServiceCommand.STOP)
            )

            // Id 10 is the same id used for guidance updates, so this end notification replaces
            // the last guidance notification instead of appearing beside it.
            notificationManager.notify(
                10,
                builder.build())
        }
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        if (!LayoutUtils.isNavigationEnabled(applicationContext)) {
            return
        }

        // On the route, the title is the distance to the next UI crossing; with no such crossing
        // it falls back to the remaining route distance, e.g. remainingDistance 2350 with no
        // crossing gives a title formatted from 2350.0.
        if (routeCourse.onRoute) {
            val alternativeCrossing = routeCourse.nextCrossing(OutputChannel.UI)
            val sign = alternativeCrossing?.crossing?.announcement?.sign
            val distance = alternativeCrossing?.distance?.toDouble() ?: routeCourse.remainingDistance.toDouble()

            pausedNotificationBuilder.setContentTitle(NavigationUtils.formatDistance(formatter, distance))

            // A missing crossing or sign yields empty text, which overwrites the previous sign's
            // text on the shared builder.
            val text = sign?.text ?: ""
            pausedNotificationBuilder.setContentText(text)

            val resId = NavigationUtils.drawableForSign(sign)
            // A zero resource id is treated as having no drawable for this sign.
            if (resId != 0) {
                var largeIcon = BitmapFactory.decodeResource(applicationContext.resources, resId)
                // The bitmap is mirrored when NavigationUtils asks for it and recoloured with
                // oa_white in dark mode; each step replaces largeIcon with its result.
                if (NavigationUtils.shouldFlipSign(sign)) {
                    largeIcon = largeIcon.flippedHorizontally()
                }

                if (DeviceUtils.isDarkMode(applicationContext)) {
                    val color = ContextCompat.getColor(applicationContext, R.color.oa_white)
                    largeIcon = largeIcon.colorized(color)
                }
                pausedNotificationBuilder.setLargeIcon(largeIcon)
            } else {
                // The cast selects the Bitmap overload of setLargeIcon; clearing is needed because
                // the shared builder would otherwise keep the previous sign's icon.
                pausedNotificationBuilder.setLargeIcon(null as Bitmap?)
            }
        } else {
            // Not on route: only display distance to route and a clear icon
            pausedNotificationBuilder.setContentTitle(NavigationUtils.formatDistance(formatter,
                routeCourse.locationMatch.distanceToRoute))

            pausedNotificationBuilder.setContentText(applicationContext.getString(R.string.nav_dashboard_notonroute))
            // The clear drawable replaces any sign icon left over from on-route updates.
            pausedNotificationBuilder.setLargeIcon(BitmapFactory.decodeResource(applicationContext.resources,
                R.drawable.ic_clear_24dp))
        }
        // Reposting under id 10 updates the existing notification in place.
        notificationManager.notify(10, pausedNotificationBuilder.build())
    }


    /**
     * A stateless singleton observer, so the same instance is passed on every route end.
     */
    private object MembershipObserver : Observer<User> {

        override fun onChanged(user: User?) {
            publishMembershipLevel(user)
        }

        fun publishMembershipLevel(user: User?) {
            // Falls back to -1 when the user, its membership or the level is null, so a counter is
            // still incremented.
            val membershipLevel = user?.membership?.level ?: -1
            Analytics.incrementCounter(membershipLevel)
        }
    }
}
