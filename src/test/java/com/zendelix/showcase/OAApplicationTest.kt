package com.zendelix.showcase

import androidx.preference.PreferenceManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The application hands out its settings; developer switches count only in developer mode. */
@RunWith(RobolectricTestRunner::class)
@Config(application = OAApplication::class)
class OAApplicationTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun developerSwitchesNeedDeveloperMode() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        preferences.edit().putBoolean(AppConfig.KEY_DEBUG_LOGGING, true)
            .putBoolean(DeveloperSettings.KEY_MAP_INFORMATION, true).commit()
        val config = OAApplication.getAppConfig(app)!!
        assertFalse(config.isDebuggingEnabled)
        assertFalse(OAApplication.getDeveloperSettings(app)!!.isMapInformationEnabled)

        preferences.edit().putBoolean(AppConfig.KEY_DEVELOPER_MODE, true).commit()
        assertTrue(config.isDebuggingEnabled)
        assertTrue(OAApplication.getDeveloperSettings(app)!!.isMapInformationEnabled)
        // This build has no ads and no purchases, whatever the switches say.
        assertTrue(config.isAdsDisabled)
        assertFalse(config.purchasesActivated)
    }

    @Test
    fun projectRegionHoldsItsCentre() {
        val settings = OAApplication.getProjectSettings(app)
        assertNotNull(settings)
        assertTrue(settings!!.boundingBox.contains(settings.mapCenter))
    }
}
