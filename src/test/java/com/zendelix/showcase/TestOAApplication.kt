package com.zendelix.showcase

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry

/**
 * The app's Application as the tests run it (Robolectric takes the class named `Test` and the manifest's Application
 * class, in its package). Robolectric leaves a test's activities open when it ends: the answers that their pages still
 * waited for then reached the main looper in the next test's set-up, where Robolectric runs it before there is an
 * ActivityThread, and the old pages failed that test (Glide's permission check, Mapbox's animators). As a device closes
 * the activities when the user leaves the app, [onTerminate] (Robolectric calls it as each test ends) closes those
 * still open and removes their windows: their pages stop observing, cancel their requests and destroy their maps, and
 * no old window lays itself out again.
 */
class TestOAApplication : OAApplication() {

    private val open = mutableListOf<Activity>()

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { open += activity }
            override fun onActivityDestroyed(activity: Activity) { open -= activity }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    override fun onTerminate() {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        for (activity in open.reversed()) {
            val state = (activity as ComponentActivity).lifecycle.currentState
            if (state.isAtLeast(Lifecycle.State.RESUMED)) instrumentation.callActivityOnPause(activity)
            if (state.isAtLeast(Lifecycle.State.STARTED)) instrumentation.callActivityOnStop(activity)
            instrumentation.callActivityOnDestroy(activity)
            activity.window.peekDecorView()?.takeIf { it.parent != null }?.let { activity.windowManager.removeViewImmediate(it) }
        }
        super.onTerminate()
    }
}
