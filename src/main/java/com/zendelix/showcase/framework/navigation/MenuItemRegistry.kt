package com.zendelix.showcase.framework.navigation

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.search.SearchType
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.modules.AdditionalMapDataModule
import com.zendelix.showcase.modules.AudioGuideFragment
import com.zendelix.showcase.modules.ChallengesLandingFragment
import com.zendelix.showcase.modules.DiscoverPageFragment
import com.zendelix.showcase.modules.ListsModuleFragment
import com.zendelix.showcase.modules.MapModuleFragment
import com.zendelix.showcase.modules.MyPageFragment
import com.zendelix.showcase.modules.OoiPickerFragment
import com.zendelix.showcase.modules.SnippetListModuleFragment
import com.zendelix.showcase.modules.TrackRecorderModuleFragment
import com.zendelix.showcase.settings.SettingsModuleFragment

/**
 * The app's menu items (bottom bar, drawer, activities menu) and the page each one opens.
 *
 * An item's type is the name of its id after the last "__" (`@+id/map` and `@+id/drawer__map` are
 * both "map"). The bottom bar's items are distinct tabs (each keeps its page state); an item of
 * another menu whose type is also a bottom-bar item forwards to that tab; every other item opens
 * its page on top of the back stack.
 */
class MenuItemRegistry(private val context: Context) {

    /** A menu whose items changed (title, visibility): its view must redraw. */
    fun interface MenuItemCallback {
        fun onMenuChanged(menu: Menu)
    }

    private class Entry(val menu: Menu, val item: MenuItem, val type: String, val distinctTab: Boolean, val title: CharSequence?)

    private val entries = LinkedHashMap<Int, Entry>()
    private val parameters = HashMap<String, ObjectNode>()
    private var menuItemCallback: MenuItemCallback? = null
    private var pageCallback: NavigationRequest.MenuPageCallback? = null

    fun setMenuItemCallback(callback: MenuItemCallback?) {
        menuItemCallback = callback
    }

    fun setPageCallback(callback: NavigationRequest.MenuPageCallback?) {
        pageCallback = callback
    }

    /** Registers the items of [menu], first filling it from the resource [menuId] when it is empty. */
    fun populateMenu(menuId: Int, menu: Menu) {
        if (menu.size() == 0) {
            MenuInflater(context).inflate(menuId, menu)
        }
        val bottomBar = context.resources.getResourceEntryName(menuId).endsWith("bottom_bar")
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            if (!entries.containsKey(item.itemId)) {
                entries[item.itemId] = Entry(menu, item, typeOf(item.itemId), bottomBar, item.title)
            }
        }
    }

    private fun typeOf(itemId: Int) = context.resources.getResourceEntryName(itemId).substringAfterLast("__")

    fun getMenuItem(menuItemId: Int): MenuItem? = entries[menuItemId]?.item

    /** The item of this type, the bottom bar's first. */
    fun findMenuItemByType(type: String): MenuItem? =
        entries.values.filter { it.type == type }.sortedByDescending { it.distinctTab }.firstOrNull()?.item

    fun isDistinctTab(menuItemId: Int): Boolean = entries[menuItemId]?.distinctTab == true

    fun isForwardingItem(menuItemId: Int): Boolean = getForwardTarget(menuItemId) != null

    /** The bottom-bar item an item of another menu forwards to (same type), or null. */
    fun getForwardTarget(menuItemId: Int): MenuItem? {
        val entry = entries[menuItemId]?.takeIf { !it.distinctTab } ?: return null
        return entries.values.firstOrNull { it.distinctTab && it.type == entry.type }?.item
    }

    /** Shows [subtitle] after the item's title ("Track recorder · Start navigation"), or the plain title for null. */
    fun bindMenuItem(type: String, subtitle: String?) {
        entries.values.filter { it.type == type }.forEach { entry ->
            entry.item.title = if (subtitle == null) entry.title else "${entry.title} · $subtitle"
            menuItemCallback?.onMenuChanged(entry.menu)
        }
    }

    /**
     * Gives the page of [type] the [parameter]s it opens with (e.g. the search's filter) and shows its
     * items only when [fragmentCreationEnforced] (the user may open the page).
     */
    fun updateMenuItem(type: String, parameter: ObjectNode?, fragmentCreationEnforced: Boolean) {
        if (parameter != null) parameters[type] = parameter else parameters.remove(type)
        entries.values.filter { it.type == type }.forEach { entry ->
            entry.item.isVisible = fragmentCreationEnforced
            menuItemCallback?.onMenuChanged(entry.menu)
        }
    }

    /** The page of the item, with the menu-page arguments (title, whether it is a bottom-bar tab, parameters). */
    fun createFragment(menuItemId: Int): NavigationRequest {
        val entry = entries[menuItemId] ?: throw IllegalArgumentException("No menu item with id $menuItemId")
        val title = entry.title?.toString()
        val page: NavigationRequest = when (entry.type) {
            "map" -> MapModuleFragment()
            "discover_page" -> DiscoverPageFragment()
            "search" -> OoiPickerFragment.newInstance(title)
            "track_recorder" -> TrackRecorderModuleFragment.createFragment(context)
            "community" -> MyPageFragment.newInstance()
            "lists" -> ListsModuleFragment.newBuilder().setRecentlyViewedSource(true).setStarredSource(true).setShowDivider(true).build()
            "my_map" -> AdditionalMapDataModule.newInstance()
            "challenges" -> ChallengesLandingFragment.newInstance()
            "audio_guide" -> AudioGuideFragment.newInstance()
            "settings" -> SettingsModuleFragment.newInstance(null, title)
            "tours", "pois", "huts" -> SnippetListModuleFragment.newInstance(title, SnippetListFragment.newBuilder()
                .setFilterQuery(FilterQueryX.builder().type(searchTypeOf(entry.type)).build()))
            else -> throw IllegalArgumentException("No page for menu item type ${entry.type}")
        }
        page.arguments = (page.arguments ?: Bundle()).apply {
            putBoolean("module_is_bottom_bar_item", entry.distinctTab)
            putString("module_title", title)
            putString("module_menu_item_type", entry.type)
            parameters[entry.type]?.let { putString("module_parameters", it.toString()) }
        }
        return page
    }

    private fun searchTypeOf(type: String) = when (type) {
        "tours" -> SearchType.TOUR
        "huts" -> SearchType.HUT
        else -> SearchType.POI
    }
}
