/*
 * Turns location updates into buddy beacon messages, throttled to the sending interval stored in
 * BuddyBeaconPreferences. Each accepted location is queued on BuddyBeaconSendQueue and then sent
 * inside a coroutine on oax while a partial wake lock is held. start and stop only flip the
 * running flag and notify state listeners. stop also sends a final null message whose completion
 * cancels oax and then clears the time listeners. After every send, time listeners receive the
 * queue's lastSend value.
 */
package com.zendelix.showcase.buddybeacon

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.BatteryManager
import android.os.PowerManager
import androidx.lifecycle.Observer
import com.zendelix.framework.ArgLazy
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.CrashlyticsAccess
import com.zendelix.showcase.framework.membership.toApiLocation
import kotlinx.coroutines.launch

class BuddyBeaconManager private constructor(context: Context) : Observer<Location> {

    /**
     * The constructor is private, so instances come only through this companion, which is given
     * the constructor reference.
     */
    companion object : ArgLazy<BuddyBeaconManager, Context>(::BuddyBeaconManager)

    interface SendTimeListener {

        fun onTick(millis: Long)

    }

    interface RunningStateListener {

        fun onRunningChanged(running: Boolean)

    }

    private var timeListeners: MutableList<SendTimeListener> = mutableListOf()
    private var stateListeners: MutableList<RunningStateListener> = mutableListOf()

    private val appContext: Context = context.applicationContext
    private val oax: OAX = OAX(context)
    private var sender: BuddyBeaconSendQueue? = BuddyBeaconSendQueue(oax)
    private var batteryManager: BatteryManager? =
        context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?

    private var running = false
    private var lastSentAt: Long = 0

    /**
     * The first location after creation is sent at once because lastSentAt is still 0. Later ones
     * go out only when strictly more than the interval has passed: with a 60,000 ms interval and
     * lastSentAt = 100,000, a fix at 160,000 is dropped and one at 160,001 is sent. The interval
     * is re-read on each fix, so a changed preference takes effect immediately.
     */
    override fun onChanged(location: Location?) {
        location?.let {
            val message = buildMessage(location)

            if (lastSentAt == 0L) {
                sender?.addToQueue(message)
                sendMessage(message)
                lastSentAt = System.currentTimeMillis()
            } else {
                val nowMillis = System.currentTimeMillis()
                val diff = nowMillis - lastSentAt
                val interval = BuddyBeaconPreferences(appContext).sendingIntervalMillis
                if (diff > interval) {
                    sender?.addToQueue(message)
                    sendMessage(message)
                    lastSentAt = nowMillis
                }
            }
        }
    }

    fun isRunning(): Boolean {
        return running
    }

    private fun stopLocationUpdates() {
        oax.cancel()
    }

    fun start() {
        this.running = true

        notifyStateListeners()
    }

    /**
     * State listeners hear about the change before the final send is launched. Time listeners are
     * cleared right away, so they may miss the tick from this final send.
     */
    fun stop() {
        this.running = false

        notifyStateListeners()

        sendMessage(null, true)

        timeListeners.clear()
    }

    @SuppressLint("InvalidWakeLockTag")
    private fun sendMessage(message: BuddyBeaconMessage?, finally: Boolean = false) {
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OAapp::BBSendingWakelock")
        wakeLock.acquire(30 * 1000L /*30 seconds*/)

        oax.launch {
            val sendResult = sender?.sendNewPosition(message, finally)

            if (sendResult?.data == true) {
                CrashlyticsAccess.log("locationQueue sending result ${sendResult.data}")
            }
            sendResult?.error?.let {
                CrashlyticsAccess.log("locationQueue sending error ${sendResult.error}")
            }

            // Cancelling only after the final send has returned keeps that last message from being
            // cut off.
            if (finally) {
                stopLocationUpdates()
            }

            notifyTimeListeners()

            // The timeout may already have released the lock, and releasing an unheld wake lock
            // throws.
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
        }
    }

    /**
     * The expected next time is now plus the sending interval, or now itself when isFinal is set.
     * Battery percent is null if no BatteryManager was obtained, and speed is 0.0 when the fix has
     * none.
     */
    private fun buildMessage(location: Location?, isFinal: Boolean = false): BuddyBeaconMessage {
        return BuddyBeaconMessage.builder()
            .point(location?.toApiLocation())
            .accuracy(location?.accuracy?.toDouble())
            .deviceInfo(oax.buddyBeacon().createDeviceInfo())
            .batteryPercent(batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
            .speed(
                if (location?.hasSpeed() == true) location.speed.toDouble() else 0.0
            )
            .messageDateTime(TimestampUtils.iso8601Timestamp(System.currentTimeMillis()))
            .expectNextDateTime(
                TimestampUtils.iso8601Timestamp(
                    System.currentTimeMillis() + if (isFinal) 0L else BuddyBeaconPreferences(appContext).sendingIntervalMillis
                )
            )
            .build()
    }

    /**
     * Despite the name, this returns the queue's lastSend value, or 0 when there is no sender.
     */
    private fun getInterval(): Long {
        return sender?.lastSend ?: 0
    }

    private fun notifyTimeListeners() {
        val interval = getInterval()
        timeListeners.forEach { it.onTick(interval) }
    }

    private fun notifyStateListeners() {
        stateListeners.forEach { it.onRunningChanged(running) }
    }

    /**
     * The contains checks make adding twice, or removing something never added, a no-op.
     */
    fun addTimeListener(listener: SendTimeListener) {
        if (!timeListeners.contains(listener)) {
            timeListeners.add(listener)
        }
    }

    fun removeTimeListener(listener: SendTimeListener) {
        if (timeListeners.contains(listener)) {
            timeListeners.remove(listener)
        }
    }

    fun addStateListener(listener: RunningStateListener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener)
        }
    }

    fun removeStateListener(listener: RunningStateListener) {
        if (stateListeners.contains(listener)) {
            stateListeners.remove(listener)
        }
    }

}
