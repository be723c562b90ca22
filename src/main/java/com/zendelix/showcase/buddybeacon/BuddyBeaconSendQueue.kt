/*
 * Buffers buddy beacon position messages and submits them to the beacon API in one of three ways:
 * one at a time, as a queued batch, or as a fresh snapshot of the device's current state. Callers
 * fill the queue through addToQueue and trigger sends through sendNewPosition, which picks a path
 * from the queue size and the in-flight counter. Access to the queue is guarded by locking the
 * list itself. Successful single or batch sends remove their messages and record lastSend, while a
 * successful snapshot resets lastSend to zero.
 */
package com.zendelix.showcase.buddybeacon

import android.content.Context
import android.os.BatteryManager
import com.zendelix.framework.PermissionUtils
import com.zendelix.sdk.OAX
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.objects.buddybeacon.DeviceInfo
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.TimestampUtils.iso8601Timestamp
import com.zendelix.showcase.framework.membership.toApiLocation
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicInteger

class BuddyBeaconSendQueue(val oa: OAX) {

    /**
     * Entries are compared with equals, so duplicates are dropped on add and removals match by
     * value.
     */
    private val messageQueue = LinkedList<BuddyBeaconMessage>()

    /**
     * Wall-clock millis of the last successful single or queue send. It is zero initially and
     * after a successful snapshot send.
     */
    var lastSend: Long = 0L
        private set

    /**
     * Null messages are ignored, and a message already queued (by equals) is not added again.
     */
    fun addToQueue(message: BuddyBeaconMessage?) {
        message?.let {
            synchronized(messageQueue) {
                if (!messageQueue.contains(it)) {
                    messageQueue.add(it)
                }
            }
        }
    }

    private fun removeFromQueue(message: BuddyBeaconMessage) {
        synchronized(messageQueue) {
            messageQueue.remove(message)
        }
    }

    private fun emptyQueue() {
        synchronized(messageQueue) {
            messageQueue.clear()
        }
    }

    // number of single-position and queue submissions currently in flight
    private var activeSends = AtomicInteger(0)

    suspend fun sendNewPosition(
        newMessage: BuddyBeaconMessage?,
        isBackup: Boolean
    ): CommunityResult<Boolean>? {
        newMessage?.also {
            // The new message itself is never queued here. The queue is flushed instead only when
            // it holds more than one entry and no send is in flight.
            if (messageQueue.size > 1 && activeSends.get() == 0) {
                return submitQueue(isBackup)
            } else {
                return submitSinglePosition(it)
            }
        }

        // Without a new message, a non-empty queue is flushed while at most one send is in flight;
        // otherwise a current snapshot is sent, so an empty queue always leads to
        // submitLastUpdate.
        return if (messageQueue.size > 0 && activeSends.get() <= 1) {
            submitQueue(isBackup)
        } else {
            submitLastUpdate()
        }
    }

    suspend fun submitSinglePosition(message: BuddyBeaconMessage): CommunityResult<Boolean>? {
        // The counter is raised before the request and lowered in finally, so a thrown error still
        // leaves it balanced.
        activeSends.incrementAndGet()
        try {
            val result = oa.buddyBeacon()
                .send(listOf(message))
                .coroutine
                .load()
            if (result?.data == true) {
                removeFromQueue(message)
                lastSend = System.currentTimeMillis()
            }
            return result
        } finally {
            activeSends.decrementAndGet()
        }
    }

    suspend fun submitLastUpdate(): CommunityResult<Boolean>? {
        // This path does not touch activeSends, so snapshot sends are not counted as in flight.
        val result = oa.buddyBeacon()
            .send(listOf(buildCurrentMessage()))
            .coroutine
            .load()

        if (result?.data == true) {
            lastSend = 0
        }

        return result
    }

    suspend fun submitQueue(isBackup: Boolean): CommunityResult<Boolean>? {
        val deviceInfo = oa.buddyBeacon().createDeviceInfo()
        // The copy is taken under the lock, so messages added while the request runs are not part
        // of this send and stay queued afterwards.
        val queued = synchronized(messageQueue) { messageQueue.toList() }

        suspend fun send(): CommunityResult<Boolean>? {
            // At 25 entries or fewer, one request carries all of them unchanged; for example, 25
            // queued messages go out in a single send.
            return if (queued.size > 25) {
                // Above 25 entries, the newest message is sent first with
                // the full device info. For example, 60 queued messages become that one plus
                // batches of 25, 25 and 9, so four requests in total.
                val lastMessage = queued.last().newBuilder()
                    .deviceInfo(deviceInfo)
                    .build()

                // batched messages carry no expected next time and only the device's external id
                val batches = CollectionUtils.splitBy(queued.dropLast(1), 25).map { list ->
                    list.map { message ->
                        message.newBuilder()
                            .expectNextDateTime(null)
                            .deviceInfo(
                                DeviceInfo.builder()
                                    .externalId(deviceInfo.externalId)
                                    .build()
                            )
                            .build()
                    }
                }

                // The newest message's request is the base, each batch request is chained onto it
                // with chainOptional, and the whole chain is loaded once.
                var baseRequest = oa.buddyBeacon().send(listOf(lastMessage))
                for (batch in batches) {
                    baseRequest = baseRequest.chainOptional {
                        oa.buddyBeacon().send(batch)
                    }
                }
                baseRequest
                    .coroutine
                    .load()
            } else {
                oa.buddyBeacon()
                    .send(queued)
                    .coroutine
                    .load()
            }
        }

        activeSends.incrementAndGet()
        return try {
            send()?.also { result ->
                if (result.data != null && result.data == true) {
                    // The sent entries are removed only on a true result. A failed or null result
                    // keeps the remaining entries for a later flush.
                    queued.forEach { removeFromQueue(it) }
                    lastSend = System.currentTimeMillis()
                    if (isBackup) {
                        // The snapshot's result is discarded and the queue result is returned, but
                        // a successful snapshot resets lastSend from the time just recorded back
                        // to zero.
                        submitLastUpdate()
                    }
                }
            }
        } finally {
            activeSends.decrementAndGet()
        }
    }

    private fun buildCurrentMessage(): BuddyBeaconMessage {
        val location = PermissionUtils.getLastLocation(oa.context)
        val batteryManager = oa.context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // Without a location, point and accuracy stay null, and speed falls back to 0.0 whenever
        // the location reports no speed. Both timestamps use the current time.
        return BuddyBeaconMessage.builder()
            .point(location?.toApiLocation())
            .accuracy(location?.accuracy?.toDouble())
            .deviceInfo(oa.buddyBeacon().createDeviceInfo())
            .batteryPercent(batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
            .speed(
                if (location != null && location.hasSpeed()) {
                    location.speed.toDouble()
                } else {
                    0.0
                }
            )
            .messageDateTime(iso8601Timestamp(System.currentTimeMillis()))
            .expectNextDateTime(iso8601Timestamp(System.currentTimeMillis()))
            .build()
    }
}
