/*
 * Tests EditorViewModel as the point picker. It first loads with no starting geometry, then sets a
 * point, then steps undo and redo, checking whether the geometry is valid after each step.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.showcase.modules.GeometryPickerFragment.PickerType
import com.zendelix.showcase.await
import com.zendelix.showcase.startStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The geometry picker's point with undo/redo, through its view model (the crop of a recorded track: EditorFrameTest). */
@RunWith(RobolectricTestRunner::class)
class EditorKnotJobsTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        startStandIns()
        app = RuntimeEnvironment.getApplication()
    }

    @Test
    fun pickedPointIsValidAndUndoable() {
        val picker = EditorViewModel(app)
        // Loading with null starts the picker empty, so nothing is valid yet.
        picker.loadGeoJson(PickerType.POINT, null).await()
        assertFalse(picker.hasValidGeoJson())

        picker.setGeoJson(Point.builder().coordinates(ApiLocation(47.0765, 12.7506)).build())
        assertTrue(picker.hasValidGeoJson())
        // The point's latitude comes back in the single snippet, within a tolerance of 1e-6.
        assertEquals(47.0765, picker.buildSnippets().single().point.latitude, 1e-6)

        // Undo returns to the empty start, and redo restores the point.
        picker.undo()
        assertFalse(picker.hasValidGeoJson())
        picker.redo()
        assertTrue(picker.hasValidGeoJson())
    }
}
