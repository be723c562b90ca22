/*
 * Exposes the device location as LiveData. When observers become active, it starts engine updates
 * and the geoid altitude fixer, and it stops both when they go inactive. Subclasses supply only
 * the request. Each result passes through a weakly held callback into dispatchLocation, which
 * keeps a new fix only when it beats the current value.
 */
package com.zendelix.location

import android.content.ContentValues
import android.content.Context
import android.content.res.Configuration
import android.location.Location
import android.os.Looper
import android.util.Log

import androidx.lifecycle.LiveData

import com.mapbox.android.core.location.LocationEngine
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineProvider
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.android.core.location.LocationEngineResult
import com.zendelix.framework.PermissionUtils
import com.zendelix.location.nmea.NmeaGeoidFixer

import java.lang.ref.WeakReference

/**
 * An abstract base class for LiveData<Location>.
 */
internal abstract class LocationLiveData protected constructor(context: Context) : LiveData<Location>() {
    private val context: Context
    /**
     * The callback is created once and reused, so onInactive removes the same object that
     * requestUpdates registered.
     */
    private val listenerLazy: Lazy<Callback> = lazy { Callback(this) }
    private val geoidFixer: NmeaGeoidFixer = NmeaGeoidFixer()
    private val _isUsingGoogleEngine: Boolean
    private val engine: LocationEngine

    protected fun isUsingGoogleEngine(): Boolean {
        return _isUsingGoogleEngine
    }

    protected override fun onActive() {
        super.onActive()
        requestUpdates()
    }

    protected override fun onInactive() {
        super.onInactive()
        engine.removeLocationUpdates(listener)
        geoidFixer.stop(context)
    }

    fun requestUpdates() {
        // Without location permission nothing is requested. Because this method is public, it can
        // be called again once permission is granted.
        if (!PermissionUtils.hasLocationPermission(context)) {
            return
        }
        // The last known location is fetched even with no active observers, so value can be filled
        // before updates start.
        engine.getLastLocation(listener)
        if (hasActiveObservers()) {
            engine.requestLocationUpdates(request, listener, Looper.getMainLooper())
            geoidFixer.start(context)
        }
    }

    private val listener: Callback
        private get() = listenerLazy.value

    protected abstract val request: LocationEngineRequest

    internal class Callback(liveData: LocationLiveData) : LocationEngineCallback<LocationEngineResult> {
        /**
         * A weak reference lets the LiveData be collected while the engine still holds this
         * callback. Results that arrive after that are dropped.
         */
        private val liveDataRef: WeakReference<LocationLiveData> = WeakReference<LocationLiveData>(liveData)
        public override fun onSuccess(result: LocationEngineResult) {
            val liveData: LocationLiveData = liveDataRef.get() ?: return
            liveData.dispatchLocation(result.lastLocation)
        }

        public override fun onFailure(ex: Exception) {
            Log.e(ContentValues.TAG, "Failed to obtain last location update", ex)
        }
    }

    protected fun dispatchLocation(location: Location?) {
        // The altitude is corrected before the fix is compared and stored.
        geoidFixer.correctAltitude(location)
        var newLocation: Location? = value
        // When there is no current value, any non-null location is taken, because isBetterFix
        // returns true for a null argument.
        if (location == null || !location.isBetterFix(value)) {
            // Nothing better, keep the old one
        } else {
            newLocation = location
        }
        value = newLocation
    }

    init {
        this.context = context
        // The Google location engine is used on watches
        val uiMode = Configuration.UI_MODE_TYPE_WATCH
        // Checks the watch UI mode type; on watches the request priority suits the Google engine.
        _isUsingGoogleEngine = (context.getResources().getConfiguration().uiMode and Configuration.UI_MODE_TYPE_MASK) == uiMode
        // The provider picks the Google engine where Play services location is available (watches),
        // else Mapbox's engine on Android's location manager.
        engine = LocationEngineProvider.getBestLocationEngine(context)
    }
}
