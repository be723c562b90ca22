/*
 * Drives the track recorder page under Robolectric to check that the waypoint sheet's Save button
 * follows its title field. The recorder service is set up directly and registered as the answer to
 * bindService for its component, so the page binds to this very instance whose recordingState is
 * asserted. The test then signs in, shows the page, feeds a GPS fix, starts recording and opens
 * the sheet from the toolbar menu. The binding must be registered before the page binds, and the
 * test waits for STARTED before using the waypoint action.
 */
package com.zendelix.showcase.content.details

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import com.zendelix.datacollector.DataCollector.TrackingState
import com.zendelix.framework.views.FloatingLabelLayout
import com.zendelix.hohetauern.R
import com.zendelix.showcase.modules.TrackRecorderModuleFragment
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.showcase.trackrecorder.TrackRecorderService.ServiceCommand
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.signIn
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The waypoint sheet of the recorder page (a signed-in user recording a track) saves a waypoint only with a
 * title: with the title cleared its Save button is disabled, with a title typed it is enabled again.
 */
@RunWith(RobolectricTestRunner::class)
class WaypointEditSheetTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Takes longitude first, then latitude; builds a GPS fix with fixed altitude, accuracy and
     * speed, stamped with both the wall clock and elapsed realtime, and passes it to the shadow
     * LocationManager.
     */
    private fun fix(lon: Double, lat: Double) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; altitude = 2100.0; accuracy = 5f; speed = 1.2f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        // Advancing the main looper by 8 seconds delivers the fix to listeners posted there and
        // runs any timers due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
    }

    @Test
    fun aWaypointIsNotSavedWithoutATitle() {
        startStandIns()
        // Granted before the service and page exist, so any ACCESS_FINE_LOCATION check they make
        // already passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = Robolectric.setupService(TrackRecorderService::class.java)
        // Any bindService to this ComponentName now receives the binder from this service's
        // onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TrackRecorderService::class.java),
            service.onBind(Intent(app, TrackRecorderService::class.java)))
        signIn("lena@example.org", "krimml")

        val page = TrackRecorderModuleFragment.createFragment(app)
        startApp().showPage(page, null)
        // The condition never holds, so this only idles up to the 2_000 limit.
        idleUntil(2_000) { false } // the page binds the recorder service
        fix(12.6930, 47.0740)
        // onAction takes the command by its enum name.
        page.onAction(ServiceCommand.START.name)
        idleUntil { service.recordingState == TrackingState.STARTED }
        assertEquals(TrackingState.STARTED, service.recordingState)

        page.toolbar!!.menu.performIdentifierAction(R.id.item_create_waypoint, 0)
        val sheet = page.childFragmentManager.findFragmentByTag("waypoint_bottom_sheet_dialog") as WaypointEditDialog
        val save = sheet.requireView().findViewById<View>(R.id.waypoint_save_button)
        // Waiting until Save is enabled gives a known start, so the disabled check below shows the
        // effect of clearing the title alone.
        idleUntil { save.isEnabled } // the waypoint icons are loaded, the title is prefilled
        val title = sheet.requireView().findViewById<FloatingLabelLayout>(R.id.waypoint_edit_title)
        // The asserts follow without idling, so the button's enabled state must change
        // synchronously with the text.
        title.textValue = ""
        assertFalse(save.isEnabled)
        title.textValue = "Spring below the path"
        assertTrue(save.isEnabled)
    }
}
