/*
 * Reads the project settings from the application that the Config annotation sets as the test's
 * Application. It checks that the settings exist and that the map centre lies inside the project's
 * bounding box.
 */
package com.zendelix.showcase

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The application hands out the project's settings: its region holds its centre. */
@RunWith(RobolectricTestRunner::class)
@Config(application = OAApplication::class)
class OAApplicationTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun projectRegionHoldsItsCentre() {
        val settings = OAApplication.getProjectSettings(app)
        assertNotNull(settings)
        assertTrue(settings!!.boundingBox.contains(settings.mapCenter))
    }
}
