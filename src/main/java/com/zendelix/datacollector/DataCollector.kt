/*
 * Turns a stream of location fixes into live track statistics (distance, moving time, speed, pace,
 * acceleration, climb rate, altitude range, ascent and descent) and pushes them to registered
 * listeners. start, pause and stop move the collector between states and switch which shared
 * location source it observes. Each accepted fix passes through onLocation, which filters it,
 * updates timing and moving distance, and hands it to addTrackPoint, where altitude is smoothed
 * and redundant points are removed. A one-second handler tick runs updateStatistics over a
 * 15-second window of recent fixes. Every change is copied into a fresh DataCollectorBundle
 * snapshot before listeners are told.
 */
package com.zendelix.datacollector

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import com.zendelix.framework.PermissionUtils
import com.zendelix.framework.average.MovingAverage
import com.zendelix.location.HighAccuracyLocationLiveData
import com.zendelix.location.SteadyLocationLiveData
import com.zendelix.math.Units
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Registered as a LiveData observer on the location sources, so each delivered fix arrives through
 * onChanged. The handler is created in init with the no-argument constructor, which binds it to
 * the creating thread's Looper. All tick work therefore runs on that thread.
 */
class DataCollector(private val context: Context, private val developerModeActive: Boolean) : Observer<Location> {
    /**
     * Null when the system service is not a LocationManager. notifyGpsSignalState then treats GPS
     * as disabled.
     */
    private val locationManager: LocationManager?
    private val listeners: MutableList<Listener> = ArrayList()
    private val handler: Handler
    /**
     * Raw accepted fixes from the last 15 seconds, oldest first. updateStatistics prunes it and
     * reads it.
     */
    private val shortWindow: MutableList<Location> = ArrayList()
    /**
     * Track points after filtering. addTrackPoint may remove middle points from it again, so its
     * size can shrink.
     */
    private val locations: MutableList<Location> = ArrayList()
    /**
     * Holds 20 altitude samples. It is a var because restoreState swaps in a fresh instance and
     * refills it.
     */
    private var altitudeFilter: MovingAverage
    private val speedFilter = MovingAverage(10)
    private var tickRunnable: Runnable? = null
    /**
     * Previous accepted fix. onLocation measures time and distance from it.
     */
    private var lastLocation: Location? = null
    /**
     * Most recent fix whose altitude was kept rather than replaced. addTrackPoint uses it for the
     * spike test.
     */
    private var lastAltitudeLocation: Location? = null
    /**
     * Wall-clock time of the previous tick. The gap since then is added to recorded or paused
     * time.
     */
    private var lastTickTime: Long = 0
    /**
     * Set on every start(), including a resume. Moving time and the GPS-missing check only count
     * fixes newer than this.
     */
    private var startTime: Long = 0
    private var pausedAt: Long = 0
    private var trackRecorder: TrackRecorder? = null

    /**
     * Stops recalculateAscentDescent from running again on later ticks while the tracked seconds
     * still sit on the same multiple of 120.
     */
    private var altitudeUpdated = false
    private var moving = false

    private var gpsSignalMissing = false
    /**
     * Starts true, and resetState does not clear it. It changes only when the smoothed speed
     * crosses one of the two thresholds in the companion object.
     */
    private var lowSpeed = true

    var state: TrackingState = TrackingState.STOPPED
        private set

    // The collected data
    private var totalAscent: Double = 0.0
    private var totalDescent: Double = 0.0
    private var totalDistance: Double = 0.0
    private var movedDistance: Double = 0.0
    private var minAltitude: Double = 0.0
    private var maxAltitude: Double = 0.0
    private var currentAltitude: Double = 0.0
    private var currentSpeed: Double = 0.0
    private var maxSpeed: Double = 0.0
    private var averageSpeed: Double = 0.0
    private var totalAverageSpeed: Double = 0.0
    private var acceleration: Double = 0.0
    private var minutesPerMeter: Double = 0.0
    private var averageMinutesPerMeter: Double = 0.0
    private var metersPerMinute: Double = 0.0
    private var averageMetersPerMinute: Double = 0.0
    private var climbRate: Double = 0.0
    private var bearing: Float = 0f

    private var recordedMilliseconds: Long = 0
    private var trackedMilliseconds: Long = 0
    private var movedMilliseconds: Long = 0
    private var pausedMilliseconds: Long = 0

    private var gpsAccuracy: Float = 0f

    private var gpsSignalStrength: Int = 0

    /**
     * Latest snapshot. createBundle replaces it on every notification, so listeners receive a
     * fresh object each time.
     */
    var bundle: DataCollectorBundle
        private set

