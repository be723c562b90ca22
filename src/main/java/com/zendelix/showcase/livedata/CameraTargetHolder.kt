package com.zendelix.showcase.livedata

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.zendelix.showcase.framework.Logger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * CameraTargetHolder is a [MutableLiveData] which only sends updates to changes to the value to one single observer.
 * Setting several values while no observer is present results in only the latest one been held.
 */
class CameraTargetHolder<T> : MutableLiveData<T>() {

    /**
     * Cleared by the first observer callback that consumes a value. A value is therefore delivered
     * once and not again when an observer becomes active later.
     */
    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // Only warns. With several observers, only the first whose wrapper clears pending receives
        // each value.
        if (hasActiveObservers()) {
            Logger.warn("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.")
        }

        // Observe the internal MutableLiveData
        super.observe(owner, Observer { t ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        })
    }

    @MainThread
    override fun setValue(value: T?) {
        // Set before super.setValue so the flag is already up when observers are dispatched.
        pending.set(true)
        super.setValue(value)
    }
}
