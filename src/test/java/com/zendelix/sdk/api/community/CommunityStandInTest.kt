package com.zendelix.sdk.api.community

import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The purchase validation of the community modules as the app joins them (OAX from the manifest, which points at
 * localhost:8443), against the running stand-in server: only in a session, and never as paid.
 */
@RunWith(RobolectricTestRunner::class)
class CommunityStandInTest {

    @Test
    fun aPurchaseIsNotValidatedAsPaid() {
        StandInServer.start()
        OA.sharedConfiguration = null
        val oax = OAX(RuntimeEnvironment.getApplication())
        val purchases = oax.inAppPurchases()
        assertEquals(CommunityResult.Error.NOT_LOGGED_IN, purchases.validatePurchase("pro.year", "GPA.1", "tok", "pro", true).sync()!!.error)
        assertTrue(oax.communityX().user().login("max@example.org", "venediger").sync()!!.isSuccess)
        assertEquals(false, purchases.validatePurchase("pro.year", "GPA.1", "tok", "pro", true).sync()!!.data)
        assertEquals(false, purchases.validatePurchase("map.pack", "GPA.2", "tok", "maps", false).sync()!!.data)
        oax.communityX().user().logout().sync()
    }
}
