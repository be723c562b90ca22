/*
 * Connects a track-recording service to a watch. It turns the recorder state into JSON, answers
 * track sync requests with points newer than a given time, and runs the pause, start and stop
 * commands. The first serialize call starts and binds TrackRecorderService. Once connected, this
 * object registers as a data and route listener, so the state, bundle and locations that callbacks
 * deliver are cached for serialize and sendTrackSyncResponse. A command that arrives before the
 * connection is stored in dataPackage and requestHandler and replayed on connect. Command handling
 * and observer swaps are posted to the main looper.
 */
package com.zendelix.showcase.wear.model

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.location.Location
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollector.TrackingState
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.framework.PermissionUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.livedata.UserProfileLiveData
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.trackrecorder.TrackRecorder
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.StringPayload
import com.zendelix.wearcommunication.requests.TrackSyncRequest
import org.json.JSONException
import org.json.JSONObject

class TrackRecorderWearSync : WearModel("track_recorder"), DataCollector.Listener, RouteCourseManager.Listener {

    /**
     * Keeps track equal to the latest pair emitted by the service's tracking status LiveData.
     * refreshTrackObserver attaches it with observeForever, so it stays attached until
     * refreshTrackObserver removes it.
     */
    private val stateObserver = object : Observer<TrackRecorder.TrackTemplatePair> {
        override fun onChanged(d: TrackRecorder.TrackTemplatePair) {
            track = d.track
        }
    }

    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The local binder hands over the service object itself, so later calls on it are
            // direct method calls.
            trackRecorderService = (service as TrackRecorderService.TrackRecorderBinder).getService()
            trackRecorderService?.addListener(this@TrackRecorderWearSync as DataCollector.Listener)
            trackRecorderService?.addRouteListener(this@TrackRecorderWearSync as RouteCourseManager.Listener)

