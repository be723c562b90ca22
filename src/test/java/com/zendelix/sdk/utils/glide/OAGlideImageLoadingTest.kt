package com.zendelix.sdk.utils.glide

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.avalanchereport.AvalancheIconImage
import com.zendelix.sdk.configurationFor
import com.zendelix.sdk.startTlsServer
import com.zendelix.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * An image given by its id is loaded through OAGlide, as the app's views load them: the OAGlide
 * module asks the image server of the API server that the manifest names (the stand-in) for the
 * id in the requested size, and the bitmap lands in the ImageView. Avalanche danger icons are drawn
 * on the device.
 */
@RunWith(RobolectricTestRunner::class)
class OAGlideImageLoadingTest {

    private val server = startTlsServer()

    @After
    fun tearDown() {
        Glide.tearDown()
        OA.sharedConfiguration = null
        server.shutdown()
    }

    @Test
    fun imageByIdIsLoadedFromTheStandInIntoAnImageView() {
        StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        val view = ImageView(context)

        OAGlide.with(context).load(OAImage.builder("8101").maintainAspect(80, 60).build()).override(80, 60).into(view)

        assertEquals(80, awaitBitmap(view).bitmap.width)
    }

    @Test
    fun avalancheIconIsDrawnOnTheDeviceInTheRequestedSize() {
        OA.sharedConfiguration = configurationFor(server)
        val context = RuntimeEnvironment.getApplication()
        val view = ImageView(context)

        OAGlide.with(context).load(AvalancheIconImage.builder().bottom(2).top(3).altitudeString("2000 m").build())
            .override(48, 48).dontTransform().into(view)

        assertEquals(48, awaitBitmap(view).bitmap.width)
        assertEquals(0, server.requestCount)
    }

    private fun awaitBitmap(view: ImageView): BitmapDrawable {
        val end = System.currentTimeMillis() + 10_000
        while (view.drawable !is BitmapDrawable && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(view.drawable is BitmapDrawable)
        return view.drawable as BitmapDrawable
    }
}
