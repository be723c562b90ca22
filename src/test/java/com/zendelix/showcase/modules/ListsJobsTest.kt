package com.zendelix.showcase.modules

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.BasketsRepository.BasketId
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.ToursRepository
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.content.snippet.Snippet
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.goOnline
import com.zendelix.showcase.idle
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.plannedPath
import com.zendelix.showcase.shownFeatures
import com.zendelix.showcase.shownMap
import com.zendelix.showcase.signIn
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import com.zendelix.showcase.map.icon.MapFeature
import com.zendelix.showcase.tap
import com.zendelix.showcase.texts
import com.zendelix.showcase.views
import com.zendelix.showcase.community.RequestedSyncs
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.sdk.OAX
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The list pages: a search's results as a list page, its empty state, its filter page, the category picker, the search
 * page's type picker, the Discover page and following one of its lists, My page's collections, its Recently viewed's
 * "see all" page, a row of one of My page's lists (My POIs) opening its object, and on the list's map its marker and its card, which opens it too, the Lists page's "New list".
 */
@RunWith(RobolectricTestRunner::class)
class ListsJobsTest {

    @Before
    fun setUp() {
        startStandIns()
    }

    /** The list a page holds under this tag or container id (null until the page is attached). */
    private fun Fragment.child(tagOrId: Any) = if (!isAdded) null else (if (tagOrId is Int)
        childFragmentManager.findFragmentById(tagOrId) else childFragmentManager.findFragmentByTag(tagOrId as String)) as? SnippetListFragment

    private val MapListModuleFragment.list get() = child("ooi_list_fragment")

    private fun SnippetListFragment.loaded() = snippets.isNotEmpty() || emptyView?.visibility == View.VISIBLE

    /** Opens the result page of a search for [text] and waits for its list. */
    private fun search(text: String): MapListModuleFragment {
        val activity = startApp()
        val page = MapListModuleFragment.createForTitle(text,
            SnippetListFragment.newBuilder().setFilterQuery(FilterQueryX.builder().query(text).build()))
        activity.showPage(page, null)
        idleUntil { page.list?.loaded() == true }
        return page
    }

    private fun MapListModuleFragment.titles() = list!!.snippets.map { it.title }

    @Test
    fun searchListsTheMatchingObjects() {
        val titles = search("glockner").titles()
        assertTrue(titles.containsAll(listOf("Glocknerhaus", "Großglockner")))
        assertTrue("Krimml Waterfalls" !in titles)
    }

    @Test
    fun searchWithoutResultsShowsTheEmptyState() {
        val list = search("no-such-place").list!!
        assertTrue(list.snippets.isEmpty())
        // where the list was, with room (the list's swipe-to-refresh wrapper took it all)
        val empty = list.emptyView!!
        idleUntil { empty.height > 0 }
        assertTrue(empty.isShown && empty.height > 0)
    }

    @Test
    fun filterPageNarrowsTheList() {
        val page = search("glockner")
        val before = page.titles()
        page.openFilterModule()
        idleUntil { page.childFragmentManager.findFragmentByTag("filter_module_fragment") != null }
        val filter = page.childFragmentManager.findFragmentByTag("filter_module_fragment")!!.requireView() as ViewGroup
        filter.findViewById<EditText>(R.id.filter_query_input).setText("glocknerhaus")
        filter.getChildAt(1).performClick() // show results
        idleUntil { page.titles() == listOf("Glocknerhaus") }
        assertTrue(before.size > 1)
        assertEquals(listOf("Glocknerhaus"), page.titles())
    }

