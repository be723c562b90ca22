/*
 * Tests the phone side of the watch link under Robolectric, with WatchStandIn acting as the paired
 * watch. ask() serializes a WearRequest onto wear_request_<id>, idles the main looper until a
 * message arrives on the matching wear_response_<id> path, and returns the payload bytes of the
 * DataPackage in that answer. setUp pairs the watch, grants fine location and binds one real
 * TrackRecorderService, so commands from the watch change the same recorder whose state the tests
 * read. Messages on "/model_sync" are parsed as JSON to check what the phone reports. In the
 * snapshot tests ShadowSlowSnapshotter holds back the renderer, so the test decides when a render
 * ends and whether it succeeds or fails.
 */
package com.zendelix.showcase.wear

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.snapshotter.MapSnapshot
import com.mapbox.mapboxsdk.snapshotter.MapSnapshotter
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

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
    /**
     * Created in setUp and registered as the bound service, so the state the watch's commands
     * change is the state read through recordingState.
     */
    private lateinit var service: TrackRecorderService

    /** A renderer that finishes a started snapshot only when the test calls its callback ([started]). */
    @Implements(value = MapSnapshotter::class, isInAndroidSdk = false)
    class ShadowSlowSnapshotter {
        /**
         * Robolectric injects the intercepted MapSnapshotter here, so the test can later call that
         * same instance's result callbacks by reflection.
         */
        @RealObject
        private lateinit var real: MapSnapshotter

        /**
         * Replaces the native render start with a no-op that only records the snapshotter: no
         * result arrives until the test invokes onSnapshotReady or onSnapshotFailed on it.
         */
        @Implementation
        protected fun nativeStart() {
            started = real
        }

        companion object {
            /**
             * Static, so it is not reset with the test instance. Tests that use this shadow set it
             * to null first, then treat a non-null value as proof that a render began.
             */
            var started: MapSnapshotter? = null
        }
    }

    /**
     * A plain string command on "/trackcontroller". Its answer bytes are read back as a
     * StringPayload such as "OK" or "LOGIN_REQUIRED".
     */
    private class Command(command: String) : WearRequest<StringPayload>("/trackcontroller", StringPayload(command)) {
        override fun createResponse(data: ByteArray) = StringPayload(data)
    }

    @Before
    fun setUp() {
        startStandIns()
        WatchStandIn.pair(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        service = Robolectric.setupService(TrackRecorderService::class.java)
        // Every bindService to TrackRecorderService now gets this instance's binder instead of
        // creating a second service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TrackRecorderService::class.java),
            service.onBind(Intent(app, TrackRecorderService::class.java)))
    }

    /** The watch sends [request]; returns the payload of the phone's answer. */
    private fun ask(request: WearRequest<*>): ByteArray {
        // Delivers the request as if the watch had sent it. The id in the path is what pairs it
        // with the answer below.
        WatchStandIn.send(app, "wear_request_" + request.id, RequestUtils.serialize(request.getPackage()))
        // A lambda rather than a value: received() grows while the looper idles, so the lookup
        // must run again on each check.
        val answer = { WatchStandIn.received().firstOrNull { it.path == "wear_response_" + request.id } }
        // idleUntil reports false when the answer never came, and that becomes a failure naming
        // the request's uri instead of a null dereference later.
        if (!idleUntil { answer() != null }) throw AssertionError("no answer to " + request.getPackage().uri)
        // The answer is a serialized DataPackage. Only its payload is returned, and the caller
        // wraps it in the payload type it expects.
        return (RequestUtils.deserialize(answer()!!.data) as DataPackage).payload
    }

    /**
     * Parses every "/model_sync" message and keeps the last one whose modelId is "track_recorder",
     * so the newest state wins. last() throws when no such message was sent.
     */
    private fun recorderModel() = WatchStandIn.received().filter { it.path == "/model_sync" }
        .map { JSONObject(String(it.data)) }.last { it.getString("modelId") == "track_recorder" }

    @Test
    fun startFromTheWatchNeedsALoginThenRecordsAndTheModelSyncSendsTheState() {
        // Logs out first, so the first start meets the login check whatever session an earlier
        // test left.
        OAX(app).communityX().user().logout().sync()
        assertEquals("LOGIN_REQUIRED", StringPayload(ask(Command("start"))).string)
        // A refused start must leave the recorder untouched.
        assertEquals(TrackingState.STOPPED, service.recordingState)

        signIn("lena@example.org", "krimml")
        val profile = UserProfileLiveData.holder.get(app)
        idleUntil { profile.value != null } // the phone has the user's profile
        assertEquals("OK", StringPayload(ask(Command("start"))).string)
        assertEquals(TrackingState.STARTED, service.recordingState)
        // Lets the model sync triggered by the start go out before its JSON is read.
        idle()
        val model = recorderModel()
        assertTrue(model.getBoolean("recording"))
        assertEquals(5000, model.getInt("update_after"))

        assertEquals("OK", StringPayload(ask(Command("stop"))).string)
        // The stop sends a newer model message. Because recorderModel takes the last one, it sees
        // recording false rather than the earlier true.
        idle()
        assertEquals(false, recorderModel().getBoolean("recording"))
    }

    @Test
    fun tileRequestIsAnsweredWithA256Image() {
        // the map renderer as the app's map starts it
        Mapbox.getInstance(app, "pk.standin")
        // The tile is addressed by x 8612, y 5760 and step 14 with a style URL, and the answer's
        // payload is decoded as a bitmap.
        val tile = BitmapPayload(ask(TileRequest(TileRequest.TileDetails(8612, 5760, 14, "mapbox://styles/mapbox/outdoors-v11")))).bitmap
        assertEquals(256, tile.width)
        assertEquals(256, tile.height)
    }

    @Test
    @Config(shadows = [ShadowSlowSnapshotter::class], instrumentedPackages = ["com.zendelix.showcase.wear.MapSnapshotQueue"])
    fun aSnapshotFinishingAfterItsTimeoutReportsOnlyTheTimeout() {
        Mapbox.getInstance(app, "pk.standin")
        // Cleared so the later !! only passes if this test's request started a render.
        ShadowSlowSnapshotter.started = null
        val results = mutableListOf<String>()
        // Asks for a 256x512 snapshot. Success appends "ready" and failure appends its message, so
        // the list shows every outcome in order.
        MapSnapshotQueue.requestSnapshot("mapbox://styles/mapbox/outdoors-v11", LatLngBounds.from(14, 8612, 5760), 256, 512, app,
            { results += "ready" }, { results += it })
        // Lets the queue start the render, which the shadow records instead of drawing.
        idle()
        val slow = ShadowSlowSnapshotter.started!!
        // Moves main-looper time 31 s ahead with the render still open. The assertion below shows
        // that this is enough for the failure callback to fire with "timeout".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals(listOf("timeout"), results)

        // the renderer finishes late
        val snapshot = ReflectionHelpers.callConstructor(MapSnapshot::class.java, ClassParameter.from(Long::class.javaPrimitiveType, 0L),
            ClassParameter.from(Bitmap::class.java, Bitmap.createBitmap(256, 512, Bitmap.Config.ARGB_8888)),
            ClassParameter.from(Array<String>::class.java, arrayOf<String>()), ClassParameter.from(Boolean::class.javaPrimitiveType, false))
        // Calls the real success callback by reflection with a built MapSnapshot holding a 256x512
        // bitmap, as a renderer finishing late would.
        ReflectionHelpers.callInstanceMethod<Unit>(slow, "onSnapshotReady", ClassParameter.from(MapSnapshot::class.java, snapshot))
        idle()
        // The list still holds only "timeout": the late success is not reported a second time.
        assertEquals(listOf("timeout"), results)
    }

    @Test
    @Config(shadows = [ShadowSlowSnapshotter::class], instrumentedPackages = ["com.zendelix.showcase.wear.MapSnapshotQueue"])
    fun aTileRequestWhoseSnapshotFailsIsAnsweredWithoutAnImage() {
        Mapbox.getInstance(app, "pk.standin")
        ShadowSlowSnapshotter.started = null
        val request = TileRequest(TileRequest.TileDetails(8612, 5760, 14, "mapbox://styles/mapbox/outdoors-v11"))
        // Sent directly rather than through ask(), because no answer can come until the render
        // below is failed.
        WatchStandIn.send(app, "wear_request_" + request.id, RequestUtils.serialize(request.getPackage()))
        // Waits until the tile handler has started its render, so that there is a snapshotter to
        // fail.
        assertTrue(idleUntil { ShadowSlowSnapshotter.started != null })
        // the style does not load
        ReflectionHelpers.callInstanceMethod<Unit>(ShadowSlowSnapshotter.started, "onSnapshotFailed",
            ClassParameter.from(String::class.java, "style not loaded"))
        // Re-evaluated on each check, as in ask().
        val answer = { WatchStandIn.received().firstOrNull { it.path == "wear_response_" + request.id } }
        // Allows up to 5000 ms for the failure to turn into an answer.
        assertTrue(idleUntil(millis = 5_000) { answer() != null })
        // The answer still comes on the response path, but with a null payload.
        assertNull((RequestUtils.deserialize(answer()!!.data) as DataPackage).payload)
    }
}