    init {
        bundle = createBundle()
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        handler = Handler()
        altitudeFilter = MovingAverage(20)
    }

    /**
     * LiveData callback for both location sources. The fix is passed straight on to onLocation.
     */
    override fun onChanged(t: Location?) {
        onLocation(t)
    }

    /**
     * Listeners hear about real transitions only. Setting the current state again notifies no one.
     */
    private fun setState(newState: TrackingState) {
        if (this.state != newState) {
            val prev = this.state
            this.state = newState
            for (listener in listeners) {
                listener.onStateChanged(prev, this.state)
            }
        }
    }

    val isTracking: Boolean
        get() = this.state == TrackingState.STARTED || this.state == TrackingState.PAUSED

    /**
     * Removes this observer from both sources. Because they are observed with observeForever, this
     * must run before the collector is dropped.
     */
    fun releaseSources() {
        // unregister and release all sources
        updateSourceRegistration(LocationPriority.NONE)
    }

    /**
     * Rebuilds a run from a saved snapshot and its track points.
     */
    fun restoreState(
        data: DataCollectorBundle,
        locations: List<Location>,
        state: TrackingState
    ) {
        // stop() returns early when already STOPPED, so resetState is also called to clear state
        // in every case.
        stop()
        resetState()

        // Track points are added before the counters are copied. The altitude filter below is
        // seeded from them.
        this.locations.addAll(locations)

        this.totalAscent = data.totalAscent
        this.totalDescent = data.totalDescent
        this.totalDistance = data.totalDistance
        this.movedDistance = data.movedDistance
        this.minAltitude = data.minAltitude
        this.maxAltitude = data.maxAltitude
        this.currentAltitude = data.currentAltitude
        this.currentSpeed = data.currentSpeed
        this.maxSpeed = data.maxSpeed
        this.averageSpeed = data.averageSpeed
        this.totalAverageSpeed = data.totalAverageSpeed
        this.acceleration = data.acceleration
        this.minutesPerMeter = data.minutesPerMeter
        this.averageMinutesPerMeter = data.averageMinutesPerMeter
        this.metersPerMinute = data.metersPerMinute
        this.averageMetersPerMinute = data.averageMetersPerMinute
        this.climbRate = data.climbRate
        this.bearing = data.bearing
        this.trackedMilliseconds = data.trackedMilliseconds
        this.recordedMilliseconds = data.recordedMilliseconds
        this.movedMilliseconds = data.movedMilliseconds
        this.pausedMilliseconds = data.pausedMilliseconds
        this.gpsAccuracy = data.gpsAccuracy
        this.gpsSignalStrength = data.gpsSignalStrength

        // Refills the altitude filter from the newest saved points backwards until it holds 20
        // samples. Smoothing therefore continues from the saved altitudes instead of starting
        // empty.
        altitudeFilter = MovingAverage(20)
        for (l: Location in locations.asReversed()) {
            altitudeFilter.add(l.altitude.toFloat())
            if (altitudeFilter.isFull) {
                break
            }
        }

        // start() returns without doing anything if location permission is missing. pause() then
        // also does nothing, because the state is not STARTED. pausedAt is set to the time of the
        // restore, so pausedSinceMilliseconds counts from then.
        when (state) {
            TrackingState.PAUSED -> {
                start()
                pause()
            }

            TrackingState.STARTED -> {
                start()
            }

            else -> {}
        }
    }

    /**
     * Does exactly what releaseSources does: it removes this observer from both sources.
     */
    fun detachSources() {
        // unregister all sources
        updateSourceRegistration(LocationPriority.NONE)
    }

    // - PRIVATE METHODS

