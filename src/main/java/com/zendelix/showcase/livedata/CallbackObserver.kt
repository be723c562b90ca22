/*
 * Adapts a Kotlin function into a LiveData Observer that calls it.
 */
package com.zendelix.showcase.livedata

import androidx.lifecycle.Observer

internal class CallbackObserver<T>(private val callback: (t: T) -> Unit) : Observer<T> {

    override fun onChanged(t: T) {
        callback(t)
    }
}