            // a command that arrived before the service was connected is handled now
            if (dataPackage != null && context != null) {
                // context is set only by startAndBindService, so a replay needs serialize to have
                // run first. requestHandler is stored in handleCommand together with dataPackage.
                handleCommand(dataPackage!!, context!!, requestHandler!!)
            }
        }

        // Listeners are removed before the field is nulled. A null field makes the next serialize
        // call start and bind the service again.
        override fun onServiceDisconnected(className: ComponentName) {
            trackRecorderService?.removeListener(this@TrackRecorderWearSync as DataCollector.Listener)
            trackRecorderService?.removeRouteListener(this@TrackRecorderWearSync as RouteCourseManager.Listener)
            trackRecorderService = null
        }
    }

    /**
     * Non-null only between connection and disconnection. serialize and handleCommand branch on
     * whether it is null.
     */
    private var trackRecorderService: TrackRecorderService? = null
    private var context: Context? = null

    /**
     * Latest values pushed by the DataCollector callbacks. serialize reports duration only when
     * both are non-null.
     */
    private var bundle: DataCollectorBundle? = null
    private var trackingState: TrackingState? = null

    private var trackLiveData: LiveData<TrackRecorder.TrackTemplatePair>? = null
    private var track: Track? = null
    private var handler: Handler? = null

    /**
     * Latest list from onLocationsUpdated. While it is null, sendTrackSyncResponse sends nothing.
     */
    private var locations: List<Location>? = null

    /**
     * Command waiting for the service connection. It is cleared when handleCommand runs it with a
     * connected service.
     */
    var dataPackage: DataPackage? = null
    var requestHandler: RequestHandler? = null

    private fun startAndBindService(context: Context) {
        handler = Handler()
        this.context = context
        val intent = Intent(context, TrackRecorderService::class.java)
        // The service is started as well as bound, so it keeps running under startService rules
        // and does not depend only on this binding.
        context.startService(intent)
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Serializes the recorder state as JSON with the following keys.
     * a) modelId -> the same value as used in model
     * b) recording / paused -> the current recording state, both false if not recording or if state undefined
     * c) update_after -> short only in active state, otherwise a long waiting time
     * d) valid / valid_ambient -> short only in active state, otherwise long
     * <p/>
     * long "duration" -> in ms, whenever data and state are known
     *
     * Only while recording or paused
     * double "length" -> in meter
     * double "height_gain" -> in meter
     * double "height_loss" -> in meter
     * int "track_point_count" -> amount of points
     * long "track_start_time" -> start time in ms
     * long "track_end_time" -> end time in ms
     *
     * @param context context used to start and bind the track recorder service
     * @return the UTF-8 encoded JSON according to the above description, or null on a JSON error
     */
    override fun serialize(context: Context): ByteArray? {
        // Binding is asynchronous, so this call still uses whatever is cached. On the very first
        // call that is usually the not-recording branch.
        if (trackRecorderService == null) {
            startAndBindService(context)
        }

        try {
            val obj = JSONObject()
            obj.put("modelId", key)

            var isValid = false

            // Example: a bundle has arrived but no state change yet. The result is
            // recording=false, paused=false, no duration and the long intervals below.
            if (bundle != null && trackingState != null) {
                obj.put("duration", bundle!!.trackedMilliseconds)

                if (trackingState == TrackingState.STARTED || trackingState == TrackingState.PAUSED) {
                    isValid = true
                    obj.put("recording", trackingState == TrackingState.STARTED)
                    obj.put("paused", trackingState == TrackingState.PAUSED)

                    // Active intervals in ms: valid for 20 s, 90 s in ambient mode, next update
                    // after 5 s.
                    obj.put("valid", 20000)
                    obj.put("valid_ambient", 90000)
                    obj.put("update_after", 5000)

                    obj.put("length", bundle!!.totalDistance)

                    // JSONObject.put throws JSONException for a NaN double, so unknown ascent and
                    // descent are sent as 0 instead.
                    if (!bundle!!.totalAscent.isNaN()) {
                        obj.put("height_gain", bundle!!.totalAscent)
                    } else {
                        obj.put("height_gain", 0)
                    }

                    if (!bundle!!.totalDescent.isNaN()) {
                        obj.put("height_loss", bundle!!.totalDescent)
                    } else {
                        obj.put("height_loss", 0)
                    }

                    // The first and last list entries give the start and end times. Example:
                    // points at 1000, 2000 and 3000 give count 3, start 1000 and end 3000. An
                    // empty list gives count 0 and no times.
                    if (locations != null) {
                        obj.put("track_point_count", locations!!.size)
                        if (!locations!!.isEmpty()) {
                            obj.put("track_start_time", locations!![0].time)
                            obj.put("track_end_time", locations!![locations!!.size - 1].time)
                        }
                    }

                } else {
                    obj.put("recording", false)
                    obj.put("paused", false)
                }
            } else {
                obj.put("recording", false)
                obj.put("paused", false)
            }
            // If nothing is recording, we update not too often.
            if (!isValid) {
                // time is in ms
                obj.put("valid", 600000)
                obj.put("valid_ambient", 600000)
                obj.put("update_after", 300000)
            }
            // Kotlin's toByteArray encodes the string as UTF-8.
            return obj.toString().toByteArray()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return null
    }

    fun sendTrackSyncResponse(requestPackage: DataPackage, requestHandler: RequestHandler) {
        // The payload carries a millisecond cutoff. Text that is not a number makes toLong throw
        // NumberFormatException.
        val timeMS = StringPayload(requestPackage.payload).string.toLong()
        if (track == null) {
            // The refresh is posted to the main looper, so it does not change the points sent in
            // this response.
            refreshTrackObserver()
        }
        // When no locations have arrived, no response is sent at all.
        locations?.let {
            val pointList = ArrayList<TrackSyncRequest.TrackSyncPointPayload>()
            for (location in it) {
                // The comparison is strict. Example: with cutoff 2000 and points at 1000, 2000 and
                // 3000, only 3000 is sent. If nothing is newer, an empty list is sent.
                if (location.time > timeMS) {
                    val trackSyncPointPayload =
                        TrackSyncRequest.TrackSyncPointPayload(location.time)
                    trackSyncPointPayload.lat = location.latitude
                    trackSyncPointPayload.lon = location.longitude
                    trackSyncPointPayload.timestamp = location.time
                    pointList.add(trackSyncPointPayload)
                }
            }
            requestHandler.sendResponse(requestPackage, TrackSyncRequest.TrackSyncPayload(pointList))
        }
    }

    fun handleCommand(requestPackage: DataPackage, context: Context, requestHandler: RequestHandler) {
        // if the service is not connected yet, the request is kept and handled once it connects
        Handler(Looper.getMainLooper()).post {
            val service = trackRecorderService
            if (service != null) {
                // Cleared first so that a replayed command is not stored for another replay.
                dataPackage = null
                val commandPayload = StringPayload(requestPackage.payload)
                commandPayload.string?.let {
                    // Any other command string, or a null string, gets no response.
                    when (commandPayload.string) {
                        "pause" -> {
                            service.pauseRecording()
                            requestHandler.sendResponse(
                                requestPackage,
                                StringPayload("OK")
                            )
                        }
                        "start" -> {
                            // The profile LiveData is registered and then observed once. The first
                            // value unregisters it again. A null user gives LOGIN_REQUIRED,
                            // missing location permission or disabled location gives ERROR, and
                            // otherwise recording starts with OK.
                            UserProfileLiveData
                                .holder.get(context.applicationContext as Application)
                                .register()
                            UserProfileLiveData
                                .holder.get(context.applicationContext as Application)
                                .observeOnce(
                                    object : Observer<User> {
                                        override fun onChanged(user: User?) {
                                            UserProfileLiveData
                                                .holder.get(context.applicationContext as Application)
                                                .unregister()

                                            if (user != null) {
                                                if (PermissionUtils.hasLocationPermission(context)
                                                    && PermissionUtils.isLocationEnabled(context)
                                                ) {
                                                    service.startRecording()
                                                    requestHandler.sendResponse(
                                                        requestPackage,
                                                        StringPayload("OK")
                                                    )
                                                } else {
                                                    requestHandler.sendResponse(
                                                        requestPackage,
                                                        StringPayload("ERROR")
                                                    )
                                                }
                                            } else {
                                                requestHandler.sendResponse(
                                                    requestPackage,
                                                    StringPayload("LOGIN_REQUIRED")
                                                )
                                            }
                                        }
                                    }
                                )
                        }
                        "stop" -> {
                            service.stopRecording()
                            requestHandler.sendResponse(
                                requestPackage,
                                StringPayload("OK")
                            )
                        }
                    }
                }
            } else {
                // Only one command is kept, so a second command before connection replaces the
                // first.
                this.dataPackage = requestPackage
                this.requestHandler = requestHandler
            }
        }
    }

    override fun onRouteChanged(
        oldRoute: GeoJson?,
        newRoute: GeoJson?,
        destinationReached: Boolean
    ) {
        // A route change tells the sender that state changed, so the watch asks for fresh data.
        notifySenderChanged()
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {}

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {}

    /**
     * Only a change from STOPPED to STARTED swaps the track observer, so a new recording does not
     * show the previous track. Pause and resume keep the current one.
     */
    override fun onStateChanged(previous: TrackingState, current: TrackingState) {
        trackingState = current
        if (previous == TrackingState.STOPPED &&
            current == TrackingState.STARTED
        ) {
            refreshTrackObserver()
        }
        notifySenderChanged()
    }

    override fun onDataUpdated(data: DataCollectorBundle) {
        // Only cached, with no change notification. The watch sees new values on its next poll,
        // which comes after update_after.
        bundle = data
    }

    private fun refreshTrackObserver() {
        Handler(Looper.getMainLooper()).post {
            // Detach from the old LiveData before attaching to the new one, otherwise an old
            // observeForever keeps writing track. track stays null until the new LiveData emits.
            trackLiveData?.removeObserver(stateObserver)
            track = null
            trackLiveData = trackRecorderService?.getTrackingStatus()
            trackLiveData?.observeForever(stateObserver)
        }
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {}

    override fun onLocationsUpdated(locations: List<Location>) {
        // The list reference is stored as given and read by serialize and sendTrackSyncResponse.
        this.locations = locations
    }
}
