package com.zendelix.showcase

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.fragment.app.Fragment
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * Analytics access point; all tracking calls do nothing in this build.
 */
object AnalyticsTracker {

    /**
     * Every member of this object is a no-op, so calls have no effect and never fail.
     */
    @JvmStatic
    fun initialize(application: Application) {
        // Nothing to do
    }

    @JvmStatic
    fun setTrackingEnabled(trackingEnabled: Boolean) {
        // Nothing to do
    }

    /** The app was started from the launcher (no-op, like every member). */
    @JvmStatic
    fun trackAppStart(context: Context) {
        // Nothing to do
    }

    /** The app was started by a link or a notification (no-op). */
    @JvmStatic
    fun trackDeepLinkStart(context: Context) {
        // Nothing to do
    }

    @JvmStatic
    fun trackAppLaunch() {
        // Nothing to do
    }

    @JvmStatic
    fun trackAppStop() {
        // Nothing to do
    }

    @JvmStatic
    fun trackActivityStart(activity: Activity) {
        // Nothing to do
    }

    @JvmStatic
    fun trackActivityStop(activity: Activity) {
        // Nothing to do
    }

    @JvmStatic
    fun trackScreen(screenName: String?) {
        // Nothing to do
    }

    @JvmStatic
    fun trackFragmentView(screenName: String?, fragment: Fragment?) {
        // Nothing to do
    }

    @JvmStatic
    fun trackOrientation(value: Int?, orientation: String) {
        // Nothing to do
    }

    fun trackEvent(eventName: String) {
        // Nothing to do
    }

    @JvmStatic
    fun trackShare() {
        // Nothing to do
    }

    @JvmStatic
    fun trackShareEvent(type: String, value: String?, id: String, name: String) {
        // Nothing to do
    }

    @JvmStatic
    fun trackOoiEvent(type: String, value: String?, id: String, name: String) {
        // Nothing to do
    }

    @JvmStatic
    fun trackOoiEventAlt(type: String, value: String?, id: String, name: String) {
        // Nothing to do
    }

    @JvmStatic
    fun trackSearchEvent(type: String, value: String?, id: String, name: String) {
        // Nothing to do
    }

    @JvmStatic
    fun trackLabelEvent(type: String, value: String?, id: String, name: String) {
        // Nothing to do
    }

    @JvmStatic
    fun trackCount(value: Int?) {
        // Nothing to do
    }

    @JvmStatic
    fun trackCountAlt(value: Int?) {
        // Nothing to do
    }

    @JvmStatic
    fun trackSearchCount(value: Int?) {
        // Nothing to do
    }

    @JvmStatic
    fun trackOoiTypeCount(ooiType: OoiType, value: Double) {
        // Nothing to do
    }

    @JvmStatic
    fun trackOoiType(ooiType: OoiType) {
        // Nothing to do
    }

    @JvmStatic
    fun trackOoiTypeValue(ooiType: OoiType, value: Double) {
        // Nothing to do
    }

    @JvmStatic
    fun trackSecondary(secondaryValue: Int?) {
        // Nothing to do
    }

    @JvmStatic
    fun trackPair(parameter1: String?, parameter2: String?) {
        // Nothing to do
    }

    @JvmStatic
    fun trackPairAlt(parameter1: String?, parameter2: String?) {
        // Nothing to do
    }

    @JvmStatic
    fun trackIdName(id: String, name: String) {
        // Nothing to do
    }

    @JvmStatic
    fun trackIdNamePair(id: String, name: String) {
        // Nothing to do
    }

    @JvmStatic
    fun trackIdNameAlt(id: String, name: String) {
        // Nothing to do
    }

    @JvmStatic
    fun trackMapZoom(mapName: String, zoom: Double) {
        // Nothing to do
    }

    @JvmStatic
    fun trackMapName(mapName: String) {
        // Nothing to do
    }

    @JvmStatic
    fun trackMapScale(mapName: String, scale: Double) {
        // Nothing to do
    }

    @JvmStatic
    fun trackIdOnly(id: String, mapName: String?) {
        // Nothing to do
    }

    @JvmStatic
    fun trackLabel(signUpMethod: String) {
        // Nothing to do
    }

    @JvmStatic
    fun trackLabelPair(parameter1: String?, parameter2: String?) {
        // Nothing to do
    }

    /**
     * Takes the impression type from Analytics, so both objects share that enum.
     */
    @JvmStatic
    fun trackTypeEvent(type: Analytics.ImpressionType) {
        // Nothing to do
    }

    @JvmStatic
    fun trackTypeOpen(type: Analytics.ImpressionType) {
        // Nothing to do
    }

    @JvmStatic
    fun trackLogout() {
        // Nothing to do
    }

    @JvmStatic
    fun trackSearch() {
        // Nothing to do
    }

    @JvmStatic
    fun trackSignUp(signUpMethod: String) {
        // Nothing to do
    }

    @JvmStatic
    fun trackUpload() {
        // Nothing to do
    }

    @JvmStatic
    fun trackReset() {
        // Nothing to do
    }

    fun flush() {
        // Nothing to do
    }
}
