/*
 * Connects the fragment to the bound track recorder service. On connect, it configures the
 * notification, stores the service in the fragment and syncs the recording state. It then applies
 * the arguments, registers the fragment as data and route listener, and hands over queued images.
 * On disconnect, it removes those listeners and clears the field.
 */
package com.zendelix.showcase.modules

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

import com.zendelix.datacollector.DataCollector
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.showcase.trackrecorder.TrackRecorderService

internal class TrackRecorderServiceConnection(val fragment: TrackRecorderModuleFragment) : ServiceConnection {
    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        // The binder must be a TrackRecorderBinder, or this cast throws.
        val service: TrackRecorderService = (service as TrackRecorderService.TrackRecorderBinder).getService()
        service.configureNotification(NotificationIntentConfigurer(service, this))
        fragment.trackRecorderService = service
        fragment.trackRecorderService?.recordingState?.let {
            fragment.updateForState(it, true)
        }
        fragment.applyArguments()
        fragment.trackRecorderService?.addListener(fragment as DataCollector.Listener)
        fragment.trackRecorderService?.addRouteListener(fragment as RouteCourseManager.Listener)
        // Images queued before the service connected are passed on in FIFO order. Each one is
        // removed as it is added, so the list ends empty.
        while (fragment.images.isNotEmpty()) {
            fragment.trackRecorderService?.addImage(fragment.images.removeAt(0))
        }
    }

    override fun onServiceDisconnected(className: ComponentName) {
        // The listeners are removed through the field, so this must happen before the field is
        // nulled.
        fragment.trackRecorderService?.removeListener(fragment as DataCollector.Listener)
        fragment.trackRecorderService?.removeRouteListener(fragment as RouteCourseManager.Listener)
        fragment.trackRecorderService = null
    }
}
