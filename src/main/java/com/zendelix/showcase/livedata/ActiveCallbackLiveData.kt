package com.zendelix.showcase.livedata

import androidx.lifecycle.MediatorLiveData

/**
 * A LiveData that is able to dispatch a callback at onInactive() and onActive()
 */
internal class ActiveCallbackLiveData<T>(
    private val onActiveChanged: (active: Boolean) -> Unit,
) : MediatorLiveData<T>() {

    /**
     * The callback runs after the base class has finished its own lifecycle handling.
     */
    override fun onInactive() {
        super.onInactive()
        onActiveChanged(false)
    }

    override fun onActive() {
        super.onActive()
        onActiveChanged(true)
    }

    // Runs the base lifecycle handling without invoking the callback
    fun dispatchInactive() {
        // Lets a caller change the lifecycle state without triggering onActiveChanged.
        super.onInactive()
    }

    fun dispatchActive() {
        super.onActive()
    }

}