    private fun createBundle(): DataCollectorBundle {
        // Copies every counter into a new bundle so listeners never read the live fields.
        val bundle = DataCollectorBundle()
        bundle.totalAscent = totalAscent
        bundle.totalDescent = totalDescent
        bundle.totalDistance = totalDistance
        bundle.movedDistance = movedDistance
        bundle.minAltitude = minAltitude
        bundle.maxAltitude = maxAltitude
        bundle.currentAltitude = currentAltitude
        bundle.currentSpeed = currentSpeed
        bundle.maxSpeed = maxSpeed
        bundle.averageSpeed = averageSpeed
        bundle.totalAverageSpeed = totalAverageSpeed
        bundle.acceleration = acceleration
        bundle.minutesPerMeter = minutesPerMeter
        bundle.averageMinutesPerMeter = averageMinutesPerMeter
        bundle.metersPerMinute = metersPerMinute
        bundle.averageMetersPerMinute = averageMetersPerMinute
        bundle.climbRate = climbRate
        bundle.bearing = bearing
        bundle.trackedMilliseconds = trackedMilliseconds
        bundle.recordedMilliseconds = recordedMilliseconds
        bundle.movedMilliseconds = movedMilliseconds
        bundle.pausedMilliseconds = pausedMilliseconds
        // Grows only while paused. For example, a pause taken 90 000 ms ago gives 90 000; any
        // other state gives 0.
        bundle.pausedSinceMilliseconds = if (state == TrackingState.PAUSED)
            (System.currentTimeMillis() - pausedAt)
        else
            0
        bundle.gpsAccuracy = gpsAccuracy
        bundle.gpsSignalStrength = gpsSignalStrength
        // Latitude and longitude come from the last track point. Both are 0.0 when there are no
        // points yet.
        bundle.latitude = if (locations.isNotEmpty()) locations.last().latitude else 0.0
        bundle.longitude = if (locations.isNotEmpty()) locations.last().longitude else 0.0
        bundle.lowSpeed = lowSpeed
        bundle.moving = moving
        return bundle
    }

    /**
     * HIGH is used while STARTED, MEDIUM while PAUSED, and NONE when stopped or released. Each
     * branch removes this observer from the source it does not want, so at most one source
     * delivers fixes at a time.
     */
    private fun updateSourceRegistration(priority: LocationPriority) {
        when (priority) {
            LocationPriority.HIGH -> {
                // Only observe the high accuracy source
                SteadyLocationLiveData.getInstance(context).removeObserver(this)
                HighAccuracyLocationLiveData.getInstance(context).observeForever(this)
            }

            LocationPriority.MEDIUM -> {
                // Only observe the steady source
                SteadyLocationLiveData.getInstance(context).observeForever(this)
                HighAccuracyLocationLiveData.getInstance(context).removeObserver(this)
            }

            LocationPriority.NONE -> {
                SteadyLocationLiveData.getInstance(context).removeObserver(this)
                HighAccuracyLocationLiveData.getInstance(context).removeObserver(this)
            }

            else -> {}
        }
    }

    /**
     * Clears counters and track data. The altitude and speed filters, lastAltitudeLocation, and
     * the lowSpeed and moving flags are left as they are.
     */
    private fun resetState() {
        trackRecorder = null
        lastLocation = null
        movedDistance = 0.0
        recordedMilliseconds = 0
        locations.clear()
        shortWindow.clear()
        totalAscent = 0.0
        totalDescent = 0.0
        totalDistance = 0.0
        minAltitude = 0.0
        maxAltitude = 0.0
        currentAltitude = 0.0
        currentSpeed = 0.0
        maxSpeed = 0.0
        averageSpeed = 0.0
        totalAverageSpeed = 0.0
        acceleration = 0.0
        minutesPerMeter = 0.0
        averageMinutesPerMeter = 0.0
        metersPerMinute = 0.0
        averageMetersPerMinute = 0.0
        climbRate = 0.0
        bearing = 0f
        trackedMilliseconds = 0
        movedMilliseconds = 0
        pausedMilliseconds = 0
        gpsAccuracy = 0f
        gpsSignalStrength = 0
    }

    /**
     * Resuming from PAUSED also comes through here. It resets startTime and lastTickTime and
     * replaces the tick loop.
     */
    fun start() {
        if (state == TrackingState.STARTED) return
        // Needs fine or coarse location permission. Without both, start() returns silently and the
        // state is unchanged.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // A TrackRecorder is created only in developer mode. It is kept across a pause and resume,
        // and resetState clears it.
        if (this.trackRecorder == null) {
            if (this.developerModeActive) {
                this.trackRecorder = TrackRecorder(context)
            }
        }
        updateSourceRegistration(LocationPriority.HIGH)
        lastTickTime = System.currentTimeMillis()
        startTime = System.currentTimeMillis()
        // Run every second to calculate speed, climb, etc.
        if (tickRunnable != null) {
            // Removes the previous loop's callback so that only one tick chain ever runs.
            handler.removeCallbacks(tickRunnable!!)
        }
        tickRunnable = object : Runnable {
            override fun run() {
                updateStatistics()
                // Reposts itself every second until stop() removes it. The tick keeps running
                // while paused, so paused time keeps growing.
                handler.postDelayed(this, TimeUnit.SECONDS.toMillis(1))
            }
        }
        // The first tick runs on the next loop pass. Because lastTickTime was just set, it adds
        // almost no time.
        handler.post(tickRunnable!!)
        setState(TrackingState.STARTED)
        notifyDataUpdated()
    }

