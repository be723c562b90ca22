package com.zendelix.showcase.framework.extensions

import android.location.Location
import com.zendelix.showcase.framework.membership.toApiLocation

/** The framework.membership conversion under its framework.extensions name. */
fun Location.asApiLocation() = toApiLocation()