    @Test
    fun pickingACategoryOpensTheListOfThatCategory() {
        val activity = startApp()
        val picker = CategoryTreeFragment.newInstance("Tours", OoiType.TOUR, "tour")
        activity.showPage(picker, null)
        val hiking = { picker.view?.findViewById<RecyclerView>(R.id.category_tree_list)?.let { items -> (0 until items.childCount)
            .map { items.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.text_category).text == "Hiking" } } }
        idleUntil { hiking() != null } // the tree shows one row, its top category
        hiking()!!.performClick()
        idleUntil { (activity.currentPage as? SnippetListModuleFragment)?.child(R.id.fragment_container)?.loaded() == true }
        val list = activity.currentPage!!.child(R.id.fragment_container)!!
        assertEquals(setOf("Pasterze Glacier Trail", "Krimml Waterfalls Path"), list.snippets.map { it.title }.toSet())
    }

    /** A category handed over without a type (a tree whose type is unknown) is skipped; the typed one still shows. */
    @Test
    fun aCategoryWithoutTypeIsSkippedByThePicker() {
        val activity = startApp()
        val picker = CategoryTreeFragment.newInstance("Tours", listOf(androidx.core.util.Pair.create<OoiType?, String>(null, "x"),
            androidx.core.util.Pair.create(OoiType.TOUR, "tour")))
        activity.showPage(picker, null)
        val rows = { picker.view?.findViewById<RecyclerView>(R.id.category_tree_list)?.let { items -> (0 until items.childCount)
            .map { items.getChildAt(it).findViewById<TextView>(R.id.text_category).text.toString() } }.orEmpty() }
        assertTrue(idleUntil { "Hiking" in rows() })
    }

    @Test
    fun theDrawersSearchFieldOpensTheSearchPageWhereAPickedTypeListsItsObjects() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<View>(R.id.edit_text_start_search).performClick()
        controller.newIntent(shadowOf(activity).nextStartedActivity) // the search intent comes back to the one MainActivity (singleTop)
        idleUntil { activity.currentPage is OoiPickerFragment }
        val types = activity.currentPage!!.childFragmentManager.findFragmentByTag("ooi_picker_module_fragment")!!.view as ListView
        val labels = (0 until types.count).map { types.getItemAtPosition(it) }
        assertEquals(labels.size, labels.toSet().size) // each type its own label
        val tour = labels.indexOf(activity.getString(R.string.ooi_type_tour))
        types.performItemClick(types.getChildAt(tour), tour, types.getItemIdAtPosition(tour))
        idleUntil { (activity.currentPage as? SnippetListModuleFragment)?.child(R.id.fragment_container)?.loaded() == true }
        val list = activity.currentPage!!.child(R.id.fragment_container)!!
        assertTrue(list.snippets.map { it.title }.contains("Pasterze Glacier Trail"))
        assertTrue(list.snippets.all { it.type == OoiType.TOUR })
        // a row's length and time in the app's units and formats, as on the tour's page
        idleUntil { "19.9 mi · 3 h" in texts(list.view) }
        assertTrue(texts(list.view).contains("19.9 mi · 3 h"))
        assertEquals(activity.getString(R.string.ooi_type_tour), activity.currentPage!!.requireView().findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun discoverPageShowsTheFeaturedAndTheBasicSections() {
        val activity = startApp()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.discover_page
        idleUntil { activity.currentPage is DiscoverPageFragment }
        val page = activity.currentPage as DiscoverPageFragment
        fun section(tag: String?, title: String?) = page.childFragmentManager.fragments.filterIsInstance<Snippet>()
            .firstOrNull { tag == it.tag || title != null && title == it.title }?.child("fragment_top")?.snippets?.map { it.title }
        idleUntil { section("featured", null)?.size == 2 && section(null, "Popular tours")?.size == 3 }
        assertEquals(listOf("Classic summits", "Family outings"), section("featured", null))
        assertEquals(listOf("Pasterze Glacier Trail", "Krimml Waterfalls Path", "Großglockner Normal Route"), section(null, "Popular tours"))
        // the rows show their titles, category and region under them, and a tap on one opens its object
        val popular = page.childFragmentManager.fragments.filterIsInstance<Snippet>().first { it.title == "Popular tours" }.child("fragment_top")!!
        val row = { popular.view?.findViewById<RecyclerView>(R.id.list_recycler_view)?.findViewHolderForAdapterPosition(0)?.itemView }
        idleUntil { row()?.findViewById<TextView>(R.id.snippet_title)?.text == "Pasterze Glacier Trail" }
        assertEquals(View.VISIBLE, row()!!.findViewById<TextView>(R.id.snippet_title).visibility)
        assertEquals("Hiking · Glockner Group", listOf(R.id.text_category, R.id.text_separator, R.id.text_region)
            .mapNotNull { row()!!.findViewById<TextView>(it)?.takeIf(View::isShown)?.text }.joinToString(""))
        row()!!.performClick()
        idleUntil { (activity.currentPage as? ContentRequests)?.detailed != null }
        assertEquals("2001", (activity.currentPage as ContentRequests).detailed?.id)
    }

    /**
     * My page's collections show Anna's built-in lists, stored under their local ids ("baskets:default") with their own ids
     * ("default"); after Sync now uploaded My list (sent under its key "default"), it reads My list still, and after signing
     * out and in again the Lists page shows it once, with its hut (the stand-in names it by the app's id, baskets:default).
     */
    @Test
    fun myPagesCollectionsShowTheBuiltInLists() {
        goOnline()
        signIn("anna@example.org", "glockner")
        val activity = startApp()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.community
        idleUntil { activity.currentPage is MyPageFragment }
        val collections = { (activity.currentPage!!.childFragmentManager.findFragmentByTag("system_lists") as? Snippet)?.child("fragment_top")?.view }
        // the rows a user sees: shown, with room
        val rows = { collections()?.findViewById<RecyclerView>(R.id.list_recycler_view)?.let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }.filter { it.isShown && it.height > 0 }.map { it.findViewById<TextView>(R.id.snippet_title).text } } }
        idleUntil { rows()?.size == 2 }
        assertEquals(listOf("My list", "My map"), rows())
        RepositoryManager.instance(activity).baskets.updateItems(BasketId.DEFAULT.localId, BasketsRepository.Utils.BasketOp.ADD, "4002").sync()
        activity.currentPage!!.requireView().findViewById<View>(R.id.button_synchronize).performClick()
        val syncs = RequestedSyncs()
        val sync = OAX(activity).communityX().synchronization()
        idleUntil(each = syncs::run) { sync.loadBasketIds().sync()?.data?.contents?.isNotEmpty() == true }
        // My page opened again, after the sync
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.map
        idleUntil { activity.currentPage !is MyPageFragment }
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.community
        idleUntil { rows()?.size == 2 }
        assertEquals(listOf("My list", "My map"), rows())
        // signed out (Log out) and in again: the Lists page shows My list once, the hut in it
        activity.currentPage!!.requireView().findViewById<View>(R.id.my_page_logout).performClick()
        idle()
        val logout = activity.currentPage!!.childFragmentManager.findFragmentByTag("logout_dialog") as AlertDialogFragment
        (logout.dialog as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        idleUntil { activity.currentPage!!.requireView().findViewById<View>(R.id.layout_logged_out).isShown }
        signIn("anna@example.org", "glockner")
        activity.currentPage!!.requireView().findViewById<View>(R.id.button_synchronize).performClick()
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.lists, 0)
        val lists = { (activity.currentPage as? ListsModuleFragment)?.child("first_fragment")?.snippets?.map { it.title to (it as BasketSnippet).items.map { item -> item.id } } }
        val mine = listOf("My list" to listOf("4002"), "Planned" to emptyList(), "Done" to emptyList(), "My map" to emptyList<String>())
        idleUntil(each = syncs::run) { lists()?.take(4) == mine } // (Anna's lists of other tests after them)
        assertEquals(mine, lists()!!.take(4))
        assertEquals(1, lists()!!.count { it.first == "My list" })
    }

    /**
     * My page's Recently viewed carousel: one tap on its header arrow opens one page (it stacked two) that lists the objects
     * one under the other (it was the carousel, one card on the screen); back returns to My page.
     */
    @Test
    fun recentlyViewedsArrowOpensOnePageListingTheObjectsOneUnderTheOther() {
        signIn("max@example.org", "venediger")
        val activity = startApp()
        for (id in listOf("2001", "4002", "2002")) {
            RepositoryManager.instance(activity).baskets.updateItems(BasketId.RECENTLY_VIEWED.localId, BasketsRepository.Utils.BasketOp.ADD, id).sync()
        }
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.community
        idleUntil { activity.currentPage is MyPageFragment }
        val recent = { activity.currentPage!!.childFragmentManager.findFragmentById(R.id.my_page_recently_viewed_container) as? Snippet }
        idleUntil { recent()?.child("fragment_top")?.snippets?.size == 3 }
        val arrow = recent()!!.requireView().findViewById<View>(R.id.header_button)
        arrow.requestRectangleOnScreen(Rect(0, 0, arrow.width, arrow.height), true) // scrolled to it
        tap(arrow)
        val list = { (activity.currentPage as? SnippetListModuleFragment)?.child(R.id.fragment_container)?.view?.findViewById<RecyclerView>(R.id.list_recycler_view) }
        val rows = { list()?.let { l -> (0 until l.childCount).map { l.getChildAt(it) }.filter { it.isShown && it.height > 0 } } }
        assertTrue(idleUntil { (rows()?.size ?: 0) >= 2 })
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
        val (first, second) = rows()!!
        assertEquals(listOf("Krimml Waterfalls Path", "Kürsingerhütte"), listOf(first, second).map { it.findViewById<TextView>(R.id.snippet_title).text })
        assertEquals(first.left, second.left)
        assertTrue(second.top >= first.bottom)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(idleUntil { activity.currentPage is MyPageFragment })
    }

    @Test
    fun aFeaturedListShowsItsEntryCountAndFollowingItStarsItOnTheStandInAndMyPage() {
        goOnline()
        signIn("anna@example.org", "glockner")
        val activity = startApp()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.discover_page
        idleUntil { activity.currentPage is DiscoverPageFragment }
        val featured = { (activity.currentPage as DiscoverPageFragment).childFragmentManager.findFragmentByTag("featured")?.child("fragment_top") }
        val row = { featured()?.view?.findViewById<RecyclerView>(R.id.list_recycler_view)?.findViewHolderForAdapterPosition(0)?.itemView }
        idleUntil { row()?.findViewById<TextView>(R.id.snippet_title)?.text == "Classic summits" }
        row()!!.performClick()
        idleUntil { (activity.currentPage as? ContentRequests)?.detailed != null }
        val list = activity.currentPage as ContentRequests
        assertTrue(texts(list.requireView()).contains("3 entries"))
        val menu = list.requireView().findViewById<Toolbar>(R.id.toolbar).menu
        assertEquals(activity.getString(R.string.follow), menu.findItem(R.id.ooi_menu_following).title)
        menu.performIdentifierAction(R.id.ooi_menu_following, 0)
        val syncs = RequestedSyncs()
        val starred = { OAX(activity).communityX().synchronization().loadStarredBasketIds().sync()?.data?.contents?.map { it.id } }
        // the page shows the new state once it has loaded the list again
        idleUntil(each = syncs::run) { starred()?.contains("7001") == true && menu.findItem(R.id.ooi_menu_following).title == activity.getString(R.string.unfollow) }
        assertEquals(activity.getString(R.string.unfollow), menu.findItem(R.id.ooi_menu_following).title)
        assertTrue(starred()!!.contains("7001"))
        // My page's Starred lists show it, as a row with room
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.community
        idleUntil { activity.currentPage is MyPageFragment }
        val lists = { (activity.currentPage!!.childFragmentManager.findFragmentByTag("starred_lists") as? Snippet)?.child("fragment_top")?.view }
        val rows = { lists()?.findViewById<RecyclerView>(R.id.list_recycler_view)?.let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }.filter { it.isShown && it.height > 0 }.map { it.findViewById<TextView>(R.id.snippet_title).text } } }
        idleUntil { rows() == listOf("Classic summits") }
        assertEquals(listOf("Classic summits"), rows())
    }

    @Test
    fun aRowOfMyPoisOpensThePoisPage() {
        signIn("anna@example.org", "glockner")
        val pois = RepositoryManager.instance(RuntimeEnvironment.getApplication()).pois
        // a POI stored on the device (not uploaded yet)
        val poi = pois.create(pois.newItem(null).newBuilder().title("Bench above the Pasterze").point(ApiLocation(47.0765, 12.7506)).build())!!.sync()!!
        val activity = startApp()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.community
        idleUntil { activity.currentPage is MyPageFragment }
        (activity.currentPage as MyPageFragment).onAction(MyPageAction.OPEN_POIS)
        val row = { (activity.currentPage as? MapListModuleFragment)?.list?.view?.findViewById<RecyclerView>(R.id.list_recycler_view)
            ?.findViewHolderForAdapterPosition(0)?.itemView }
        idleUntil(tick = 50) { row() != null }
        // the list/map switch shows the item its tap selects: Map over the list, which its tap hides, then List
        val page = activity.currentPage as MapListModuleFragment
        val switch = page.requireView().findViewById<TextView>(R.id.map_list_switch)
        assertTrue(switch.isShown && switch.height > 0)
        assertEquals(activity.getString(R.string.map), switch.text.toString())
        switch.performClick()
        assertTrue(idleUntil(tick = 50) { page.list?.view?.isShown == false })
        assertEquals(activity.getString(R.string.list), switch.text.toString())
        // the map shows the POI's marker and its card in the carousel, whose tap opens the POI; Back is the page's map again
        val map = shownMap(activity)
        val card = { views(page.mapSnippetFragment.view).firstOrNull { it.isShown && it.isClickable && poi.title in texts(it) } }
        assertTrue(idleUntil(tick = 300) { card() != null && map.shownFeatures().any { it.getStringProperty(MapFeature.PROPERTY_ID)?.startsWith(poi.id) == true } })
        tap(card()!!)
        idleUntil { activity.currentPage is ContentRequests }
        assertEquals(poi.id, activity.currentPage!!.requireArguments().getString(ContentRequests.ARG_ID))
        activity.onBackPressed()
        // the page's view made again shows its switch once its list has loaded again
        val onMap = { page.view?.findViewById<TextView>(R.id.map_list_switch)?.run { isShown && text == activity.getString(R.string.list) } == true }
        assertTrue(idleUntil(tick = 50) { activity.currentPage === page && onMap() && card() != null })
        tap(page.requireView().findViewById(R.id.map_list_switch))
        assertTrue(idleUntil(tick = 50) { page.list?.view?.isShown == true && row()?.isShown == true })
        row()!!.performClick()
        idleUntil { activity.currentPage is ContentRequests }
        assertEquals(poi.id, activity.currentPage!!.requireArguments().getString(ContentRequests.ARG_ID))
    }

    @Test
    fun myToursSwitchShowsTheMapAfterBackFromARow() {
        signIn("anna@example.org", "glockner")
        val tours = RepositoryManager.instance(RuntimeEnvironment.getApplication()).tours
        // her tour planned from A to B, stored on the device
        val path = plannedPath(ApiLocation(47.0742, 12.6945), ApiLocation(47.0780, 12.7000))
        tours.create(tours.newItem(bundleOf(ToursRepository.ARG_IS_ALLOWED_TO_SYNC to true)).newBuilder().title("Morning loop")
            .path(path).metrics(Metrics.builder().length(560).build()).build())!!.sync()!!
        val activity = startApp()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.community
        idleUntil { activity.currentPage is MyPageFragment }
        views(activity.currentPage!!.view).first { it.isClickable && activity.getString(R.string.myTours) in texts(it) }.performClick()
        idleUntil { activity.currentPage is MapListModuleFragment }
        val page = activity.currentPage as MapListModuleFragment
        val row = { page.list?.view?.findViewById<RecyclerView>(R.id.list_recycler_view)?.findViewHolderForAdapterPosition(0)?.itemView }
        idleUntil(tick = 50) { row() != null }
        tap(row()!!)
        idleUntil { activity.currentPage is ContentRequests }
        // Back: the page's new switch reads Map with its icon, and a finger's tap on it shows the map
        activity.onBackPressed()
        idleUntil(tick = 50) { activity.currentPage === page && row()?.isShown == true }
        val switch = page.requireView().findViewById<TextView>(R.id.map_list_switch)
        assertEquals(activity.getString(R.string.map), switch.text.toString())
        assertTrue(switch.isShown && switch.compoundDrawablesRelative[0] != null)
        tap(switch)
        assertTrue(idleUntil(tick = 50) { page.list?.view?.isShown == false })
        assertEquals(activity.getString(R.string.list), switch.text.toString())
        // Back on the map shows the list (the switch reads Map), and a second Back leaves the page
        activity.onBackPressed()
        assertTrue(idleUntil(tick = 50) { activity.currentPage === page && page.list?.view?.isShown == true })
        assertEquals(activity.getString(R.string.map), switch.text.toString())
        activity.onBackPressed()
        assertTrue(idleUntil { activity.currentPage is MyPageFragment })
    }

    /** The drawer's Lists page lists the user's lists with their entry counts; its "New list" opens the list editor (for a Pro user), and the saved list joins the page. */
    @Test
    fun theListsPageShowsTheListsAndANewListSavedFromIt() {
        signIn("sepp@example.org", "kaprun")
        RepositoryManager.instance(RuntimeEnvironment.getApplication()).baskets.updateItems(BasketId.DEFAULT.localId, BasketsRepository.Utils.BasketOp.ADD, "4002").sync()
        val activity = startApp()
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.lists, 0)
        val titles = { (activity.currentPage as? ListsModuleFragment)?.child("first_fragment")?.snippets?.map { it.title } }
        idleUntil { titles()?.isNotEmpty() == true }
        assertEquals(listOf("My list", "Planned", "Done", "My map"), titles())
        // each row shows its entry count
        val counts = { (activity.currentPage as ListsModuleFragment).child("first_fragment")?.view?.findViewById<RecyclerView>(R.id.list_recycler_view)
            ?.let { list -> (0 until 4).map { list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.snippet_count)?.text?.toString() } } }
        idleUntil { counts()?.all { it != null } == true }
        assertEquals(listOf("1", "0", "0", "0"), counts())
        // the starred lists (none yet: their empty message) below them, not drawn over them
        val lists = { listOf("first_fragment", "second_fragment").map { (activity.currentPage as ListsModuleFragment).child(it)?.view } }
        idleUntil { lists()[1]?.height ?: 0 > 0 }
        assertTrue(lists()[1]!!.top >= lists()[0]!!.bottom)

        val menu = { (activity.currentPage as? ListsModuleFragment)?.view?.findViewById<Toolbar>(R.id.toolbar)?.menu }
        idleUntil { menu()?.findItem(R.id.item_create_basket) != null }
        menu()!!.performIdentifierAction(R.id.item_create_basket, 0)
        idleUntil { activity.currentPage is EditBasketFragment }
        val editor = activity.currentPage as EditBasketFragment
        idleUntil { editor.view?.findViewById<View>(R.id.edit_title)?.isShown == true }
        editor.requireView().findViewById<EditText>(R.id.edit_title).setText("Huts of the Glockner group")
        editor.requireView().findViewById<View>(R.id.button_left).performClick()
        idleUntil { titles()?.size == 5 }
        assertEquals("Huts of the Glockner group", titles()!!.last())
    }
}
