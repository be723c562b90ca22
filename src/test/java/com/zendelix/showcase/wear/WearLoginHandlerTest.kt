/*
 * Tests WearLoginHandler.handleLoginRequest with an "/init_request" package that has gone through
 * the same serialize and deserialize round trip as on the link. An anonymous RequestHandler
 * subclass records each response in sent instead of passing it on, so no Play services are needed.
 * askForLogin waits for exactly one response, checks that it carries the request's id, and decodes
 * it as a WearInitPayload. The tests compare its authPayload with the phone's own session.
 */
package com.zendelix.showcase.wear

import com.zendelix.sdk.OAX
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.RequestUtils
import com.zendelix.wearcommunication.WearRequest
import com.zendelix.wearcommunication.payloads.IWearPayload
import com.zendelix.wearcommunication.payloads.StringPayload
import com.zendelix.wearcommunication.payloads.WearInitPayload
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.startStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The watch's login hand-off: its "/init_request" is answered with the phone's session after an
 * auto-login, or with no authPayload while logged out. The watch and its message channel are played
 * by the test: responses are caught where the RequestHandler would hand them to Play services.
 */
@RunWith(RobolectricTestRunner::class)
class WearLoginHandlerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled only by sendResponse. single() below fails if no response or more than one response
     * was sent.
     */
    private val sent = ArrayList<Pair<DataPackage, IWearPayload?>>()
    private val phone = object : RequestHandler(app, false) {
        override fun sendResponse(dataPackage: DataPackage, payload: IWearPayload?) {
            sent.add(dataPackage to payload)
        }
    }

    /**
     * Carries no payload: only the path and the id matter to the handler.
     */
    private class InitRequest : WearRequest<StringPayload>("/init_request", null) {
        override fun createResponse(data: ByteArray) = StringPayload(data)
    }

    @Before
    fun setUp() {
        startStandIns()
    }

    private fun askForLogin(): WearInitPayload? {
        val request = InitRequest()
        // The round trip hands the handler a package decoded from bytes, as it would arrive from
        // the watch, not the in-memory object.
        val dp = RequestUtils.deserialize(RequestUtils.serialize(request.getPackage())) as DataPackage
        WearLoginHandler.handleLoginRequest(dp, phone, app)
        // The handler may answer later on the looper, so idle until a response was recorded.
        idleUntil { sent.isNotEmpty() }
        val (answered, payload) = sent.single()
        assertEquals(request.id, answered.id)
        // A response without a payload fails here on the !!.
        return WearInitPayload.fromBytes(payload!!.byteArray)
    }

    @Test
    fun loggedInPhoneHandsItsSessionToTheWatch() {
        val oax = OAX(app)
        assertTrue(oax.communityX().user().login("anna@example.org", "glockner").sync()!!.isSuccess)

        val auth = askForLogin()!!.authPayload
        assertNotNull(auth.token)
        // The token handed to the watch must equal the session token that autoLogin returns for
        // the logged-in user.
        assertEquals(oax.communityX().user().autoLogin().sync()!!.session!!.token, auth.token)
        assertEquals("anna@example.org", auth.username)
        // Logs out again, so this test leaves no session behind.
        oax.communityX().user().logout().sync()
    }

    @Test
    fun loggedOutPhoneAnswersWithoutSession() {
        OAX(app).communityX().user().logout().sync()
        assertNull(askForLogin()!!.authPayload)
    }
}
