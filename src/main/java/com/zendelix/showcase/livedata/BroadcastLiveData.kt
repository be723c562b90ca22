package com.zendelix.showcase.livedata

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.annotation.MainThread
import androidx.annotation.UiThread
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.sdk.OAX

/**
 * [MutableLiveData] subclass which can be notified from outside by a custom action
 * via [android.content.BroadcastReceiver].
 */
@MainThread
abstract class BroadcastLiveData<T>(
        private val application: Application,
        private vararg val intentActions: IntentFilter
) : MutableLiveData<T>() {

    private var receiver: LiveDataReceiver? = null
    private val localBroadcastManager = LocalBroadcastManager.getInstance(application)
    /**
     * Guards register and unregister so receivers are added and removed at most once per cycle.
     */
    private var registered = false
    val oaxClient = OAX(application)
    private var valueSet = false
    private var nonNullValueSet = false

    fun getApplication() = application

    val context: Context get() = application

    val isRegistered get() = registered

    fun isNonNullValueSet() = nonNullValueSet

    @UiThread
    override fun setValue(value: T?) {
        valueSet = true
        // Stays true once any non-null value was set, even if null is set later.
        nonNullValueSet = nonNullValueSet || value != null
        super.setValue(value)
    }

    @UiThread
    open fun register() {
        if (!registered) {
            registered = true
            // With no filters no receiver is created, but refresh still runs on register.
            if (intentActions.isNotEmpty()) {
                receiver = LiveDataReceiver(this)
                // One receiver is registered per filter; a single unregisterReceiver call later
                // removes it for all of them.
                for (action in intentActions) {
                    receiver?.also {
                        localBroadcastManager.registerReceiver(it, action)
                    }
                }
            }
            refresh()
        }
    }

    @UiThread
    open fun unregister() {
        // Skips teardown while observers remain, so a shared instance keeps listening until its
        // last observer is gone.
        if (registered && !hasObservers()) {
            registered = false
            receiver?.also {
                localBroadcastManager.unregisterReceiver(it)
            }
            // Cancels pending client requests so results do not arrive after unregistering.
            oaxClient.cancel()
        }
    }

    /**
     * Will be called when a LiveDataChange broadcast was received from the given [intent].
     */
    open fun onLocalBroadcast(intent: Intent) {
        refresh()
    }

    /**
     * Will be called when this LiveData's value should be refreshed immediately.
     */
    open fun forceRefresh() {
        refresh()
    }

    /**
     * Will be called when the LiveData's values should be refreshed; by default it loads them.
     */
    open fun refresh() {
        load()
    }

    /**
     * Loads the value; subclasses that do not override [refresh] load here.
     */
    open fun load() {}

    fun reload() {
        forceRefresh()
    }

}
