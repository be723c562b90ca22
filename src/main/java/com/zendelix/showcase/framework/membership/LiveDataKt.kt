/*
 * Adds LiveData observers that detach after their first value, or that merge rapid changes into
 * one delayed delivery of the latest value. The one-shot wrappers remove themselves inside
 * onChanged, so later values never reach the caller's observer.
 */
@file:JvmName("LiveDataKt")

package com.zendelix.showcase.framework.membership

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

fun <T> LiveData<T>.observeOnce(lifecycleOwner: LifecycleOwner, observer: Observer<T>) {
    observe(lifecycleOwner, object : Observer<T> {

        override fun onChanged(t: T) {
            observer.onChanged(t)
            removeObserver(this)
        }
    })
}

/**
 * observeForever ignores lifecycle, so this wrapper stays registered until a value arrives.
 */
fun <T> LiveData<T>.observeOnce(observer: Observer<T>) {
    observeForever(object : Observer<T> {

        override fun onChanged(t: T) {
            observer.onChanged(t)
            removeObserver(this)
        }
    })
}

// Delivers the latest value at most once per delay, and only if the lifecycle
// is still at least in the state it had when the delivery was scheduled
fun <T> LiveData<T>.observeBatched(lifecycleOwner: LifecycleOwner, delayInMillis: Long, observer: Observer<T>) {
    observe(lifecycleOwner, object : Observer<T> {

        private val handler = Handler(Looper.getMainLooper())

        private var scheduled = false

        override fun onChanged(t: T) {
            // The state is captured at the first change of a batch. Later changes are dropped
            // while a delivery is pending.
            val lifecycleState = lifecycleOwner.lifecycle.currentState
            if (!scheduled) {
                scheduled = true
                handler.postDelayed({
                    scheduled = false

                    if (lifecycleOwner.lifecycle.currentState.isAtLeast(lifecycleState)) {
                        // The delivered value is read when the delivery runs, not taken from t.
                        // For example, values 1, 2 and 3 within the delay produce a single
                        // delivery of 3.
                        observer.onChanged(value)
                    }
                }, delayInMillis)
            }
        }
    })
}
