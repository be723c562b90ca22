package com.zendelix.showcase.map.layers

import org.robolectric.RuntimeEnvironment
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.project.map.MapConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J9: a map layer that needs a membership stays locked for a user without one. */
@RunWith(RobolectricTestRunner::class)
class MapLayerAccessTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun map(name: String, proFeature: Int?, preselected: Boolean) = BaseMap.builder()
        .name(name).title(name).type(BaseMap.MapType.VECTOR).proFeature(proFeature)
        .isAvailableForOffline(true).isPreselected(preselected).styles(emptyList()).overlays(emptyList()).build()

    @Test
    fun lockedMapStaysLockedWithoutMembership() {
        val summer = map("summer", null, true)
        val proMap = map("pro_topo", 1, false)
        val selector = MapSelector(null, MapConfiguration(null, "en", null, null, listOf(summer, proMap), emptyList(), emptySet()))

        // the user picked the pro map (e.g. before the membership ended)
        MapLayerStore.getInstance(context).saveBaseMap(proMap)

        assertFalse(selector.canAccess(proMap.proFeature, proMap.payFeature))
        assertEquals("summer", selector.createSelectedMap(context)?.getMap()?.name)
    }
}