    /**
     * Only allowed from STARTED. Location fixes are then ignored by onLocation, but the tick keeps
     * counting pausedMilliseconds.
     */
    fun pause() {
        if (state == TrackingState.STARTED) {
            setState(TrackingState.PAUSED)
            moving = false
            pausedAt = System.currentTimeMillis()
            updateSourceRegistration(LocationPriority.MEDIUM)
            notifyDataUpdated()
        }
    }

    /**
     * Switches the source to NONE, ends the tick loop and wipes all data. Listeners receive zeroed
     * values and an empty location list.
     */
    fun stop() {
        if (state == TrackingState.STOPPED) {
            return
        }
        setState(TrackingState.STOPPED)
        updateSourceRegistration(LocationPriority.NONE)
        if (tickRunnable != null) {
            handler.removeCallbacks(tickRunnable!!)
        }

        resetState()

        notifyDataUpdated()
        notifyLocationsUpdated()
    }

    /**
     * Runs once per second. While paused it only adds the elapsed time to pausedMilliseconds.
     */
    private fun updateStatistics() {
        val realNow = System.currentTimeMillis()

        var prevTime: Long = 0

        var alt: Double = 0.0
        var lastTime: Long = 0
        var lastAlt: Double = 0.0
        var lastSpeed: Double = 0.0
        var speed: Double = 0.0

        var dF: Double = 0.0
        var dFAvg: Double = 0.0

        val millisecondsSinceLastTick = realNow - lastTickTime
        lastTickTime = realNow

        if (state == TrackingState.PAUSED) {
            pausedMilliseconds += millisecondsSinceLastTick
            notifyDataUpdated()
            return
        }

        recordedMilliseconds += millisecondsSinceLastTick

        // remove outdated items from shortWindow
        while (shortWindow.size > 0) {
            val l = shortWindow[0]
            prevTime = l.time
            if (prevTime.toDouble() <= (realNow - (15 * 1000))) {
                shortWindow.removeAt(0)
            } else break
        }
        // Needs two or more fixes. With fewer, lastTime and prevTime stay 0, so climb rate and
        // pace are not updated this tick.
        if (shortWindow.size >= 2) {
            val last = shortWindow[shortWindow.size - 1]
            lastTime = last.time
            lastAlt = last.altitude
            lastSpeed = if (last.hasSpeed()) last.speed.toDouble() else 0.0
            // walk through the items in the shortWindow list, newest to oldest
            for (i in shortWindow.size - 2 downTo 0) {
                val l = shortWindow[i]
                val locationTime = l.time
                // time since this location
                val timeDiff = (lastTime.toDouble()) - locationTime
                // deal with acceleration
                if (timeDiff <= 2000) {
                    // speed of the oldest location in the acceleration window
                    speed = if (l.hasSpeed()) l.speed.toDouble() else 0.0
                    dFAvg += l.distanceTo(shortWindow[i + 1]).toDouble()
                }
                // deal with climb rate and pace
                if (timeDiff <= 15000) {
                    alt = l.altitude
                    dF += l.distanceTo(shortWindow[i + 1]).toDouble()
                    prevTime = locationTime
                }
            }
        } else {
            prevTime = 0
        }
        // Acceleration comes from (v² − u²) / (2d). For example, lastSpeed 4 m/s, speed 3 m/s and
        // dFAvg 3.5 m give (16 − 9) / 7 = 1 m/s², which is blended with 60% weight. Results of
        // 0.01 or less leave the old value in place.
        if (dFAvg != 0.0 && lastSpeed != speed) {
            val accel = (lastSpeed.pow(2.0) - speed.pow(2.0)) / (2 * dFAvg)
            if (abs(accel) > 0.01) {
                // apply exponential moving average
                acceleration = accel * 0.6 + acceleration * 0.4
            }
        } else {
            acceleration = 0.0
        }
        // change in altitude over the climb rate window
        val altChangeSlow = lastAlt - alt
        val timeChange = lastTime - prevTime
        // The altitude change (in metres) divided by the window length in minutes gives a
        // metres-per-minute term. For example, 3 m over 15 000 ms is 12 m/min, and 0.1 of that is
        // added to 0.4 of the previous value. Changes of 0.25 m or less reset the climb rate to 0.
        climbRate = if (abs(altChangeSlow) > 0.25 && timeChange > 1) {
            climbRate * 0.4 + altChangeSlow / (timeChange / 60000.0) * 0.1
        } else {
            0.0
        }
        // currentSpeed is the speed of the last fix. When it is 0, the live values are zeroed
        // instead of smoothed.
        if (currentSpeed > 0) {
            // speed for display is average over everything
            if (movedMilliseconds > 0) {
                // Average speed uses only moving time and moving distance. Values above 1000 m/s
                // are treated as invalid.
                val avg = movedDistance / (movedMilliseconds / 1000.0)
                averageSpeed = if (avg < 0 || avg > 1000) 0.0 else avg
            }
            // pace for display is smoothed over the short window
            if (dF > 0) {
                // Pace is minutes per metre over the 15 s window, smoothed with weights 0.1 and
                // 0.9. metersPerMinute is its inverse.
                minutesPerMeter =
                    (lastTime - prevTime) / 60000.0 / dF * 0.1 + minutesPerMeter * 0.9
                metersPerMinute = 1 / minutesPerMeter
            }
        } else {
            currentSpeed = 0.0
            minutesPerMeter = 0.0
            metersPerMinute = 0.0
            acceleration = 0.0
            climbRate = 0.0
        }
        // Overall averages use all tracked time, including standing still. For example, 1200 m in
        // 600 000 ms gives 2 m/s and 0.00833 min/m.
        if (trackedMilliseconds > 0 && totalDistance > 0) {
            totalAverageSpeed = totalDistance / (trackedMilliseconds / 1000.0)
            averageMinutesPerMeter = (trackedMilliseconds / (1000.0 * 60)) / totalDistance
            averageMetersPerMinute = 1 / averageMinutesPerMeter
        }
        // The maximum speed is only recorded after more than 10 s and 50 m of track. This keeps
        // early fixes from setting it.
        if (trackedMilliseconds > 10000 && totalDistance > 50) {
            maxSpeed = max(maxSpeed, currentSpeed)
        }

        // Ascent and descent are rebuilt when the tracked seconds land on a multiple of 120.
        // tracked time only grows when fixes arrive, so the same value can last for several ticks;
        // the flag limits it to one run.
        if (trackedMilliseconds > 0 && (trackedMilliseconds / 1000) % 120 == 0L) {
            if (!altitudeUpdated) {
                recalculateAscentDescent()
                Log.d("DataCollector", "Updated altitude with the jenssche algorithm...")
                altitudeUpdated = true
            }
        } else {
            altitudeUpdated = false
        }
        notifyDataUpdated()
        notifyGpsSignalState()
    }

