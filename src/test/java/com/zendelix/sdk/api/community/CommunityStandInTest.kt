package com.zendelix.sdk.api.community

import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The community modules as the app joins them (OAX from the manifest, which points at localhost:8443)
 * against the running stand-in server and its users (anna, max, lena @example.org).
 */
@RunWith(RobolectricTestRunner::class)
class CommunityStandInTest {

    private lateinit var oax: OAX

    @Before
    fun setUp() {
        StandInServer.start()
        OA.sharedConfiguration = null
        oax = OAX(RuntimeEnvironment.getApplication())
    }

    private fun login(user: String, password: String) =
        assertTrue(oax.communityX().user().login("$user@example.org", password).sync()!!.isSuccess)

    private fun logout() = oax.communityX().user().logout().sync()

    @Test
    fun loginChecksUserAndPasswordAndTheTokenStaysValidUntilLogout() {
        assertEquals(LoginResult.Type.WRONG_PASSWORD, oax.communityX().user().login("anna@example.org", "wrong").sync()!!.type)
        assertEquals(LoginResult.Type.WRONG_USERNAME, oax.communityX().user().login("nobody@example.org", "glockner").sync()!!.type)
        assertEquals(CommunityResult.Error.NOT_LOGGED_IN, oax.communityX().synchronization().loadTourIds().sync()!!.error)

        login("anna", "glockner")
        assertTrue(oax.communityX().user().autoLogin(true).sync()!!.isSuccess)
        assertNull(oax.communityX().synchronization().loadTourIds().sync()!!.error)
        logout()
        assertEquals(CommunityResult.Error.NOT_LOGGED_IN, oax.communityX().synchronization().loadTourIds().sync()!!.error)
    }

    @Test
    fun ownContentIsSavedReadBackChangedAndDeleted() {
        login("lena", "krimml")
        val sync = oax.communityX().synchronization()
        val json = ObjectMappers.getSharedMapper().createObjectNode().put("title", "Krimml Falls Viewpoint")
        json.putObject("point").put("lat", 47.2).put("lng", 12.17)

        val id = sync.createPoi(json).sync()!!.data!!.contents.single().id
        assertTrue(sync.loadPoiIds().sync()!!.data!!.ids.contains(id))
        sync.updatePoi(id, json.put("title", "Lower Krimml Falls")).sync()
        assertEquals("Lower Krimml Falls", sync.loadPois(listOf(id)).sync()!!.data!!.single().title)

        assertTrue(sync.deletePoi(id).sync()!!.data!!)
        assertFalse(sync.loadPoiIds().sync()!!.data!!.ids.contains(id))
        logout()
    }

    @Test
    fun aBuddyFollowedThroughHisShareLinkIsSeenAtHisLastPosition() {
        login("lena", "krimml")
        val link = oax.buddyBeacon().requestShareLink().sync()!!.data!!
        val message = BuddyBeaconMessage.builder().point(ApiLocation(47.21, 12.17)).messageDateTime("2026-07-01T10:00:00Z").build()
        assertTrue(oax.buddyBeacon().send(listOf(message)).sync()!!.data!!)
        logout()

        login("max", "venediger")
        assertTrue(oax.buddyBeacon().followUsingShareLink(link).sync()!!.data!!)
        assertTrue(oax.buddyBeacon().fetchFollowingList().sync()!!.data!!.any { it.id == "u3" })
        val last = oax.buddyBeacon().fetchLastLocations(listOf("u3")).sync()!!.data!!.single()
        assertEquals(47.21, last.point.latitude, 1e-9)
        assertEquals("u3", last.buddy.id)
        logout()
    }

    @Test
    fun aSignedUpUserIsOnTheLeaderboardUntilHeLeaves() {
        val before = oax.communityX().challenges().leaderboardPreview("8001").sync()!!
        login("anna", "glockner")
        val sync = oax.communityX().synchronization()
        assertEquals("8001", sync.signupChallenge("8001").sync()!!.data!!.id)

        val board = oax.communityX().challenges().leaderboardPreview("8001").sync()!!
        assertEquals(before.size + 1, board.size)
        val anna = board.single { it.id == "u1" }
        assertEquals(board.size, anna.leaderboardPosition)
        assertEquals(0.0, anna.progress.percentageCompleted!!, 0.0)

        assertTrue(sync.leaveChallenge("8001").sync()!!.data!!)
        assertEquals(before.map { it.id }, oax.communityX().challenges().leaderboardPreview("8001").sync()!!.map { it.id })
        logout()
    }

    @Test
    fun aPurchaseIsNotValidatedAsPaid() {
        val purchases = oax.inAppPurchases()
        assertEquals(CommunityResult.Error.NOT_LOGGED_IN, purchases.validatePurchase("pro.year", "GPA.1", "tok", "pro", true).sync()!!.error)
        login("max", "venediger")
        assertEquals(false, purchases.validatePurchase("pro.year", "GPA.1", "tok", "pro", true).sync()!!.data)
        assertEquals(false, purchases.validatePurchase("map.pack", "GPA.2", "tok", "maps", false).sync()!!.data)
        logout()
    }
}
