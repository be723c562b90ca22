/*
 * Builds the JSON navigation snapshot that is sent to the watch, and answers route sync requests.
 * The data comes from a track recorder service, which is started and bound the first time
 * serialize runs. Service callbacks cache the latest data bundle, tracking state, route collection
 * and course in fields. updateNavigationState turns those fields into a WearNavigationState.
 * serialize and handleRouteSyncRequest only read the cached values. Because the bind is
 * asynchronous, the first serialize calls report "navigating" false until the service connects and
 * the callbacks start delivering data.
 */
package com.zendelix.showcase.wear.model

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.location.Location
import android.os.Handler
import android.os.IBinder
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollector.TrackingState
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.hohetauern.R
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.navigation.WearNavigationState
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.requests.RouteSyncRequest
import org.json.JSONException
import org.json.JSONObject

class RouteSyncModel : WearModel("navigation"), DataCollector.Listener, RouteCourseManager.Listener {

    private var trackRecorderService: TrackRecorderService? = null
    private var appContext: Context? = null

    private var collectorBundle: DataCollectorBundle? = null
    private var collectorState: TrackingState? = null
    private var routeCourse: RouteCourse? = null
    private var handler: Handler? = null
    private var routeCollection: GeoJsonFeatureCollection? = null
    private var routeLocations: List<ApiLocation>? = null
    private var navigationState: WearNavigationState? = null
    /**
     * Bumped on every route change, including when the route is cleared, so the watch can tell
     * route versions apart even when no route is present.
     */
    private var routeChangedCounter = 0

