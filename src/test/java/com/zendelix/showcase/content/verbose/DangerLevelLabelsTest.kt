package com.zendelix.showcase.content.verbose

import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.DangerLevels
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The avalanche danger level of a report reads as the text of its top level. */
@RunWith(RobolectricTestRunner::class)
class DangerLevelLabelsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun theTopLevelNamesTheDanger() {
        val levels = DangerLevels.builder().bottom(2).top(3).build()
        assertEquals(context.getString(R.string.avalanche_dangerLevel_3), DangerLevelLabels.dangerLevelText(context, levels))
    }

    @Test
    fun aLevelOutsideTheScaleIsUnknown() {
        val levels = DangerLevels.builder().bottom(0).top(0).build()
        assertEquals(context.getString(R.string.unknown), DangerLevelLabels.dangerLevelText(context, levels))
    }
}