    /**
     * Only checked while STARTED and with location permission. Listeners are told only when the
     * missing flag flips.
     */
    private fun notifyGpsSignalState() {
        if (this.state != TrackingState.STARTED) {
            return
        }
        if (!PermissionUtils.hasLocationPermission(this.context)) return

        var missing: Boolean
        val enabled = this.locationManager != null &&
            this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (!enabled) {
            missing = true
        } else {
            // Before the first fix after start, startTime is used, so the signal does not count as
            // missing. Once a fix has arrived, it counts as missing when that fix is more than one
            // minute old.
            val lastLocationTime = if (this.lastLocation != null) this.lastLocation!!.time
            else this.startTime
            if (lastLocationTime > this.startTime
                && (System.currentTimeMillis() - lastLocationTime) > TimeUnit.MINUTES.toMillis(1)
            ) {
                missing = true
            } else {
                missing = false
            }
        }

        if (missing != this.gpsSignalMissing) {
            this.gpsSignalMissing = missing
            for (listener in this.listeners) {
                listener.onGPSSignalStateChanged(this.gpsSignalMissing, enabled)
            }
        }
    }

    /**
     * Smooths the altitude, appends the point, updates totalDistance with point thinning, and
     * checks the speed thresholds. It may remove earlier points from locations.
     */
    private fun addTrackPoint(location: Location) {
        if (location.hasAltitude()) {
            // Altitude filtering
            // If the altitude differs a lot from the filtered average and from the last altitude
            // shortly before, replace it by the average of the altitude filter
            val lastAltitude = lastAltitudeLocation
            // A spike needs all four conditions at once. For example, with a filter average of 500
            // m, a reading of 540 m taken 3 s after a kept 520 m is replaced by 500. A reading of
            // 525 m is kept, because it is within 30 m of the average.
            if (lastAltitude != null && altitudeFilter.isFull &&
                abs(location.altitude - altitudeFilter.average()) > 30 && // value differs by more than 30
                abs(location.altitude - lastAltitude.altitude) > 10 && // the actual distance to the last altitude is more than 10 meters
                location.time - lastAltitude.time <= 5000 // points are close together in time
            ) {
                location.altitude = altitudeFilter.average().toDouble()
            } else {
                lastAltitudeLocation = location
            }

            // The stored altitude is always the value returned by the filter's add, whether it was
            // replaced or not.
            location.altitude = altitudeFilter.add(location.altitude.toFloat()).toDouble()
        } else {
            // For a fix with no altitude, the newest point's altitude is used while the filter is
            // not yet full; after that the filter average is used.
            if (!altitudeFilter.isFull) {
                val loc = locations.lastOrNull { it.hasAltitude() }
                if (loc != null) {
                    location.altitude = loc.altitude
                }
            } else {
                location.altitude = altitudeFilter.average().toDouble()
            }
        }
        locations.add(location)
        val totalDistance = this.totalDistance
        // With fewer than four points there is nothing to thin. Only the newest segment is added,
        // and jumps over 600 m add nothing.
        val l: Double = if (locations.size < 4) {
            if (locations.size >= 2) {
                val lastLocation = locations[locations.size - 2]
                val nextLocation = locations[locations.size - 1]
                val dF = nextLocation.distanceTo(lastLocation).toDouble()
                totalDistance + if (dF < 0 || dF > 600) {
                    0.0
                } else {
                    dF
                }
            } else {
                // nothing added because we don't have enough points
                totalDistance
            }
        } else {
            // first, second and third are the newest three points, with third being the fix just
            // added.
            val first = locations[locations.size - 3]
            val second = locations[locations.size - 2]
            val third = locations[locations.size - 1]

            val bearing_b = second.bearingTo(third).toDouble()
            val bearing_a = first.bearingTo(second).toDouble()
            val bearing_diff = normalizeAngle(bearing_b - bearing_a)

            val distance_ab = second.distanceTo(third).toDouble()
            val distance_ca = first.distanceTo(third).toDouble()

            var newDistance = totalDistance + distance_ab

            // For example, at 2 m/s, min1 is 10 m and max2 is 30 m. If first is within 10 m of
            // third, or the turn is under 10° and first is within 30 m, second is dropped. Its
            // two-leg path is then replaced by the straight first→third distance.
            val min1 = max(5.0, currentSpeed * 5) // meters
            val max2 = min(200.0, currentSpeed * 15) // meters
            if (distance_ca < min1 || (abs(bearing_diff) < 10 && distance_ca < max2)) {
                // in this case, the point is very close
                // we trash it with a penalty
                locations.removeAt(locations.size - 2)
                newDistance =
                    newDistance - distance_ab - first.distanceTo(second)
                newDistance = newDistance + distance_ca
            } else {
                // point is further away
                val fourth = locations[locations.size - 4]
                val bearing_a_prev = fourth.bearingTo(first).toDouble()
                val bearing_diff_prev = normalizeAngle(bearing_a - bearing_a_prev)
                val bearing_change = bearing_diff_prev + bearing_diff

                // Zig-zag check. When third has come back near fourth and the two turns have
                // opposite signs, the back-and-forth is treated as noise.
                val max_cancel = min(20.0, currentSpeed * 10) // meters
                if (third.distanceTo(fourth) < max_cancel && abs(bearing_change / 2) < 10 && abs(
                        bearing_b
                    ) < 30 && abs(
                        bearing_a
                    ) < 30 && abs(bearing_change) < 10
                ) {
                    var cancel = false

                    if ((bearing_diff < 0 && bearing_diff_prev > 0) ||
                        (bearing_diff > 0 && bearing_diff_prev < 0)
                    ) {
                        // there is no change
                        // we delete both points from the list and proceed
                        cancel = true
                    }

                    if (cancel) {
                        // we use knowledge of the bearing to
                        // remove the first point
                        locations.removeAt(locations.size - 2)
                        locations.removeAt(locations.size - 2)

                        // and the second one by using changed distances
                        newDistance = newDistance - distance_ab - first.distanceTo(
                            second
                        )
                        newDistance =
                            newDistance - fourth.distanceTo(first) + fourth.distanceTo(
                                third
                            )
                    }
                }
            }


            // Clamps the result at 0, because the distance corrections subtract legs.
            if (newDistance < 0) {
                0.0
            } else {
                newDistance
            }
        }
        this.totalDistance = l
        if (location.hasSpeed()) {
            // Average over a 10 sample window to smooth out the speed fluctuations
            val speed = speedFilter.add(location.speed)
            if (speed.isNaN()) {
                // no-op
            }
            else if (speed > highSpeedThreshold && lowSpeed) {
                for (listener in listeners) {
                    listener.onTrackingThresholdCrossed(false)
                }
                lowSpeed = false
            } else if (speed < lowSpeedThreshold && !lowSpeed) {
                for (listener in listeners) {
                    listener.onTrackingThresholdCrossed(true)
                }
                lowSpeed = true
            }
        }

        notifyLocationsUpdated()
    }

