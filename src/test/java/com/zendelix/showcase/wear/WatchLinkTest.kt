package com.zendelix.showcase.wear

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import com.mapbox.mapboxsdk.Mapbox
import com.zendelix.datacollector.DataCollector.TrackingState
import com.zendelix.sdk.OAX
import com.zendelix.showcase.livedata.UserProfileLiveData
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.standin.mapbox.ShadowMapSnapshotter
import com.zendelix.standin.watch.WatchStandIn
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestUtils
import com.zendelix.wearcommunication.WearRequest
import com.zendelix.wearcommunication.payloads.BitmapPayload
import com.zendelix.wearcommunication.payloads.StringPayload
import com.zendelix.wearcommunication.requests.map.TileRequest
import org.json.JSONObject
import com.zendelix.showcase.idle
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.signIn
import com.zendelix.showcase.startStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The watch link: with the watch stand-in paired, the watch's "start" starts the recorder and is answered OK (or
 * LOGIN_REQUIRED while logged out), the model sync sends the recorder's state as JSON, and a tile request is answered
 * with a 256x256 image. The host runs the recorder service.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.mapbox.mapboxsdk", "com.google.android.gms.wearable.Wearable"],
    shadows = [WatchStandIn.ShadowWearable::class, ShadowMapSnapshotter::class])
class WatchLinkTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var service: TrackRecorderService

    private class Command(command: String) : WearRequest<StringPayload>("/trackcontroller", StringPayload(command)) {
        override fun createResponse(data: ByteArray) = StringPayload(data)
    }

    @Before
    fun setUp() {
        startStandIns()
        WatchStandIn.pair(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        service = Robolectric.setupService(TrackRecorderService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TrackRecorderService::class.java),
            service.onBind(Intent(app, TrackRecorderService::class.java)))
    }

    /** The watch sends [request]; returns the payload of the phone's answer. */
    private fun ask(request: WearRequest<*>): ByteArray {
        WatchStandIn.send(app, "wear_request_" + request.id, RequestUtils.serialize(request.getPackage()))
        val answer = { WatchStandIn.received().firstOrNull { it.path == "wear_response_" + request.id } }
        if (!idleUntil { answer() != null }) throw AssertionError("no answer to " + request.getPackage().uri)
        return (RequestUtils.deserialize(answer()!!.data) as DataPackage).payload
    }

    private fun recorderModel() = WatchStandIn.received().filter { it.path == "/model_sync" }
        .map { JSONObject(String(it.data)) }.last { it.getString("modelId") == "track_recorder" }

    @Test
    fun startFromTheWatchNeedsALoginThenRecordsAndTheModelSyncSendsTheState() {
        OAX(app).communityX().user().logout().sync()
        assertEquals("LOGIN_REQUIRED", StringPayload(ask(Command("start"))).string)
        assertEquals(TrackingState.STOPPED, service.recordingState)

        signIn("lena@example.org", "krimml")
        val profile = UserProfileLiveData.holder.get(app)
        idleUntil { profile.value != null } // the phone has the user's profile
        assertEquals("OK", StringPayload(ask(Command("start"))).string)
        assertEquals(TrackingState.STARTED, service.recordingState)
        idle()
        val model = recorderModel()
        assertTrue(model.getBoolean("recording"))
        assertEquals(5000, model.getInt("update_after"))

        assertEquals("OK", StringPayload(ask(Command("stop"))).string)
        idle()
        assertEquals(false, recorderModel().getBoolean("recording"))
    }

    @Test
    fun tileRequestIsAnsweredWithA256Image() {
        // the map renderer as the app's map starts it
        Mapbox.getInstance(app, "pk.standin")
        val tile = BitmapPayload(ask(TileRequest(TileRequest.TileDetails(8612, 5760, 14, "mapbox://styles/mapbox/outdoors-v11")))).bitmap
        assertEquals(256, tile.width)
        assertEquals(256, tile.height)
    }
}
