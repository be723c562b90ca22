/*
 * Combines several LiveData sources into one value by delegating every observer operation and
 * value read to an internal mediator, which runs each source's callback when that source changes.
 * Values that are set or posted go to both the superclass and the mediator. Registration is
 * forwarded only to sources that are themselves BroadcastLiveData.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

open class CompositeLiveData<T>(
        application: Application,
        vararg intentActions: IntentFilter
) : BroadcastLiveData<T>(application, *intentActions) {

    private val sources = ArrayList<LiveData<*>>()
    /**
     * The callback gets true or false and runs onActive or onInactive; notifyEnabled is cleared
     * meanwhile so those overrides skip dispatching back into the mediator.
     */
    private val mediator = ActiveCallbackLiveData<T> {
        notifyEnabled = false
        if (it) {
            onActive()
        } else {
            onInactive()
        }
        notifyEnabled = true
    }

    private var notifyEnabled = true

    fun <S> addSource(source: LiveData<S>, onChanged: (S) -> Unit) {
        mediator.addSource(source, CallbackObserver(onChanged))
        // Kept separately so register and unregister can reach each source.
        sources.add(source)
    }

    fun <S> removeSource(source: LiveData<S>) {
        mediator.removeSource(source)
        sources.remove(source)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) = mediator.observe(owner, observer)

    override fun postValue(value: T) {
        super.postValue(value)
        mediator.postValue(value)
    }

    override fun hasActiveObservers(): Boolean = mediator.hasActiveObservers()

    override fun hasObservers(): Boolean = mediator.hasObservers()

    override fun observeForever(observer: Observer<in T>) = mediator.observeForever(observer)

    override fun removeObservers(owner: LifecycleOwner) = mediator.removeObservers(owner)

    override fun setValue(value: T?) {
        super.setValue(value)
        mediator.setValue(value)
    }

    /**
     * Empty, so forceRefresh and reload do nothing for this object.
     */
    override fun refresh() {
    }

    override fun removeObserver(observer: Observer<in T>) = mediator.removeObserver(observer)

    override fun getValue(): T? = mediator.value

    override fun register() {
        // Does not call super, so no receiver or registered flag is set on this object itself.
        for (source in sources) {
            if (source is BroadcastLiveData<*>) {
                source.register()
            }
        }
    }

    override fun unregister() {
        for (source in sources) {
            if (source is BroadcastLiveData<*>) {
                source.unregister()
            }
        }
    }

    override fun onActive() {
        if (notifyEnabled) {
            mediator.dispatchActive()
        }
    }

    override fun onInactive() {
        if (notifyEnabled) {
            mediator.dispatchInactive()
        }
    }
}