    private fun startAndBindService(context: Context) {
        handler = Handler()
        appContext = context.applicationContext
        val intent = Intent(context, TrackRecorderService::class.java)
        // The service is started as well as bound, so it runs as a started service and not only
        // for the lifetime of this binding.
        context.startService(intent)
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun serialize(context: Context): ByteArray? {
        // The bind is only requested while no service is connected; after a disconnect, the next
        // serialize call binds again.
        if (trackRecorderService == null) {
            startAndBindService(context)
        }
        try {
            var navigating = false
            val json = JSONObject()
            json.put("modelId", key)

            // Reads each field once into a local so that smart casts work and the whole snapshot
            // uses one consistent set of values.
            val bundle = collectorBundle
            val state = collectorState
            val course = routeCourse
            val locations = routeLocations
            val collection = routeCollection
            val navState = navigationState

            when {
                // Any missing input means "not navigating". routeCourse is not checked here, so
                // course may still be null in the else branch.
                bundle == null || locations == null || collection == null || state == null ->
                    json.put("navigating", false)

                // Data is present but tracking is neither started nor paused, for example stopped,
                // so no navigation is reported.
                state != TrackingState.STARTED && state != TrackingState.PAUSED ->
                    json.put("navigating", false)

                else -> {
                    navigating = true
                    // These validity and refresh windows are far shorter than the 10 * 60 * 1000
                    // idle values below, so an active navigation snapshot expires and refreshes
                    // much sooner.
                    json.put("valid", 20000)
                    json.put("valid_ambient", 90000)
                    json.put("update_after", 5000)
                    json.put("navigating", true)
                    // -1 marks a value that is unknown because no course has arrived yet.
                    json.put("remainingDistance", course?.remainingDistance ?: -1)
                    json.put("routeDistance", course?.routeDistance ?: -1)
                    json.put("coveredDistance", course?.coveredDistance ?: -1)
                    json.put("finishReached", course?.finishReached ?: false)
                    json.put("remainingTime", course?.remainingTimeMillis ?: -1L)
                    json.put("distanceToRoute", course?.locationMatch?.distanceToRoute ?: 0)
                    json.put("routeChangedCounter", routeChangedCounter)

                    var texts: WearNavigationState.DashboardTexts? = null
                    // navistate 0 stands for "no state"; texts are only taken when both a
                    // navigation state and a course exist.
                    if (navState != null && course != null) {
                        json.put("navistate", navState.id)
                        texts = navState.dashboardTexts
                    } else {
                        json.put("navistate", 0)
                    }

                    if (texts != null && course != null) {
                        // The texts are refreshed from the next crossing for the watch channel and
                        // the current distances before they are read.
                        texts.update(course.nextCrossing(OutputChannel.WATCH), course.remainingDistance, course.locationMatch.distanceToRoute)
                        json.put("dashboardUpperText", texts.upperText ?: "")
                        json.put("dashboardLowerText", texts.lowerText ?: "")
                        json.put("dashboardImage", texts.image ?: "")
                        json.put("dashboardColor", texts.color)
                    } else {
                        json.put("dashboardUpperText", "")
                        // With no texts available, the dashboard shows the localized "please wait"
                        // string in the lower line.
                        json.put("dashboardLowerText", context.getString(R.string.pleaseWait))
                        json.put("dashboardImage", "")
                        json.put("dashboardColor", 0)
                    }

                    json.put("userLat", bundle.latitude)
                    json.put("userLon", bundle.longitude)
                }
            }

            // Idle snapshots stay valid for 600000 and ask for an update after 300000.
            if (!navigating) {
                json.put("valid", 10 * 60 * 1000)
                json.put("valid_ambient", 10 * 60 * 1000)
                json.put("update_after", 5 * 60 * 1000)
            }
            return json.toString().toByteArray()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Recomputes the navigation state from the cached inputs, but only notifies when the state id
     * changes.
     */
    private fun updateNavigationState() {
        val bundle = collectorBundle
        val collectorState = collectorState
        val oldState = navigationState
        val texts = oldState?.dashboardTexts
        val course = routeCourse
        val locations = routeLocations
        val collection = routeCollection
        val context = appContext
        // Keep the current dashboard texts while they are still meant to be shown
        if (oldState != null && oldState.id != 0 && texts != null && texts.showUntil > 0 && System.currentTimeMillis() < texts.showUntil) {
            return
        }
        // If any input is missing, the previous navigationState is kept unchanged rather than
        // cleared.
        if (context != null && bundle != null && collectorState != null && course != null && locations != null && collection != null) {
            val newState = WearNavigationState(context, course)
            navigationState = newState
            // The first state always notifies; later states notify only when their id differs, so
            // progress changes alone do not trigger a notification.
            if (oldState == null || newState.id != oldState.id) {
                notifySenderChanged()
            }
        }
    }

    /**
     * Sends the full route collection together with the counter, or a null payload when no route
     * is loaded.
     */
    fun handleRouteSyncRequest(requestedDataPackage: DataPackage, requestHandler: RequestHandler) {
        val collection = routeCollection
        if (collection != null) {
            requestHandler.sendResponse(requestedDataPackage, RouteSyncRequest.RouteSyncPayload(collection, routeChangedCounter))
        } else {
            requestHandler.sendResponse(requestedDataPackage, null)
        }
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        this.routeCourse = routeCourse
        // Course updates do not notify directly; updateNavigationState decides whether the watch
        // needs to be told.
        updateNavigationState()
    }

    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        // Anything other than a feature collection, including null, clears the route, its
        // locations and the course. navigationState is not reset here.
        if (newRoute != null && newRoute is GeoJsonFeatureCollection) {
            routeChangedCounter++
            routeCollection = newRoute
            routeLocations = newRoute.joinedCoordinates()

        } else {
            routeCollection = null
            routeLocations = null
            routeCourse = null
            // The counter also increments on a clear, for example from 3 to 4, so the watch sees
            // the removal as a new version.
            routeChangedCounter++
        }
        notifySenderChanged()
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {}

    override fun onStateChanged(previous: TrackingState, current: TrackingState) {
        // The cached state is what serialize checks against STARTED and PAUSED.
        collectorState = current
        notifySenderChanged()
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {}

    override fun onLocationsUpdated(locations: List<Location>) {}

    /**
     * The bundle is stored without a notification; it is picked up by the next serialize call.
     */
    override fun onDataUpdated(dataBundle: DataCollectorBundle) {
        this.collectorBundle = dataBundle
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast assumes the bound binder is the recorder's own binder type.
            val binder = service as TrackRecorderService.TrackRecorderBinder
            // This instance is registered for both tracking and route callbacks, and both
            // registrations are removed on disconnect.
            trackRecorderService = binder.getService()
            val trackRecorderService = trackRecorderService
            if (trackRecorderService != null) {
                trackRecorderService.addListener(this@RouteSyncModel)
                trackRecorderService.addRouteListener(this@RouteSyncModel)
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            trackRecorderService?.removeListener(this@RouteSyncModel)
            trackRecorderService?.removeRouteListener(this@RouteSyncModel)
            trackRecorderService = null
        }
    }
}
