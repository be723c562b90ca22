package com.zendelix.showcase

import android.widget.Switch
import androidx.core.os.bundleOf
import com.zendelix.hohetauern.R
import com.zendelix.showcase.modules.PrivacySwitchWebViewModule
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The privacy page's switches store the opt-out of analytics and error reports (the tracking itself is a no-op). */
@RunWith(RobolectricTestRunner::class)
class AnalyticsOptInTest {

    @Test
    fun privacySwitchesStoreTheOptOut() {
        startStandIns()
        val activity = startApp()
        // no page of the app opens it: it is shown the way the app shows its pages
        val page = PrivacySwitchWebViewModule().apply { arguments = bundleOf("url" to "https://localhost:8443/privacy") }
        activity.showPage(page, null)
        idle()

        page.requireView().findViewById<Switch>(R.id.privacy_switch).performClick()
        page.requireView().findViewById<Switch>(R.id.error_report_switch).performClick()

        assertFalse(Analytics.isAnalyticsEnabled(activity.application))
        assertFalse(Analytics.isErrorReportingEnabled(activity.application))
    }
}
