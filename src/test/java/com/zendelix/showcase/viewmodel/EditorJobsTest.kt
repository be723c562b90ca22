package com.zendelix.showcase.viewmodel

import android.app.Application
import android.net.Uri
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.ToursRepository
import com.zendelix.showcase.await
import com.zendelix.showcase.signIn
import com.zendelix.showcase.startStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
        startStandIns()
        app = RuntimeEnvironment.getApplication()
        signIn("anna@example.org", "glockner")
    }

    @Test
    fun gpxFileIsImportedAsATour() {
        val gpx = File(app.cacheDir, "walk.gpx").apply {
            // The file has a single track with a name and two points. The track's name is expected
            // to become the tour's title.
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
        // The tour is loaded again by its id from the tours repository, which shows the import
        // also stored it.
        assertEquals(tour.title, RepositoryManager.instance(app).tours.load(tour.id)!!.sync()?.title)
    }

    @Test
    fun emptyGpxFileIsRefused() {
        // A zero-byte file gives the INVALID_FILE error instead of a tour.
        val gpx = File(app.cacheDir, "empty.gpx").apply { writeText("") }
        val import = GpxViewModel(app).importGpx(Uri.fromFile(gpx)).await()!!
        assertEquals(ToursRepository.GPXImport.Error.INVALID_FILE, import.error)
    }
}
