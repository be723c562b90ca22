/*
 * Runs a foreground service that switches buddy-beacon position sending on and off. Start and stop
 * requests arrive as intent actions, from the logout broadcast or from an alarm. Each start feeds
 * steady location updates into the shared BuddyBeaconManager and posts an ongoing notification.
 * The manager reports each send through onTick, which stores the time and refreshes that
 * notification. The isStatusActive preference outlives the process, so a system restart with a
 * null intent resumes sending only if it was active; bound clients reach the service through
 * LocalBinder.
 */
package com.zendelix.showcase.buddybeacon

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.format.FormattedText
import com.zendelix.hohetauern.R
import com.zendelix.location.SteadyLocationLiveData
import com.zendelix.sdk.OAX
import com.zendelix.showcase.CrashlyticsAccess
import com.zendelix.showcase.IntentFactory
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class BuddyBeaconService : LifecycleService(), BuddyBeaconManager.SendTimeListener {

    private lateinit var oa: OAX
    private lateinit var buddyBeaconSettings: BuddyBeaconPreferences
    private lateinit var buddyBeaconManager: BuddyBeaconManager

    private val binder = LocalBinder()

    /**
     * Kept so cancelScheduledStop can cancel the pending stop alarm; null when this instance has
     * scheduled none.
     */
    private var stopAlarmIntent: PendingIntent? = null

    /**
     * Reschedules the auto-stop whenever the sending duration preference changes; zero or fewer
     * hours leaves any existing alarm untouched.
     */
    private val preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
            if (key == null) return

            when (key) {
                "buddybeacon_pref_sending_duration_until_interval" -> {
                    this@BuddyBeaconService.buddyBeaconSettings.sendingHours.let { hours ->
                        if (hours > 0) {
                            scheduleStop(hours)
                        }
                    }
                }
            }

        }
    }

    /**
     * Stops sending when the user-logout local broadcast registered in onCreate arrives.
     */
    private val logoutReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            CrashlyticsAccess.log("service stopped user logged out")

            this@BuddyBeaconService.stopBeacon()
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)

        return binder
    }

    override fun onCreate() {
        super.onCreate()

        this.oa = OAX(application)

        BuddyBeaconPreferences.registerListener(this, preferenceListener)

        this.buddyBeaconSettings = BuddyBeaconPreferences(this)
        this.buddyBeaconManager = BuddyBeaconManager.getInstance(this)
        // Subscribes to send events so onTick can update the notification; undone in onDestroy.
        this.buddyBeaconManager.addTimeListener(this)

        val filter = IntentFilter()
        filter.addAction("com.zendelix.sdk.UserDidLogout")
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(logoutReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()

        this.buddyBeaconManager.removeTimeListener(this)
        // Clearing the active flag on a normal destroy means a later null-intent restart does not
        // resume sending, while a kill that skips onDestroy leaves it set.
        if (this.buddyBeaconSettings.isStatusActive) this.buddyBeaconSettings.isStatusActive = false
        this.buddyBeaconSettings.lastSentTime = 0
        BuddyBeaconPreferences.unregisterListener(this, preferenceListener)
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(logoutReceiver)
        this.oa.cancel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        val action = intent?.action
        if (action == null) {
            // restarted by the system after being killed
            if (this@BuddyBeaconService.buddyBeaconSettings.isStatusActive) {
                CrashlyticsAccess.log("service re-started by android")
                this@BuddyBeaconService.startBeacon()
            }
        } else {
            // Unknown actions are ignored, and the service still returns START_STICKY.
            when (action) {
                ACTION_BEACON_START -> {
                    this.startBeacon()
                }
                ACTION_BEACON_STOP -> {
                    this.stopBeacon()
                }
            }
        }

        // Asks the system to recreate the service with a null intent after a kill, which the
        // branch above handles.
        return START_STICKY
    }

    /**
     * Schedules the auto-stop, starts the manager and attaches it as an observer of location
     * updates tied to this service's lifecycle. It then enters the foreground with the not-sent
     * notification and persists the active flag.
     */
    private fun startBeacon() {
        this.buddyBeaconSettings.sendingHours.let { hours ->
            if (hours > 0) {
                this.scheduleStop(hours)
            }
        }

        this.buddyBeaconManager.start()

        val liveData = SteadyLocationLiveData.getInstance(this)
        liveData.observe(this, this.buddyBeaconManager)

        startForeground(NOTIFICATION_ID, buildNotification(0))

        if (!this.buddyBeaconSettings.isStatusActive) this.buddyBeaconSettings.isStatusActive = true
    }

    /**
     * Undoes startBeacon: removes every location observer owned by this service, cancels the
     * alarm, drops the notification and stops the service. It clears the active flag last so a
     * later system restart does not resume sending.
     */
    private fun stopBeacon() {
        this.buddyBeaconManager.stop()
        SteadyLocationLiveData.getInstance(this).removeObservers(this)
        this.cancelScheduledStop()

        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID)
        stopForeground(true)
        stopSelf()

        if (this.buddyBeaconSettings.isStatusActive) this.buddyBeaconSettings.isStatusActive = false
    }

    /** Whether positions are being sent now. */
    val isBeaconActive: Boolean
        get() = this.buddyBeaconManager.isRunning()

    /**
     * Delegates to the manager's state listeners; callers pair it with removeStatusListener.
     */
    fun addStatusListener(listener: BuddyBeaconManager.RunningStateListener) {
        this.buddyBeaconManager.addStateListener(listener)
    }

    fun removeStatusListener(listener: BuddyBeaconManager.RunningStateListener) {
        this.buddyBeaconManager.removeStateListener(listener)
    }

    /**
     * time is epoch milliseconds of the last send. Zero or less yields the not-sent message;
     * otherwise the time is formatted in the device's 12- or 24-hour time format. The Stop action
     * appears only when auto sending is off.
     */
    private fun buildNotification(time: Long): Notification {
        val context = this
        val timeFormat = android.text.format.DateFormat.getTimeFormat(context)
        val message: String = if (time > 0) {
            FormattedText.ofResource(context, R.string.buddybeacon_alert_message_last_seen)
                .withValue(timeFormat.format(Date(time)))
                .text
        } else {
            getString(R.string.buddybeacon_alert_message_not_sent)
        }

        // Tapping the notification opens the search module.
        val builder = NotificationCompat.Builder(context, getString(R.string.notification_channel_buddybeacon_id))
            .setSmallIcon(R.drawable.ic_buddybeacon_24dp)
            .setContentTitle(getString(R.string.buddybeacon_heading))
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    IntentFactory.createModuleIntent(context, "search"),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .setContentText(message)
        if (!this.buddyBeaconSettings.isAutoSending) {
            builder.addAction(
                R.drawable.ic_notification_stop,
                getText(R.string.stop),
                PendingIntent.getService(
                    context,
                    0,
                    Intent(context, BuddyBeaconService::class.java).setAction(ACTION_BEACON_STOP),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        }

        return builder.build()
    }

    /**
     * Reusing NOTIFICATION_ID replaces the foreground notification in place instead of adding a
     * second one.
     */
    fun postNotification(time: Long) {
        val notificationManager: NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, buildNotification(time))
    }

    /**
     * The stop time is now plus the given hours, so 3 hours gives now + 10,800,000 ms. The alarm
     * delivers the stop action through getService, and an equal PendingIntent replaces any earlier
     * alarm.
     */
    fun scheduleStop(hours: Int) {
        val stopAt = Calendar.getInstance()
        stopAt.timeInMillis = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(hours.toLong())

        val alarmManager = applicationContext.getSystemService(ALARM_SERVICE) as AlarmManager
        this.stopAlarmIntent = PendingIntent.getService(this, 0, Intent(this, BuddyBeaconService::class.java).setAction(ACTION_BEACON_STOP), PendingIntent.FLAG_UPDATE_CURRENT)
        // setExactAndAllowWhileIdle lets the alarm fire during Doze on API 23 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, stopAt.timeInMillis, this.stopAlarmIntent)
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, stopAt.timeInMillis, this.stopAlarmIntent)
        }
    }

    /**
     * Does nothing when this instance has no alarm scheduled.
     */
    fun cancelScheduledStop() {
        if (this.stopAlarmIntent == null) return

        val alarmManager = applicationContext.getSystemService(ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(this.stopAlarmIntent)
        this.stopAlarmIntent = null
    }

    /**
     * Called by the manager on each send with the send time in milliseconds; it persists that time
     * and refreshes the notification.
     */
    override fun onTick(time: Long) {
        this.buddyBeaconSettings.lastSentTime = time
        this.postNotification(time)
    }

    /**
     * Returned from onBind so in-process clients can call the service directly.
     */
    inner class LocalBinder : Binder() {
        val service: BuddyBeaconService
            get() = this@BuddyBeaconService
    }

    companion object {

        private const val NOTIFICATION_ID = 29420

        /**
         * Actions handled by onStartCommand; the stop action is also sent by the notification
         * button and the alarm.
         */
        private const val ACTION_BEACON_START = "action_beacon_start"
        private const val ACTION_BEACON_STOP = "action_beacon_stop"
    }
}
