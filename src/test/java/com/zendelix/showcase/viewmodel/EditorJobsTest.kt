package com.zendelix.showcase.viewmodel

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.ToursRepository
import com.zendelix.showcase.AppSingletons
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The editors' jobs through the view models their pages drive, for a signed-in user against the stand-in: a GPX file
 * is imported as a tour (the new POI saved and synced: EditorFrameTest).
 */
@RunWith(RobolectricTestRunner::class)
class EditorJobsTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        AppSingletons.reset()
        StandInServer.start()
        app = RuntimeEnvironment.getApplication()
        assertTrue(OAX(app).communityX().user().login("anna@example.org", "glockner").sync()!!.isSuccess)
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
    fun gpxFileIsImportedAsATour() {
        val gpx = File(app.cacheDir, "walk.gpx").apply {
            writeText(
                "<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>Walk to the Franz-Josefs-Hoehe</name><trkseg>" +
                    "<trkpt lat=\"47.0773\" lon=\"12.7524\"></trkpt><trkpt lat=\"47.0790\" lon=\"12.7420\"></trkpt>" +
                    "</trkseg></trk></gpx>"
            )
        }
        val import = GpxViewModel(app).importGpx(Uri.fromFile(gpx)).await()!!
        val tour = import.data
        assertNotNull("import error: ${import.error}", tour)
        assertEquals("Walk to the Franz-Josefs-Hoehe", tour!!.title)
        assertEquals(tour.title, RepositoryManager.instance(app).tours.load(tour.id)!!.sync()?.title)
    }

    @Test
    fun emptyGpxFileIsRefused() {
        val gpx = File(app.cacheDir, "empty.gpx").apply { writeText("") }
        val import = GpxViewModel(app).importGpx(Uri.fromFile(gpx)).await()!!
        assertEquals(ToursRepository.GPXImport.Error.INVALID_FILE, import.error)
    }
}
