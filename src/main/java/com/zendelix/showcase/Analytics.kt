package com.zendelix.showcase

import android.app.Application
import android.content.Context
import androidx.fragment.app.Fragment
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/** The no-op crash reporter this facade hands on to. */
typealias ErrorReporter = CrashlyticsAccess

/**
 * Provides access to usage analytics and error reporting.
 */
object Analytics {

    /**
     * The list of known impression types together with their raw type string.
     */
    enum class ImpressionType(private val impressionType: String) {
        MY_PAGE("mypage"),
        MAP_LAYER_BANNER("map_layer_panel"),
        MAP_LAYER_PRO_FEATURE("map_layer_panel_pro_feature"),
        MENU("menu"),
        SNIPPET_LIST("snippet_list"),
        SETTINGS("settings"),
        CREATE_LIST("create_list"),
        OFFLINE_DOWNLOAD("offline_download"),
        MY_MAP("mymap"),
        DYNAMICLINK("dynamiclink")
    }

    /**
     * Returns the current analytics state (opt-in vs opt-out).
     *
     * @param application Instance of the current [Application]
     * @return boolean value indicating the current state
     */
    @JvmStatic
    fun isAnalyticsEnabled(application: Application): Boolean {
        // Both values default to true, so analytics counts as enabled until the user opts out.
        return application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE)
            .getBoolean("preferences_analytics_state", true)
    }

    /**
     * Change the state of analytics usage (opt-in vs opt-out).
     *
     * @param application Instance of the current [Application]
     * @param enabled Boolean value to enable or disable analytics tracking.
     */
    @JvmStatic
    fun setAnalyticsEnabled(application: Application, enabled: Boolean) {
        // Trackers are updated before the preference is stored; apply writes asynchronously, so a
        // read right after may still race with the write on disk but sees the new value in memory.
        AnalyticsTracker.setTrackingEnabled(enabled)
        ErrorReporter.setAnalyticsEnabled(enabled)
        application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("preferences_analytics_state", enabled)
            .apply()
    }

    /**
     * Returns whether error reporting is enabled (opt-in vs opt-out).
     *
     * @param application Instance of the current [Application]
     * @return boolean value indicating the current state
     */
    @JvmStatic
    fun isErrorReportingEnabled(application: Application): Boolean {
        // Error reporting also defaults to enabled when nothing was stored.
        return application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE)
            .getBoolean("preferences_error_report_state", true)
    }

    /**
     * Enables or disables error reporting.
     *
     * @param application Instance of the current [Application]
     * @param enabled Boolean value to enable or disable error reporting.
     */
    @JvmStatic
    fun setErrorReportingEnabled(application: Application, enabled: Boolean) {
        // Only the stored flag changes here; the running ErrorReporter is not told, so the new
        // value takes effect wherever this preference is next read.
        application.getSharedPreferences("preferences_analytics", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("preferences_error_report_state", enabled)
            .apply()
    }

    /**
     * Initializes error reporting and analytics tracking.
     */
    @JvmStatic
    fun initialize(application: Application) {
        // Both components are initialized before the stored opt-in state is applied to them, so
        // they start with their own defaults until the state is set below.
        ErrorReporter.initialize(application)
        AnalyticsTracker.initialize(application)
        val enabled = isAnalyticsEnabled(application)
        AnalyticsTracker.setTrackingEnabled(enabled)
        ErrorReporter.setAnalyticsEnabled(enabled)
    }

    /**
     * Call to track a new screen view
     */
    @JvmStatic
    fun trackScreen(screenName: String?, `object`: Fragment?) {
        AnalyticsTracker.trackFragmentView(screenName, `object`)
    }

    /**
     * Log an event to be tracked.
     */
    @JvmStatic
    fun trackEvent(category: String?, event: String?) {
        AnalyticsTracker.trackPair(category, event)
    }

    /**
     * Set custom property.
     */
    @JvmStatic
    fun setUserProperty(key: String?, value: String?) {
        AnalyticsTracker.trackPairAlt(key, value)
    }

    /**
     * Set user ID.
     */
    @JvmStatic
    fun setUserId(userId: String?) {
        // The user id is passed to the tracker's screen tracking call; any consumer relying on a
        // distinct user id field gets it only through that call.
        AnalyticsTracker.trackScreen(userId)
    }


    /**
     * Call to track a sign up.
     */
    @JvmStatic
    fun trackSignUp(signUpMethod: String = "Zendelix") {
        AnalyticsTracker.trackSignUp(signUpMethod)
    }

    /**
     * Sets the sign up method for analytics and error reporting.
     */
    @JvmStatic
    fun setSignUpMethod(
        application: Application, signUpMethod: String = "Zendelix"
    ) {
        AnalyticsTracker.trackLabel(signUpMethod)
        ErrorReporter.setSignUpMethod(signUpMethod)
    }


    /**
     * Call every time some object is being viewed.
     */
    @JvmStatic
    fun trackObjectView(type: String, category: String?, id: String, name: String) {
        AnalyticsTracker.trackOoiEvent(type, category, id, name)
    }

    /**
     * Call every time some object is being stored in or removed from favorites.
     */
    @JvmStatic
    fun trackObjectFavorite(type: String, category: String?, id: String, name: String) {
        AnalyticsTracker.trackOoiEventAlt(type, category, id, name)
    }

    /**
     * Call every time some object is being shared externally using a system dialog.
     */
    @JvmStatic
    fun trackObjectShare(type: String, category: String?, id: String, name: String) {
        AnalyticsTracker.trackLabelEvent(type, category, id, name)
    }

    /**
     * Responsible for tracking the dimension / property key/value pair.
     * @param key Key or entity identifier for property/dimension tracking.
     * @param value Value for property/dimension.
     */
    @JvmStatic
    fun setCustomDimension(key: String?, value: String?) {
        AnalyticsTracker.trackLabelPair(key, value)
    }

    /**
     * Call on every screen orientation change.
     */
    @JvmStatic
    fun trackScreenOrientation(seconds: Int?, orientation: String) {
        AnalyticsTracker.trackOrientation(seconds, orientation)
    }

    /**
     * Call when the app is started.
     */
    @JvmStatic
    fun startSession() {
        AnalyticsTracker.trackAppLaunch()
    }

    /**
     * Call for every impression.
     */
    @JvmStatic
    fun trackImpression(type: ImpressionType) {
        AnalyticsTracker.trackTypeEvent(type)
    }

    /**
     * Call every time the user taps on an `impression` type.
     *
     * @param type the [ImpressionType].
     */
    @JvmStatic
    fun trackImpressionTap(type: ImpressionType) {
        AnalyticsTracker.trackTypeOpen(type)
    }


    /**
     * Call to track the value for the specified counter.
     */
    @JvmStatic
    fun trackCounter(counterType: Int?) {
        AnalyticsTracker.trackCount(counterType)
    }

    /**
     * Call to increment the counter for the specified counter.
     */
    @JvmStatic
    fun incrementCounter(counterType: Int?) {
        AnalyticsTracker.trackSecondary(counterType)
    }

    /**
     * Call to reset the counter back to zero for the specified counter.
     */
    @JvmStatic
    fun resetCounter(counterType: Int?) {
        AnalyticsTracker.trackCountAlt(counterType)
    }

    /**
     * Call to track a counter value.
     */
    @JvmStatic
    fun trackCounterValue(type: Int?) {
        AnalyticsTracker.trackSearchCount(type)
    }

    /**
     * Track event when selecting an OOIType.
     */
    @JvmStatic
    fun trackOoiSelection(ooiType: OoiType) {
        AnalyticsTracker.trackOoiType(ooiType)
    }


    /**
     * Call to track the selected map type.
     */
    @JvmStatic
    fun trackMapType(mapType: String) {
        AnalyticsTracker.trackMapName(mapType)
    }

    /**
     * Track distance of the selected OOIType.
     */
    @JvmStatic
    fun trackOoiDistance(
        ooiType: OoiType, distance: Double
    ) {
        AnalyticsTracker.trackOoiTypeValue(ooiType, distance)
    }

    /**
     * Call every time when a user stops a zoomIn sequence.
     */
    @JvmStatic
    fun trackMapZoom(mapType: String, level: Double) {
        AnalyticsTracker.trackMapZoom(mapType, level)
    }

    /**
     * Track the time of the selected OOIType.
     */
    @JvmStatic
    fun trackOoiDuration(
        ooiType: OoiType, duration: Double
    ) {
        AnalyticsTracker.trackOoiTypeCount(ooiType, duration)
    }

    /**
     * Call every time when a user stops a panning sequence.
     */
    @JvmStatic
    fun trackMapDistance(mapType: String, radius: Double) {
        AnalyticsTracker.trackMapScale(mapType, radius)
    }

    /**
     * Call when a user sets or removes a filter.
     */
    @JvmStatic
    fun trackFilter(id: String, name: String) {
        AnalyticsTracker.trackIdName(id, name)
    }

    /**
     * Call when a user enters a search term.
     */
    @JvmStatic
    fun trackSearch(id: String, name: String) {
        AnalyticsTracker.trackIdNameAlt(id, name)
    }

    /**
     * Stops the analytics session.
     */
    @JvmStatic
    fun stopSession() {
        AnalyticsTracker.trackAppStop()
    }

    /**
     * Forwards to the tracker's reset call; no event is sent from here directly.
     */
    @JvmStatic
    fun flushEvents() {
        AnalyticsTracker.trackReset()
    }

    /**
     * Call when a user shares content.
     */
    @JvmStatic
    fun trackShare(id: String, name: String) {
        AnalyticsTracker.trackIdNamePair(id, name)
    }

    /**
     * Forwards to the tracker's share call despite the session name.
     */
    @JvmStatic
    fun resetSession() {
        AnalyticsTracker.trackShare()
    }

    /**
     * Forwards to the tracker's logout call.
     */
    @JvmStatic
    fun pauseSession() {
        AnalyticsTracker.trackLogout()
    }

    /**
     * Call when a user searches for an OOI.
     */
    @JvmStatic
    fun trackObjectSearch(type: String, category: String?, id: String, name: String) {
        AnalyticsTracker.trackSearchEvent(type, category, id, name)
    }

    /**
     * Tracks rating label
     */
    @JvmStatic
    fun trackObjectRating(type: String, category: String?, id: String, name: String) {
        AnalyticsTracker.trackShareEvent(type, category, id, name)
    }

    @JvmStatic
    fun flushQueue() {
        AnalyticsTracker.flush()
    }

    /**
     * Call when the application launches
     */
    @JvmStatic
    fun trackLaunch() {
        AnalyticsTracker.trackUpload()
    }

    /**
     * Coordinates are optional and passed on as null when absent.
     */
    @JvmStatic
    fun trackPushOpen(id: String, coordinates: String? = null) {
        AnalyticsTracker.trackIdOnly(id, coordinates)
    }

    /**
     * Unlike the other entry points this lacks JvmStatic, so Java callers reach it through the
     * object instance.
     */
    fun trackCustomEvent(eventName: String) = AnalyticsTracker.trackEvent(eventName)


}
