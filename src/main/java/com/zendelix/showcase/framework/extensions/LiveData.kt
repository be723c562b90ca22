package com.zendelix.showcase.framework.extensions

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.zendelix.showcase.framework.membership.observeBatched as observeMembershipBatched

/** The framework.membership LiveData extension under its framework.extensions name. */
fun <T> LiveData<T>.observeBatched(lifecycleOwner: LifecycleOwner, delayInMillis: Long, observer: Observer<T>) =
    observeMembershipBatched(lifecycleOwner, delayInMillis, observer)
