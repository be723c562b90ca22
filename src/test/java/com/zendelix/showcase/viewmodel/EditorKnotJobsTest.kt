package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.api.sync.TracksRepository
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.geojson.edit.TourPathSummary
import com.zendelix.sdk.objects.ooi.Metrics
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

/** The geometry picker's point (with undo/redo) and the crop of a recorded track, through their view models. */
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

    @Test
    fun recordedTrackIsCropped() {
        assertTrue(OAX(app).communityX().user().login("anna@example.org", "glockner").sync()!!.isSuccess)
        val tracks = RepositoryManager.instance(app).tracks
        val line = (0..20).map { ApiLocation(47.07 + it * 0.001, 12.69) }
        val path = TourPath.builder()
            // as the recorder saves it: the recorded line, then its one-point end marker
            .segments(listOf(line, line.takeLast(1)).map { Segment.builder().from(LineString.builder().coordinates(it).build()).build() })
            .meta(TourPath.Meta.builder().summary(TourPathSummary.builder().length(2200.0).build()).build())
            .build()
        val track = tracks.create(
            tracks.newItem(Bundle().apply { putString(TracksRepository.ARG_TITLE, "Recorded walk") })!!
                .newBuilder().path(path).metrics(Metrics.builder().length(2200).build()).build()
        )!!.sync()!!

        val crop = TrackCropViewModel(app)
        crop.initialize(SyncUtils.getLocalId(track), null)
        assertEquals(crop.sampleCount, crop.cropState.await()!!.cropLocations.size)

        crop.setCropRange(0.0, 1.0)
        assertFalse("the full range is no crop", crop.isCropPending())
        crop.setCropRange(0.25, 0.75)
        assertTrue(crop.isCropPending())

        crop.saveCrop()
        assertEquals(OoiDetailViewModel2.NavigationEvent.CLOSE_SAVED, crop.getNavigationEvents().await())
        assertFalse(crop.isCropPending())
        val saved = tracks.load(SyncUtils.getLocalId(track))!!.sync()!!
        assertTrue("saved length ${saved.metrics.length}", saved.metrics.length in 900..1300)
    }
}
