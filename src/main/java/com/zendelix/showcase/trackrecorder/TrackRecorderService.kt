/*
 * Runs track recording as an Android service that clients bind to in-process, and drives a
 * foreground notification from the recording state. onCreate builds a RouteCourseManager and wraps
 * it in a TrackRecorder, then registers this service, a SpeechAnnouncer and a NavigationNotifier
 * as its listeners. onDestroy unregisters the same listeners and releases them. Recording commands
 * reach the manager from bound callers, from notification buttons through onStartCommand, and from
 * a logout broadcast. The manager's state callbacks then update notification 10, persist the state
 * in TrackRecorderSettings, and adjust the shared map follow mode. A long pause raises alert
 * notification 11.
 */
package com.zendelix.showcase.trackrecorder

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.media.RingtoneManager
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.hohetauern.R
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.AppConfig
import com.zendelix.showcase.CrashlyticsAccess
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.viewmodel.MapSnippetViewModel
import com.zendelix.showcase.buddybeacon.BuddyBeaconHelper
import com.zendelix.showcase.buddybeacon.BuddyBeaconPreferences
import com.zendelix.showcase.buddybeacon.BuddyBeaconService
import com.zendelix.showcase.framework.DialogHelper
import com.zendelix.showcase.map.MapTrackingMode
import com.zendelix.showcase.navigation.NavigationNotifier
import com.zendelix.showcase.navigation.SpeechAnnouncer
import java.io.Serializable
import java.util.concurrent.TimeUnit

class TrackRecorderService : Service(), DataCollector.Listener {

    /**
     * Commands carried as a Serializable extra in notification action intents; createAction
     * derives each PendingIntent request code from the ordinal.
     */
    enum class ServiceCommand {
        START,
        PAUSE,
        STOP,
        RETRIGGER_START,
    }

    /**
     * Returned from onBind so clients in the same process can call the service's methods directly.
     */
    inner class TrackRecorderBinder : Binder() {

        fun getService() = this@TrackRecorderService

    }

    /**
     * Shared by every state update and by configureNotification, so changes made through
     * configureNotification appear the next time a STARTED or PAUSED state rebuilds the
     * notification.
     */
    private lateinit var notificationBuilder: NotificationCompat.Builder

    private lateinit var trackingCoordinator: TrackRecorder

    private lateinit var ttsRouteCourseHandler: SpeechAnnouncer

    private lateinit var notificationRouteCourseHandler: NavigationNotifier

    private lateinit var trackingSettings: TrackRecorderSettings

    private lateinit var routeCourseManager: RouteCourseManager

    private val binder: IBinder = TrackRecorderBinder()

    /**
     * Starts at FOLLOW; onStateChanged and onTrackingThresholdCrossed change it, and followMode
     * hands the same mutable instance to callers.
     */
    private val mapFollowMode: MutableLiveData<MapTrackingMode> = MutableLiveData(MapTrackingMode.FOLLOW)

    val recordingState: DataCollector.TrackingState
        get() {
            return routeCourseManager.state
        }

    val isRecording: Boolean
        get() {
            return routeCourseManager.isActive
        }

    /**
     * Builds a new handle around the manager on each read, so two reads give different handle
     * objects.
     */
    val routeCourseHandle: RouteCourseHandle
        get() {
            return RouteCourseHandle(routeCourseManager)
        }

    val followMode: MutableLiveData<MapTrackingMode>
        get() {
            return mapFollowMode
        }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()

        trackingSettings = TrackRecorderSettings(this)
        // The persisted state is forced to STOPPED on each creation, and afterwards only
        // onStateChanged or onDestroy writes it.
        if (trackingSettings.state != DataCollector.TrackingState.STOPPED) {
            trackingSettings.state = DataCollector.TrackingState.STOPPED
        }

        val returnIntent = Intent(this, TrackRecorderService::class.java)
        notificationBuilder = NotificationCompat.Builder(this, this.getString(R.string.notification_channel_tracking_id))
            .setSmallIcon(R.drawable.ic_notification_start)
            .setContentTitle(getString(R.string.notification_channel_tracking))
            .setContentIntent(PendingIntent.getService(/* context */ this, /* requestCode */ 0, /* intent */ returnIntent, PendingIntent.FLAG_UPDATE_CURRENT))

        val appConfig: AppConfig? = OAApplication.getAppConfig(this)
        val isProInstalled = appConfig != null && appConfig.isPro
        val isNavigationEnabled = appConfig != null && appConfig.isNavigationEnabled

