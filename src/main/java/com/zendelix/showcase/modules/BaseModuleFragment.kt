package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.hohetauern.R
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.framework.membership.observeBatched
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapOptions
import com.zendelix.showcase.map.MapSnippetFragment
import com.zendelix.showcase.map.MapTrackingMode
import com.zendelix.showcase.viewmodel.MapSnippetViewModel

/**
 * Base of the pages that show content on the shared map with a list or tools beside it (list/map
 * results, track recorder, tour planner, geometry picker, track crop): their navigation between
 * list and map ([NavigationAdapter]), their map options, the page's [MapSnippetViewModel] as the
 * map's content, and the map's events (as a [MapFragment.MapListener] registered while resumed).
 */
abstract class BaseModuleFragment : NavigationRequest(), MapFragment.MapListener, MapSnippetFragment.MapHost,
    SnippetListFragment.SnippetClickPolicy {

    @set:JvmName("setModuleToolbar")
    var toolbar: Toolbar? = null
    var contentView: View? = null

    /** While false (a filter module is open), the list/map navigation is disabled. */
    var navigationEnabled: Boolean = true

    @get:JvmName("getModuleTitle")
    @set:JvmName("setModuleTitle")
    var title: String?
        get() = toolbar?.title?.toString()
        set(value) = setTitle(value)

    private var activeChangedListener: ActiveChangedListener? = null

    private var navigation: NavigationAdapter? = null

    /** The page's navigation; a selection that changes the item tells the page's [ActiveChangedListener] (which shows it). */
    val navigationView: NavigationAdapter
        get() = navigation ?: createNavigation(null)

    /** Made from the page's view of the moment (its list/map switch), at [tag] where the page had one, else at its [tabTag]. */
    private fun createNavigation(tag: String?): NavigationAdapter = createNavigationView().also {
        (tag ?: tabTag)?.let { selected -> it.select(selected, false) }
        it.changeListener = { selected -> notifyActiveChanged(selected, true); mapRequestHandler()?.invalidateRequest() }
        navigation = it
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A view made again (Back to the page) has its own switch: the navigation binds it and keeps its item.
        navigation?.let { createNavigation(it.currentTag) }
        // The page's content goes on the map over its live content, as the map page's own does (MapModuleFragment); a page that
        // has put nothing there leaves the map as it is (a list page, whose carousel shows its items there)
        var shown = false
        mapContent.mapContent.observeBatched(viewLifecycleOwner, 250L) { content: MapSnippetViewModel.MapData? ->
            if (content == null || content.isEmpty && !shown) return@observeBatched
            shown = true
            withMapInteraction { map -> map?.let { it.applyState(content.addTo(it.dataSetState.withLayers().withIds(mapContent.selectedSnippet?.id))) } }
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Where the page's content wants the map to look, as the map page's own does (MapModuleFragment); observed after the page's
        // own observers (the geometry picker's), so a page that moves the camera itself takes each target first
        if (view != null) mapContent.cameraTarget.observe(viewLifecycleOwner) { target ->
            withMapInteraction { map -> target?.bbox?.let { map?.zoomTo(it, true, 13.0, false) } ?: target?.center?.let { map?.moveTo(it) } }
        }
    }

    val menuPageCallback: NavigationRequest.MenuPageCallback?
        get() = mapHost

    val isFullscreen: Boolean
        get() = (activity as? MapFragment.MapHost)?.isMapFullscreen() ?: false

    /** The carousel of snippets over the map, in the page's carousel container (where its layout has one), once the page has added it. */
    val mapSnippetFragment: MapSnippetFragment
        get() = childFragmentManager.findFragmentByTag(TAG_MAP_SNIPPET) as? MapSnippetFragment
            ?: MapSnippetFragment.newInstance(SnippetListFragment.newBuilder().setOrientation(RecyclerView.HORIZONTAL)).also {
                val container = view?.findViewById<View>(R.id.map_snippets_fragment_container)?.id ?: 0
                childFragmentManager.beginTransaction().add(container, it, TAG_MAP_SNIPPET).commitNow()
            }

    /** The page's carousel over the map, where it shows one (beside a tablet's list, or on a phone's map item). */
    private val shownSnippetFragment: MapSnippetFragment?
        get() = (childFragmentManager.findFragmentByTag(TAG_MAP_SNIPPET) as? MapSnippetFragment)?.takeIf {
            it.view?.parent != null && (hasMultipleNavigationItems() || navigationView.isTagSelected(MapListModuleFragment.NavigationItem.MAP.tag))
        }

    /** The content this page shows on the map. */
    open val mapContent: MapSnippetViewModel by lazy { ViewModelProvider(this).get(MapSnippetViewModel::class.java) }

    fun mapSnippetViewModel(): MapSnippetViewModel = mapContent

    fun getMapController(): MapSnippetViewModel = mapContent

    override fun onResume() {
        super.onResume()
        mapHost?.addMapListener(this)
    }

    /** The map leaves room at its bottom for the carousel, where the page shows it. */
    override fun getMapOptions(): MapOptions = super.getMapOptions().let { options ->
        if (shownSnippetFragment == null) options else options.toBuilder().setBottomPadding(MapSnippetFragment.getPeekHeight(context)).build()
    }

    override fun onPause() {
        mapHost?.removeMapListener(this)
        super.onPause()
    }

    open fun setFullscreen(isFullscreen: Boolean) {
        (activity as? MapFragment.MapHost)?.setMapFullscreen(isFullscreen)
    }

    fun setActiveChangedListener(listener: ActiveChangedListener?) {
        activeChangedListener = listener
    }

    /** Tells the listener that the page [tag] became active or inactive. */
    protected fun notifyActiveChanged(tag: String, active: Boolean) {
        activeChangedListener?.onActiveChanged(tag, active)
    }

    /** Runs [listener] with the map's interaction API once the map is ready. */
    fun withMapInteraction(listener: ResultListener<MapBoxFragment.MapInteraction>) {
        (activity as? MapFragment.MapHost)?.requestMapInteraction(listener) ?: mapHost?.addResultListener(listener)
    }

    /** Navigation between the page's list and map (by default the items of its tab list). */
    open fun createNavigationView(): NavigationAdapter =
        NavigationAdapter(createTabConfig()?.items?.filterIsInstance<ListItem>()?.map { NavigationItem(it.titleRes, it.iconRes, it.tag) }.orEmpty())
    open fun createTabConfig(): ListItemCallback? = null
    open val tabTag: String?
        get() = null

    open fun getDefaultTag(): String? = tabTag ?: navigationView.items.firstOrNull()?.tag

    /**
     * Whether the page shows several navigation items at once (a tablet's list beside its map); a phone shows one at a
     * time and switches between them (MapListModuleFragment.refreshLayout's phone path, with its list/map switch).
     */
    open fun hasMultipleNavigationItems(): Boolean = DeviceUtils.isTablet(context) && navigationView.items.size > 1

    /** Re-enables the navigation once no filter module is open. */
    open fun updateFilterMode() {
        navigationEnabled = true
    }

    /** Back: the shown child page first, then the page's own [handleBackPress]. */
    override fun onBackPressed(): Boolean = super.onBackPressed() || handleBackPress()

    /** Back goes to the page's first navigation item first. */
    open fun handleBackPress(): Boolean {
        val first = getDefaultTag() ?: return false
        if (navigationView.items.size > 1 && navigationView.currentTag != first) {
            navigationView.select(first, true)
            return true
        }
        return false
    }

    open fun usesBottomSheet(): Boolean = false

    /** Whether the page's action layout (tools below the map) is slid away now. */
    open fun isActionLayoutHidden(): Boolean = false

    fun hasHiddenActionLayoutState(): Boolean = isActionLayoutHidden() || backgroundModuleState?.hideTools == true

    /** Set while the page runs behind another one; it may ask to hide its tools. */
    var backgroundModuleState: BackgroundModuleState? = null

    /** A phone-sized screen (not a tablet layout with side panels). */
    val isRegularScreen: Boolean
        get() = resources.configuration.smallestScreenWidthDp < 600

    /** Whether the map stays visible under this page. */
    override fun keepsMapVisible(): Boolean = true

    fun navigationBar(): NavigationAdapter = navigationView

    /** Asks the host to apply this page's map options again (after a layout change). */
    fun mapRequestHandler(): MapRequestHandler? = if (isAdded) MapRequestHandler() else null

    fun initializeView(view: View) {
        contentView = view
        setupContentView(view)
    }

    /** Leaves the page. */
    fun close() = navigator().popBackStack()

    fun closeSnippet() = mapContent.clearSnippet()

    open fun onMenuItemClick(menuItem: MenuItem): Boolean = false

    /** Told when the page's navigation (list/map, sub pages) changed. */
    var navigationCallback: NavigationCallback? = null

    /** The page's own app bars over its content, if it has them. */
    var primaryAppBar: View? = null
    var secondaryAppBar: View? = null

    open fun hasTopBar(): Boolean = primaryAppBar != null

    /** Whether the map may go fullscreen on this page. */
    open val isFullscreenModeEnabled: Boolean
        get() = hasMultipleNavigationItems()

    /** Back to the default navigation item. */
    fun resetNavigation() {
        getDefaultTag()?.let { navigationView.select(it, false) }
    }

    /** Adds a sub page over the content, on the back stack under [tag]; one the page has added already (its filter module) stays as it is. */
    fun attachSubModule(fragment: Fragment, tag: String) {
        val container = contentView?.id ?: return
        if (fragment.isAdded) return
        childFragmentManager.beginTransaction().add(container, fragment, tag).addToBackStack(tag).commit()
        navigationCallback?.onNavigated()
    }

    /** Shows [snippet] in the map's snippet carousel. */
    fun selectMapSnippet(snippet: OoiSnippet, animate: Boolean) = mapSnippetFragment.setSelectedSnippet(snippet, animate)

    open fun onListSnippetToggled(fragment: SnippetListFragment, item: OoiSnippet) {}

    /** A row's tap toggles it first ([onListSnippetToggled]); a row that this selects (on a tablet's map too) opens on its next tap. */
    override fun allowClick(fragment: SnippetListFragment, snippet: OoiSnippet): Boolean {
        if (fragment.isSelected(snippet)) return true
        onListSnippetToggled(fragment, snippet)
        return !fragment.isSelected(snippet)
    }

    override fun allowLongClick(fragment: SnippetListFragment, snippet: OoiSnippet): Boolean = true

    open fun onMapSnippetDeselected(fragment: MapSnippetFragment, snippet: OoiSnippet) {}

    /** The page's bottom sheet, if it has one (the recorder's dashboard). */
    open fun sheetController(): SheetController? = null

    /** Whether the page lies under the status bar (the window gives it a top inset). */
    fun hasTopInset(): Boolean = (view?.rootWindowInsets?.systemWindowInsetTop ?: 0) > 0

    interface SheetController {
        val isSheetExpanded: Boolean
    }

    fun interface NavigationCallback {
        fun onNavigated()
    }

    inner class MapRequestHandler {
        fun invalidateRequest() = navigator().onNavigationChanged()
    }

    class BackgroundModuleState(val hideTools: Boolean)

    open fun onNavigationItemSelected(menuItem: MenuItem): Boolean = false

    // Map events under the names the subclasses override

    override fun onMapClick(mapFragment: MapFragment, latLng: LatLng): Boolean = onMapClicked(mapFragment, latLng)
    open fun onMapClicked(fragment: MapFragment, point: LatLng): Boolean = false

    override fun onTrackingModeOverridden(mapFragment: MapFragment, overriddenMode: MapTrackingMode) =
        onMapTrackingModeChanged(mapFragment, overriddenMode)
    open fun onMapTrackingModeChanged(fragment: MapFragment, trackingMode: MapTrackingMode) {}

    override fun onSnippetSelected(mapFragment: MapFragment, selectedSnippet: OoiSnippet) =
        onMapSnippetSelected(mapFragment, selectedSnippet)

    /**
     * The page takes a tap on its map's markers (and a marker's drop, which its [onSnippetDragged] handles); on a page
     * with a carousel the tap shows the marker's card.
     */
    override fun onSnippetMarkerClicked(mapFragment: MapFragment, selectedSnippet: OoiSnippet, position: LatLng): Boolean {
        shownSnippetFragment?.selectSnippet(selectedSnippet, true)
        return true
    }

    open fun onMapSnippetSelected(fragment: MapFragment, snippet: OoiSnippet) {
        mapContent.addContextualSnippet(snippet)
    }
    open fun onMapSnippetSelected(fragment: MapSnippetFragment, snippet: OoiSnippet) {}
    open fun onMapSnippetSelected(fragment: MapSnippetFragment, snippet: OoiSnippet, allowNavigation: Boolean) =
        onMapSnippetSelected(fragment, snippet)

    override fun onScreenModeChanged(mapFragment: MapFragment, screenMode: MapFragment.ScreenMode) =
        onMapAction(mapFragment, screenMode)
    open fun onMapAction(fragment: MapFragment, action: MapFragment.ScreenMode) {}

    // The carousel's events, as the page's own

    override fun onSnippetShown(snippetsFragment: MapSnippetFragment, ooiSnippet: OoiSnippet) = onMapSnippetSelected(snippetsFragment, ooiSnippet)
    override fun onSnippetChanged(snippetsFragment: MapSnippetFragment, ooiSnippet: OoiSnippet) = onMapSnippetSelected(snippetsFragment, ooiSnippet)
    override fun onSnippetFocused(snippetsFragment: MapSnippetFragment, ooiSnippet: OoiSnippet, animate: Boolean) =
        onMapSnippetDeselected(snippetsFragment, ooiSnippet)
    override fun runOnMap(listener: ResultListener<MapBoxFragment.MapInteraction>) = withMapInteraction(listener)

    /** The view with the actions for [snippet] shown in the snippet carousel. */
    open fun getMapSnippetView(fragment: MapFragment, snippet: OoiSnippet): View? = createSnippetActionView(fragment, snippet)
    open fun createSnippetActionView(fragment: MapFragment, snippet: OoiSnippet): View? = null

    /** A page that becomes active or inactive. */
    interface ActiveChangedListener {
        fun onActiveChanged(moduleFragment: String, active: Boolean)
    }

    /** A navigation entry: its title, icon and the tag of the page part it shows. */
    open class NavigationItem(@StringRes val titleRes: Int, @DrawableRes val iconRes: Int, val tag: String)

    /** An entry of a page's tab list. */
    class ListItem(@StringRes titleRes: Int, @DrawableRes iconRes: Int, tag: String) : NavigationItem(titleRes, iconRes, tag)

    /** The tab list of a page and what its tabs report. */
    open inner class ListItemCallback(val items: List<Any>) {
        open fun onStarted() {}
        open fun onFinished() {}
        open fun onItemClicked(item: ListItem) {}
        open fun onCheckedChanged(checked: Boolean) {}
    }

    /** Switches between the page's navigation items and remembers the selected one. */
    open class NavigationAdapter(val items: List<NavigationItem>) {
        var currentTag: String? = items.firstOrNull()?.tag
            private set

        /** Told the tag of a selection that changes the item. */
        var changeListener: ((String) -> Unit)? = null

        fun isTagSelected(tag: String): Boolean = currentTag == tag

        open fun select(tag: String, animate: Boolean) {
            val item = items.firstOrNull { it.tag == tag } ?: return
            val changed = currentTag != tag
            currentTag = tag
            onItemSelected(item)
            if (changed) changeListener?.invoke(tag)
        }

        open fun onShow() {}
        open fun onHide() {}
        open fun onVisibilityChanged(isVisible: Boolean) {}
        open fun onItemSelected(item: NavigationItem) {}
    }

    /**
     * Navigation between two items through a switch (off is the first, on the second) or a toggling view, which shows the
     * item that its tap selects (its title and icon, where it is a text view).
     */
    open class TabNavigationAdapter(private val switch: View?, vararg items: NavigationItem) : NavigationAdapter(items.toList()) {
        init {
            if (switch is CompoundButton) {
                switch.setOnCheckedChangeListener { _, checked -> items.getOrNull(if (checked) 1 else 0)?.let { select(it.tag, true) } }
            } else {
                switch?.setOnClickListener { next()?.let { select(it.tag, true) } }
                showNext()
            }
        }

        /** The item that the toggling view's tap selects: the second on the first, else the first. */
        private fun next(): NavigationItem? = items.getOrNull(if (currentTag == items.firstOrNull()?.tag) 1 else 0)

        private fun showNext() {
            val view = switch as? TextView ?: return
            next()?.let {
                view.setText(it.titleRes)
                view.setCompoundDrawablesRelativeWithIntrinsicBounds(it.iconRes, 0, 0, 0)
            }
        }

        override fun select(tag: String, animate: Boolean) {
            super.select(tag, animate)
            if (switch is CompoundButton) switch.isChecked = items.indexOfFirst { it.tag == tag } == 1 else showNext()
        }
    }

    companion object {
        const val TAG_MAP_SNIPPET = "map_snippet_fragment"
    }
}
