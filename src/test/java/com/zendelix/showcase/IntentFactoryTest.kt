/*
 * Calls createIntent with a module id, a web link, a mailto link and null. The module id must
 * yield an intent to the main activity that carries the id as an extra. The web link and null must
 * yield no intent, and the mailto link must yield an ACTION_VIEW intent.
 */
package com.zendelix.showcase

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A module id opens that page of the app; other apps get only links the app cannot show itself. */
@RunWith(RobolectricTestRunner::class)
class IntentFactoryTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun moduleIdsOpenTheAppAndWebLinksStayInIt() {
        val module = IntentFactory.createIntent(context, "track_recorder")
        assertEquals(IntentFactory.MAIN_ACTIVITY, module.component?.className)
        assertEquals("track_recorder", module.getStringExtra(IntentFactory.EXTRA_MODULE))

        assertNull(IntentFactory.createIntent(context, "https://example.org/page"))
        val mail = IntentFactory.createIntent(context, "mailto:info@example.org")
        assertEquals(Intent.ACTION_VIEW, mail.action)
        assertNull(IntentFactory.createIntent(context, null))
    }
}
