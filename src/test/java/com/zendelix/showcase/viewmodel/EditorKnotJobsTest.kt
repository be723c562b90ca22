package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.showcase.modules.GeometryPickerFragment.PickerType
import com.zendelix.showcase.AppSingletons
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The geometry picker's point with undo/redo, through its view model (the crop of a recorded track: EditorFrameTest). */
@RunWith(RobolectricTestRunner::class)
class EditorKnotJobsTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        AppSingletons.reset()
        StandInServer.start()
        app = RuntimeEnvironment.getApplication()
    }

    private fun <T> LiveData<T>.await(done: (T?) -> Boolean = { it != null }): T? {
        val observer = Observer<T> {}
        observeForever(observer)
        val end = System.currentTimeMillis() + 30_000
        while (!done(value) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        removeObserver(observer)
        return value
    }

    @Test
    fun pickedPointIsValidAndUndoable() {
        val picker = EditorViewModel(app)
        picker.loadGeoJson(PickerType.POINT, null).await()
        assertFalse(picker.hasValidGeoJson())

        picker.setGeoJson(Point.builder().coordinates(ApiLocation(47.0765, 12.7506)).build())
        assertTrue(picker.hasValidGeoJson())
        assertEquals(47.0765, picker.buildSnippets().single().point.latitude, 1e-6)

        picker.undo()
        assertFalse(picker.hasValidGeoJson())
        picker.redo()
        assertTrue(picker.hasValidGeoJson())
    }
}