        routeCourseManager = RouteCourseManager(
            this, isProInstalled, isNavigationEnabled
        )
        // The manager is initialized and this service is registered before TrackRecorder receives
        // it, so state callbacks reach this service from the start.
        routeCourseManager.initialize()
        routeCourseManager.registerListener(this)

        trackingCoordinator = TrackRecorder(application, routeCourseManager)

        ttsRouteCourseHandler = SpeechAnnouncer(this)
        ttsRouteCourseHandler.start()
        // The announcer is registered twice; each cast selects the registerListener overload for
        // one listener interface. onDestroy repeats the same casts to unregister both.
        routeCourseManager.registerListener(ttsRouteCourseHandler as DataCollector.Listener)
        routeCourseManager.registerListener(ttsRouteCourseHandler as RouteCourseManager.Listener)

        notificationRouteCourseHandler = NavigationNotifier(applicationContext)
        routeCourseManager.registerListener(notificationRouteCourseHandler as RouteCourseManager.Listener)

        val localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)

        // register logout listener, stopping the recording
        val filter = IntentFilter()
        filter.addAction("com.zendelix.sdk.UserDidLogout")
        // Registered on the application context's local broadcast manager; onDestroy unregisters
        // it on the same instance.
        localBroadcastManager.registerReceiver(logoutReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()

        // unregister receiver orchestrating user logout
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(logoutReceiver)

        // stop listeners
        routeCourseManager.unregisterListener(this)
        routeCourseManager.unregisterListener(ttsRouteCourseHandler as DataCollector.Listener)
        routeCourseManager.unregisterListener(ttsRouteCourseHandler as RouteCourseManager.Listener)
        routeCourseManager.unregisterListener(notificationRouteCourseHandler as RouteCourseManager.Listener)

        // release resources
        routeCourseManager.release()
        // Releasing happens after all listeners are unregistered, so no callbacks reach handlers
        // that are being stopped.
        trackingCoordinator.destroy()
        ttsRouteCourseHandler.stop()

        // set state to STOPPED
        if (trackingSettings.state != DataCollector.TrackingState.STOPPED) {
            trackingSettings.state = DataCollector.TrackingState.STOPPED
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // An intent with no extra, or with an extra that is not a ServiceCommand, gives a null
        // action, so the call does nothing.
        val action = intent?.let {
            if (it.hasExtra("notification_action")) {
                val serializable: Serializable? = it.getSerializableExtra("notification_action")
                (serializable as? ServiceCommand)
            } else null
        }

        action?.let {
            when (it) {
                ServiceCommand.START -> {
                    startRecording()
                }

                ServiceCommand.PAUSE -> {
                    pauseRecording()
                }

                ServiceCommand.STOP -> {
                    stopRecording()
                }

                ServiceCommand.RETRIGGER_START -> {
                    restartRecording()
                }

                else -> {}
            }
        }

        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // it has start intents still to deliver.
        return START_NOT_STICKY
    }

    /**
     * Hands the shared builder to the caller to change in place; nothing is rebuilt or posted
     * here.
     */
    fun configureNotification(configure: (NotificationCompat.Builder) -> Unit) {
        configure(notificationBuilder)
    }

    private fun updateNotificationForState(state: DataCollector.TrackingState) {
        when (state) {
            DataCollector.TrackingState.STARTED -> {
                // Clearing first keeps exactly one action button, the opposite command; without
                // it, each state change would add another button.
                notificationBuilder.mActions.clear()
                notificationBuilder.setContentText(resources.getString(R.string.notification_channel_tracking))
                    .addAction(NotificationActionFactory.createAction(
                        this,
                        R.drawable.ic_notification_pause,
                        resources.getString(R.string.tourplanner_pause),
                        ServiceCommand.PAUSE
                    ))

                // remove alert notification if present
                NotificationManagerCompat.from(this).cancel(11)

                // start foreground with updated notification
                startForeground(10, notificationBuilder.build())
            }

            DataCollector.TrackingState.PAUSED -> {
                notificationBuilder.mActions.clear()
                notificationBuilder.setContentText(resources.getString(R.string.tourplanner_paused))
                    .addAction(NotificationActionFactory.createAction(
                        this,
                        R.drawable.ic_notification_start,
                        resources.getString(R.string.tourplanner_start),
                        ServiceCommand.START
                    ))

                // update foreground with updated notification
                startForeground(10, notificationBuilder.build())
            }

            DataCollector.TrackingState.STOPPED -> {
                // remove alert notification if present
                NotificationManagerCompat.from(this).cancel(11)

                // remove main notification
                NotificationManagerCompat.from(this).cancel(10)

                // stop foreground
                stopForeground(true)
            }

            else -> {
                // no-op
            }
        }
    }

    fun refreshTracking() {
        trackingCoordinator.resetTemplate()
    }

    fun startFromTemplate(templateMode: TrackRecorder.TemplateMode, templateId: String, show: Boolean) {
        trackingCoordinator.loadTemplate(templateMode, templateId, show)
    }

    fun getTrackingStatus(uniqueId: String? = null, addTemplate: Boolean = false): LiveData<TrackRecorder.TrackTemplatePair> {
        return trackingCoordinator.track(uniqueId, addTemplate)
    }

    fun addImage(image: Image): Boolean {
        return trackingCoordinator.addImage(image)
    }

    /**
     * Asks the recorder to start a new segment and returns that segment, or null.
     */
    fun getCurrentSegment(): Segment? {
        return trackingCoordinator.startNewSegment()
    }

    fun addWaypoint(id: String, title: String, icon: WaypointIcon, customIconPath: String?) {
        trackingCoordinator.setWaypoint(id, title, icon, customIconPath)
    }

    fun removeWaypoint(id: String) {
        trackingCoordinator.removeWaypoint(id)
    }

    val trackingState: LiveData<TrackRecorder.EditEvent>
        get() {
            return trackingCoordinator.getEditEvents()
        }

    val locationStatus: LiveData<MapSnippetViewModel.LoadState>
        get() {
            return trackingCoordinator.getBusyState()
        }

    /**
     * The manager starts before the buddy beacon is checked. Pause and stop do it the other way
     * round and stop the beacon first.
     */
    fun startRecording() {
        routeCourseManager.start()

        startBuddyBeaconIfEnabled()
    }

    fun pauseRecording() {
        stopBuddyBeaconIfActive()

        routeCourseManager.pause()
    }

    fun stopRecording() {
        stopBuddyBeaconIfActive()

        routeCourseManager.stop()
    }

    /**
     * From PAUSED this is a plain start. From STARTED it pauses and then starts, so listeners see
     * a PAUSED and then a STARTED state change.
     */
    fun restartRecording() {
        // no-op if we're stopped
        if (recordingState == DataCollector.TrackingState.STOPPED) {
            return
        }

        // if we're running perform the "pause & start" flow
        if (recordingState == DataCollector.TrackingState.STARTED) {
            pauseRecording()
        }

        // start recording
        startRecording()
    }

    fun addListener(listener: DataCollector.Listener) {
        routeCourseManager.registerListener(listener)
    }

    fun removeListener(listener: DataCollector.Listener) {
        routeCourseManager.unregisterListener(listener)
    }

    fun addRouteListener(listener: RouteCourseManager.Listener) {
        routeCourseManager.registerListener(listener)
    }

    fun removeRouteListener(listener: RouteCourseManager.Listener) {
        routeCourseManager.unregisterListener(listener)
    }

    /**
     * Called by the manager on each state transition, with the notification updated before the
     * state is persisted. postValue hands the new follow mode to the main thread, so this works
     * from any callback thread.
     */
    override fun onStateChanged(previous: DataCollector.TrackingState, current: DataCollector.TrackingState) {
        updateNotificationForState(current)

        trackingSettings.state = current

        when (current) {
            DataCollector.TrackingState.STARTED -> {
                // We're actually about to start recording, adjust follow mode accordingly for map
                if (mapFollowMode.value == MapTrackingMode.FOLLOW_WITH_BEARING) {
                    mapFollowMode.postValue(MapTrackingMode.FOLLOW_WITH_HEADING)
                }
            }

            DataCollector.TrackingState.PAUSED -> {
                // This is where we resume from
                if (mapFollowMode.value == MapTrackingMode.FOLLOW_WITH_HEADING) {
                    mapFollowMode.postValue(MapTrackingMode.FOLLOW_WITH_BEARING)
                }
            }

            DataCollector.TrackingState.STOPPED -> {
                // Recording stopped, inform map component to update it's state appropriately
                if (mapFollowMode.value == MapTrackingMode.FOLLOW_WITH_HEADING) {
                    mapFollowMode.postValue(MapTrackingMode.FOLLOW_WITH_BEARING)
                }
            }

            else -> {
                // NOP
            }
        }
    }

    override fun onDataUpdated(data: DataCollectorBundle) {
        // The threshold is 4 hours, 14,400,000 ms, and the comparison is strict. A pause of
        // exactly 4 hours raises no alert, while 4 hours and 1 ms does.
        if (data.pausedSinceMilliseconds > TimeUnit.HOURS.toMillis(4)) {
            val uri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val intent = Intent(this, MainActivity::class.java)

            // create tap action back into app for this notification
            val pendingIntent: PendingIntent
            val stackBuilder = TaskStackBuilder.create(this)
            stackBuilder.addNextIntentWithParentStack(intent)
            // The task stack adds MainActivity's parent activities, so back navigation after
            // tapping the alert follows the app's hierarchy.
            pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)

            val builder = NotificationCompat.Builder(
                /* context */ this,
                /* channelId */ getString(R.string.notification_channel_alerts_id)
            )
                .setSmallIcon(R.drawable.ic_notification_pause)
                .setContentTitle(resources.getString(R.string.alert_stop_tracking_title))
                .setContentText(resources.getString(R.string.alert_stop_tracking_text))
                .setStyle(NotificationCompat.BigTextStyle().bigText(resources.getString(R.string.alert_stop_tracking_text)))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(uri)

            // vibrate only once until the pause falls below the threshold again
            if (alertArmed) {
                DialogHelper.vibrateLight(applicationContext)
            }

            // The alert is re-posted on every update over the threshold, but it vibrates only on
            // the first one. Any update under the threshold arms it again.
            alertArmed = false

            manager.notify(11, builder.build())
        } else {
            alertArmed = true
        }
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
        // Example: falling below the speed threshold gives FOLLOW, and rising above it gives
        // FOLLOW_WITH_HEADING. This runs no matter what the recording state is.
        mapFollowMode.postValue(if (isLowSpeed) MapTrackingMode.FOLLOW else MapTrackingMode.FOLLOW_WITH_HEADING)
    }

    fun clearTracking() {
        trackingCoordinator.reloadTemplate()
    }

    override fun onLocationsUpdated(locations: List<Location>) {
        // NO-OP
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
        // NO-OP
    }

    private fun startBuddyBeaconIfEnabled() {
        // The preferences object is built before observing, and the callback reads its flags when
        // the pro status arrives.
        val preferences = BuddyBeaconPreferences(this)

        BuddyBeaconHelper.observeProStatus(application) { proInstalled ->
            // service should only be started when pro, but auto'sending and not already running
            if (proInstalled && preferences.isAutoSending && !preferences.isStatusActive) {
                // start BuddyBeacon if specified in resources
                if (resources.getBoolean(R.bool.buddy_beacon__enabled)) {
                    CrashlyticsAccess.log("service started along with track recording")
                    val service = Intent(this, BuddyBeaconService::class.java)
                    service.action = "action_beacon_start"
                    // Uses startForegroundService, so the beacon service has to call
                    // startForeground itself soon after it starts.
                    ContextCompat.startForegroundService(this, service)
                }
            }
        }
    }

    private fun stopBuddyBeaconIfActive() {
        val preferences = BuddyBeaconPreferences(this)

        // service should only be stopped if auto'sending
        if (preferences.isAutoSending && preferences.isStatusActive) {
            CrashlyticsAccess.log("service stopped along with track recording")
            val service = Intent(this, BuddyBeaconService::class.java)
            service.action = "action_beacon_stop"
            // The stop request also goes through startForegroundService, carried in the action
            // string to the beacon service.
            ContextCompat.startForegroundService(this, service)
        }
    }

    /**
     * True means the next alert over the pause threshold may vibrate. onDataUpdated clears it
     * after an alert and sets it again once the pause is back under the threshold.
     */
    private var alertArmed = true

    private val logoutReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Any logout broadcast stops recording through the same path as the STOP command,
        // including the buddy beacon check.
        override fun onReceive(context: Context, intent: Intent) {
            stopRecording()
        }
    }

    companion object NotificationActionFactory {

        fun createAction(context: Context, @DrawableRes icon: Int, title: String, action: ServiceCommand): NotificationCompat.Action {
            // Example: START gives request code 1, PAUSE 2, STOP 3 and RETRIGGER_START 4. Extras
            // do not make intents distinct, so with one shared code FLAG_UPDATE_CURRENT would
            // overwrite the command stored in an earlier button's PendingIntent.
            val requestId = action.ordinal + 1
            val intent = Intent(context, TrackRecorderService::class.java)
                .putExtra("notification_action", action)
            val pendingIntent = PendingIntent.getService(
                /* context */ context,
                /* requestCode */ requestId,
                /* intent */ intent,
                /* flags */ PendingIntent.FLAG_UPDATE_CURRENT
            )
            return NotificationCompat.Action(/* icon */ icon, /* title */ title, /* intent */ pendingIntent)
        }

    }

}
