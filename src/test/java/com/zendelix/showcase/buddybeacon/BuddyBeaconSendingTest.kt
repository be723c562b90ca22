package com.zendelix.showcase.buddybeacon

import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.utils.TimestampUtils
import kotlinx.coroutines.runBlocking
import com.zendelix.showcase.startStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The buddy beacon's positions posted through the app's send queue to the stand-in server, a failed post kept and
 * resent, and a follower seeing the position with its freshness colour.
 */
@RunWith(RobolectricTestRunner::class)
class BuddyBeaconSendingTest {

    private lateinit var oax: OAX

    @Before
    fun setUp() {
        startStandIns()
        oax = OAX(RuntimeEnvironment.getApplication())
    }

    private fun login(user: String, password: String) =
        assertTrue(oax.communityX().user().login("$user@example.org", password).sync()!!.isSuccess)

    @Test
    fun aFailedPostIsQueuedAndResentAndTheFollowerSeesTheFreshPosition() = runBlocking<Unit> {
        val queue = BuddyBeaconSendQueue(oax)
        val sent = System.currentTimeMillis()
        val first = BuddyBeaconMessage.builder().point(ApiLocation(47.08, 12.69))
            .messageDateTime(TimestampUtils.iso8601Timestamp(sent)).build()
        queue.addToQueue(first)

        // logged out: the server refuses the post, the position stays queued
        assertNotEquals(true, queue.submitSinglePosition(first)?.data)
        assertEquals(0L, queue.lastSend)

        login("lena", "krimml")
        val link = oax.buddyBeacon().requestShareLink().sync()!!.data!!
        val second = first.newBuilder().point(ApiLocation(47.09, 12.70)).build()
        queue.addToQueue(second)
        // the next fix flushes the queue: both positions go out in one post
        assertEquals(true, queue.sendNewPosition(second, false)?.data)
        assertTrue(queue.lastSend > 0)
        oax.communityX().user().logout().sync()

        login("max", "venediger")
        assertTrue(oax.buddyBeacon().followUsingShareLink(link).sync()!!.data!!)
        val seen = oax.buddyBeacon().fetchLastLocations(listOf("5103")).sync()!!.data!!.single()
        assertEquals(47.09, seen.point.latitude, 1e-9)
        val ageSeconds = (System.currentTimeMillis() - TimestampUtils.millisFromIso8601Timestamp(seen.messageDateTime)) / 1000
        assertEquals(PositionAge.FRESH, PositionAge.fromAge(ageSeconds))
        assertEquals(R.color.oa_map_position_color, PositionAge.fromAge(ageSeconds).positionLogColorRes())
        assertEquals(R.color.oa_red_delete, PositionAge.fromAge(3600).positionLogColorRes())
        oax.communityX().user().logout().sync()
    }

    @Test
    fun aFailedFlushOfALongQueueKeepsItsNewestPositionForTheNextFlush() = runBlocking<Unit> {
        val queue = BuddyBeaconSendQueue(oax)
        val sent = System.currentTimeMillis()
        // 26 positions: above 25 the newest goes out first, the rest in batches
        val messages = (0 until 26).map {
            BuddyBeaconMessage.builder().point(ApiLocation(47.0 + it / 100.0, 12.69))
                .messageDateTime(TimestampUtils.iso8601Timestamp(sent + it * 1000L)).build()
        }
        messages.forEach { queue.addToQueue(it) }

        // logged out: the flush fails and every position, the newest too, stays queued
        assertNotEquals(true, queue.sendNewPosition(messages.last(), false)?.data)

        login("lena", "krimml")
        assertEquals(true, queue.sendNewPosition(messages.last(), false)?.data)
        val history = oax.buddyBeacon().fetchLocationHistory(listOf("5103")).sync()!!.data!!
        assertTrue(history.any { Math.abs(it.point.latitude - 47.25) < 1e-9 })
        oax.communityX().user().logout().sync()
    }
}