    /**
     * Accepts a fix only while STARTED. A fix is rejected if it is older than the last track
     * point, has no accuracy, or has accuracy worse than 250 m.
     */
    fun onLocation(location: Location?) {
        if (location == null) {
            return
        }
        if (state != TrackingState.STARTED) return
        // ignore locations older than the last track point
        if ((location.time - (locations.lastOrNull()?.time ?: 0L)) < 0)
            return
        if (!location.hasAccuracy() || location.accuracy > 250.0) {
            // unusable location, the altitude filter starts over
            altitudeFilter.reset()
            return
        }

        // The recorder gets every fix that passes the basic checks, before the quality checks
        // below.
        this.trackRecorder?.record(location, locations, altitudeFilter.average())

        // Maps accuracy in metres to 0–4 bars. For example, 8 gives 4, 30 gives 2, and 150 gives
        // 0.
        this.gpsSignalStrength = if (location.accuracy < 11) 4
        else if (location.accuracy < 26) 3
        else if (location.accuracy < 51) 2
        else if (location.accuracy < 100) 1
        else 0

        // During the first 4 s of recording, fixes with 26 m accuracy or worse are dropped.
        if (gpsSignalStrength < 3 && recordedMilliseconds < (4 * 1000)) {
            // we have not even four seconds of points, but the accuracy is too low
            return
        }

        // Heuristic: We require a sensible altitude value
        if (location.hasAltitude() && location.altitude == 0.0) return

        val prevLocation = lastLocation
        if (prevLocation != null) {
            val df = prevLocation.distanceTo(location)
            val dms = location.time - prevLocation.time

            val dt = Units.durationUnits.millisToSeconds(dms)

            var speed = if (dt > 0) (df / dt) else 0.0

            // Sanity check for bad locations
            if (df > 100 && dms < 30000 && (location.hasBearing() && location.bearing == -1.0f ||
                        speed.isNaN() || speed > (2 * maxSpeed) || speed > (5 * averageSpeed))
            ) {
                // Ignore this location
                return
            }
            if (dms > 0) {
                trackedMilliseconds += dms
            }

            // Elevation change is added twice, but only to decide whether the user is moving.
            // movedDistance still grows by the flat distance df.
            var trackDistance = df;
            if (prevLocation.hasAltitude() && location.hasAltitude()) {
                val elevationChange =
                    abs(prevLocation.altitude - location.altitude).toFloat()
                // Double the impact of the elevation change because it's not measured as accurately
                trackDistance += elevationChange * 2
            }

            speed = if (dt > 0) (trackDistance / dt) else 0.0

            // Moving needs the previous fix to be newer than the last start, a reported speed, and
            // over 0.3 m/s. Moved time and distance are capped at tracked time and total distance.
            if (prevLocation.time > startTime && location.hasSpeed() && speed > 0.3) {
                moving = true
                movedMilliseconds += dms
                if (movedMilliseconds > trackedMilliseconds) {
                    movedMilliseconds = trackedMilliseconds
                    Log.e(javaClass.name, "The moved milliseconds should never be larger than the recorded ones")
                }
                movedDistance += df
                if (movedDistance > totalDistance) {
                    movedDistance = totalDistance
                    Log.e(javaClass.name, "The moved distance should never be larger than the total distance")
                }
            } else {
                moving = false
            }
        }
        lastLocation = location
        bearing = location.bearing
        currentSpeed = if (location.hasSpeed()) location.speed.toDouble() else 0.0
        shortWindow.add(location)

        gpsAccuracy = location.accuracy

        // only add a track point when it is more than 2 meters away from the last one
        if (locations.size == 0 || location.distanceTo(locations.last()) > 2) {
            addTrackPoint(location)

            // f is the altitude change between the newest two track points after thinning. It is 0
            // when either point has no altitude or has accuracy worse than 250 m.
            val f =
                if ((locations.size > 1
                        && locations[locations.size - 1].hasAltitude()
                        && locations[locations.size - 2].hasAltitude()
                        && locations[locations.size - 1].accuracy <= 250
                        && locations[locations.size - 2].accuracy <= 250)
                ) {
                    (locations[locations.size - 1].altitude
                            - locations[locations.size - 2].altitude)
                } else {
                    0.0
                }

            val lastLoc = locations[locations.size - 1]
            // Returning here also skips notifyDataUpdated for this fix. The next tick still sends
            // the update.
            if (!lastLoc.hasAccuracy() || lastLoc.accuracy < 0 || !lastLoc.hasAltitude()) return


            // Ignore the altitude when it has a bad accuracy
            if (lastLoc.accuracy <= 250) {
                currentAltitude = lastLoc.altitude
                // A minimum of exactly 0.0 counts as unset, so the first valid altitude becomes
                // the minimum.
                minAltitude = if (minAltitude != 0.0) min(minAltitude, currentAltitude) else currentAltitude
                maxAltitude = max(maxAltitude, currentAltitude)
            }

            // Ascent and descent only grow after 10 s of tracked time. A change of exactly 0 is
            // added to descent as 0.
            if (trackedMilliseconds > 10 * 1000) {
                if (f > 0) {
                    totalAscent += f
                } else {
                    totalDescent += abs(f)
                }
            }
        }
        notifyDataUpdated()
    }

