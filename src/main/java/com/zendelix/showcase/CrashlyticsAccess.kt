package com.zendelix.showcase

import android.app.Application
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * Crash reporting access point. Apart from [produceCrash], all calls do nothing in this build.
 */
object CrashlyticsAccess {

    @JvmStatic
    fun initialize(application: Application) {
    }

    @JvmStatic
    fun setUser(user: User?) {
    }

    /**
     * Throws a [RuntimeException] to force a crash.
     */
    @JvmStatic
    fun produceCrash() {
        // Deliberately unconditional, so every call ends in an exception and callers never
        // continue past it.
        throw RuntimeException("Forced crash via CrashlyticsAccess#produceCrash()")
    }

    /**
     * Like the other members here apart from produceCrash, this is a no-op, so callers see no side
     * effects.
     */
    @JvmStatic
    fun log(message: String) {
    }

    @JvmStatic
    fun recordMessage(message: String) {
    }

    @JvmStatic
    fun setAnalyticsEnabled(enabled: Boolean) {
    }

    @JvmStatic
    fun setSignUpMethod(signUpMethod: String) {
    }

}
