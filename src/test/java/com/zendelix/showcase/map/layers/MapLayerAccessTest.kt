package com.zendelix.showcase.map.layers

import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.robolectric.RuntimeEnvironment
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.showcase.content.verbose.KnowledgePageSliderDialog
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.livedata.UserMapLiveData
import com.zendelix.showcase.map.selection.MapLayerPresenter
import com.zendelix.showcase.idle
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A map layer that needs a membership stays locked for a user without one, in the layer choice that the map page opens;
 * a locked one offers the way to it.
 */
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

    @Test
    @Config(qualifiers = "w411dp-h891dp-port-xhdpi") // a phone's screen (the start's): every row of the choice shows
    fun inTheLayerChoiceTheLockedMapIsNotTakenAnOpenOneIs() {
        startStandIns()
        val activity = startApp()
        // the map page's toolbar item opens the layer choice
        fun item() = activity.window.decorView.touchables.filterIsInstance<TextView>().firstOrNull { it.text == "Layers" }
        idleUntil { item() != null }
        item()!!.performClick()
        idle()
        val choice = activity.currentPage!!.childFragmentManager.findFragmentByTag(MapLayerPresenter::class.java.name) as MapLayerPresenter
        fun row(title: String) = (choice.view as RecyclerView?)?.let { list ->
            (0 until list.childCount).map(list::getChildAt).firstOrNull { it.findViewById<TextView>(R.id.title)?.text == title }
        }
        idleUntil { row("Pro topo map") != null }

        fun shownMap() = UserMapLiveData.factory.get(activity.application).value!!.createSelectedMap(activity)?.getMap()?.name
        row("Pro topo map")!!.performClick()
        idle()
        assertEquals("summer", shownMap())
        // the locked map offers the way to it: the Pro landing, on its Pro page; a locked style (Pro+) with a help key,
        // its knowledge page
        fun offered(tag: String) = (choice.parentFragment!!.childFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.takeIf { it.dialog?.isShowing == true }
        idleUntil { offered(NavigationActions.TAG_PRO_LANDING) != null }
        val landing = offered(NavigationActions.TAG_PRO_LANDING)!!.requireView()
        assertEquals(0, landing.findViewById<ViewPager>(R.id.pro_landing_view_pager).currentItem)
        // under its pages one dot a page, no row of blank tabs as wide as the page
        val dots = landing.findViewById<TabLayout>(R.id.pro_landing_view_pager_dots)
        assertEquals(landing.findViewById<ViewPager>(R.id.pro_landing_view_pager).adapter!!.count, dots.tabCount)
        assertTrue(dots.getTabAt(0)!!.view.width < dots.width / 10)
        offered(NavigationActions.TAG_PRO_LANDING)!!.dismiss()
        row("Topo")!!.performClick()
        idleUntil { offered("wizard_maps") != null }
        assertTrue(offered("wizard_maps") is KnowledgePageSliderDialog)

        // an open map is taken
        row("Winter map")!!.performClick()
        idle()
        assertEquals("winter", shownMap())
    }
}