    /**
     * Wraps a bearing difference into −180..180. For example, 350 becomes −10 and −190 becomes
     * 170.
     */
    private fun normalizeAngle(angle: Double): Double {
        var angle = angle
        while (angle > 180.0) {
            angle -= 360.0
        }
        while (angle < -180.0) {
            angle += 360.0
        }
        return angle
    }

    /**
     * Duplicate registrations are ignored. A new listener immediately receives a fresh snapshot,
     * the current points and the low-speed flag. Later, the live locations list itself is passed,
     * not a copy.
     */
    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
            bundle = createBundle()
            listener.onDataUpdated(bundle)
            listener.onLocationsUpdated(locations)
            listener.onTrackingThresholdCrossed(this.lowSpeed)
        }
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    private fun notifyDataUpdated() {
        bundle = createBundle()
        for (listener in listeners) {
            listener.onDataUpdated(bundle)
        }
    }

    private fun notifyLocationsUpdated() {
        for (listener in listeners) {
            listener.onLocationsUpdated(locations)
        }
    }

    /**
     * Recalculates the altitude ascent and descent.
     * This should be done from time to time because single altitude errors like (10, 9, 20, 11, 10)
     * disturb the result.
     */
    private fun recalculateAscentDescent() {
        // Walks all points, accumulating the signed altitude change in a. After an ascent is
        // counted, a descent must drop 30 m net; after a descent, an ascent must rise 30 m. For
        // example, after an ascent, steps of −10, +5 and −25 reach −30 and add 30 to descent. The
        // first run counts any non-negative change as ascent, because both limits start at 0.
        if (locations.size < 2) {
            return
        }
        var a: Double = 0.0
        var ascent = 0.0
        var descent = 0.0
        var localMaxima: Double = 0.0
        var localMinima = 0.0

        val d_minmax = 30.0
        for (i in 1 until locations.size) {
            if (!locations[i].hasAltitude() || !locations[i - 1].hasAltitude()) continue
            val alt_b = locations[i].altitude
            val alt_a = locations[i - 1].altitude
            a += alt_b - alt_a
            if (a >= localMinima || alt_b == this.maxAltitude) {
                // climbed far enough or reached the maximum altitude: count it as ascent
                ascent += a
                localMaxima = -d_minmax
                localMinima = 0.0
                a = 0.0
            } else if (a <= localMaxima || alt_b == this.minAltitude) {
                // descended far enough or reached the minimum altitude: count it as descent
                descent += abs(a)
                localMinima = d_minmax
                localMaxima = 0.0
                a = 0.0
            }
        }
        // Any change left over that reached neither limit is added at the end.
        totalAscent = if (a > 0) ascent + a else ascent
        totalDescent = if (a < 0) descent + abs(a) else descent
        notifyDataUpdated()
    }

    /**
     * STARTED and PAUSED both count as tracking. Only STOPPED clears the data.
     */
    enum class TrackingState {
        STARTED,
        PAUSED,
        STOPPED
    }

    /**
     * Selects which shared location source is observed. NONE observes neither.
     */
    enum class LocationPriority {
        HIGH,
        MEDIUM,
        NONE
    }

    /**
     * Every callback is made on the handler's thread, or on the thread that delivers LiveData
     * fixes.
     */
    interface Listener {
        fun onDataUpdated(data: DataCollectorBundle)
        fun onLocationsUpdated(locations: List<Location>)
        fun onStateChanged(from: TrackingState, to: TrackingState)
        fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean)
        fun onTrackingThresholdCrossed(isLowSpeed: Boolean)
    }

    /** The older name of [Listener]. */
    interface TrackingListener : Listener

    /**
     * Both thresholds are given in km/h and converted. The 7 and 14 km/h gap is the hysteresis
     * band used in addTrackPoint.
     */
    companion object {
        private val highSpeedThreshold = Units.speedUnits.kilometersPerHourToMetersPerSecond(14.0)

        private val lowSpeedThreshold = Units.speedUnits.kilometersPerHourToMetersPerSecond(7.0)
    }
}
