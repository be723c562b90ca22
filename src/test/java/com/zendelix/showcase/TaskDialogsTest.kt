package com.zendelix.showcase

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import com.zendelix.hohetauern.R
import com.zendelix.showcase.modules.TourEditFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The small task dialogs as MainActivity shows them - GPX import (a GPX file opened with the app) opens the tour
 * editor with the file's tour, share opens the share sheet.
 */
@RunWith(RobolectricTestRunner::class)
class TaskDialogsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        startStandIns()
        signIn("anna@example.org", "glockner")
        activity = startApp()
    }

    @Test
    fun importedGpxFileOpensInTheTourEditor() {
        val gpx = File(app.cacheDir, "walk.gpx").apply {
            writeText(
                "<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>Walk to the Franz-Josefs-Hoehe</name><trkseg>" +
                    "<trkpt lat=\"47.0773\" lon=\"12.7524\"><ele>2370</ele><time>2026-06-10T08:00:00Z</time></trkpt>" +
                    "<trkpt lat=\"47.0790\" lon=\"12.7420\"><ele>2500</ele><time>2026-06-10T08:40:00Z</time></trkpt>" +
                    "<trkpt lat=\"47.0800\" lon=\"12.7380\"><ele>2450</ele><time>2026-06-10T08:50:00Z</time></trkpt></trkseg></trk></gpx>"
            )
        }
        // as Android hands a GPX file to the app: the manifest gives its VIEW intent to MainActivity
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(gpx), "application/gpx+xml")
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(view, 0)?.activityInfo?.name)
        activity = Robolectric.buildActivity(MainActivity::class.java, view).setup().get()
        val page = { activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) }
        val title = { (page() as? TourEditFragment)?.view?.findViewById<EditText>(R.id.edit_title)?.text?.toString() }
        idleUntil { title() == "Walk to the Franz-Josefs-Hoehe" }
        assertEquals("page: ${page()}", "Walk to the Franz-Josefs-Hoehe", title())
        // the profile's header reads the file's time, ascent and descent (130 m up, 50 m down; it read 0 min, 0 ft, 0 ft)
        val header = listOf(R.id.elevation_clock_text, R.id.elevation_ascent_text, R.id.elevation_descent_text)
            .map { page()!!.requireView().findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("50 min", "427 ft", "164 ft"), header)
    }

    /** A GPX file without track points, which the stand-in refuses: told as an invalid file online, as no internet offline. */
    @Test
    fun gpxFileWithoutTrackPointsIsToldInvalid() {
        val gpx = File(app.cacheDir, "empty-track.gpx").apply { writeText("<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><trkseg></trkseg></trk></gpx>") }
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(gpx), "application/gpx+xml")
        for ((online, message) in listOf(false to R.string.no_internet_connect, true to R.string.error_file_not_loaded)) {
            if (online) goOnline()
            ShadowToast.reset()
            Robolectric.buildActivity(MainActivity::class.java, view).setup()
            idleUntil { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun shareOpensTheShareSheetWithTheObjectsLink() {
        ShareOoiDialog.newInstance("4001", "Erzherzog-Johann-Hütte").show(activity.supportFragmentManager, "share")
        var started: Intent? = null
        idleUntil { started = shadowOf(activity).nextStartedActivity; started != null }
        val text = started!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("Erzherzog-Johann-Hütte\n") && text.endsWith("/4001"))
    }
}
