/*
 * Shows a list of snippets next to a map and keeps the two in step. A snippet list child fragment
 * is created from this fragment's arguments. Each load result is pushed to the map, sets the title
 * and may add a filter panel. Selections in the filter panel or the filter module rewrite the list
 * fragment's argument bundle and reload it. After most of these events refreshLayout shows or
 * hides the list and the map/list switch. The result depends on whether several navigation items
 * are available, which the code treats as tablet mode. Companion factories build the argument
 * bundle and store navigation items as an int array of enum ordinals.
 */
package com.zendelix.showcase.modules

import android.graphics.Typeface
import android.os.Bundle
import android.transition.Fade
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.format.FormattedText
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.content.EmptyViewConfig
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.datasource.FilterDataSource
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource
import com.zendelix.showcase.content.snippet.datasource.RepositoryQueryOoiDataSource
import com.zendelix.showcase.livecontent.LoadResult
import com.zendelix.showcase.framework.BackStackListener
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.animation.ScaleBehavior
import com.zendelix.showcase.framework.animation.TransitionUtils
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.framework.membership.children
import com.zendelix.showcase.framework.membership.visibleItemsCount
import com.zendelix.showcase.framework.views.CardTextView
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapOptions
import com.zendelix.showcase.map.MapSnippetFragment
import com.zendelix.showcase.map.geometry.BoundingBoxUtils
import com.zendelix.showcase.search.filter.FilterItem
import com.zendelix.showcase.search.filter.FilterPanelFragment
import com.zendelix.showcase.search.filter.SuggestionFilterItem

/**
 * Acts as the listener for the list fragment, the filter panel and the filter module, so their
 * callbacks all lead back to the same layout refresh and argument rewriting here.
 */
open class MapListModuleFragment : BaseModuleFragment(),
        SnippetListFragment.ActionModeListener,
        SnippetListFragment.SnippetsLoadedListener,
        SnippetListFragment.ItemClickListener,
        FilterModuleFragment.Listener, FilterPanelFragment.Listener {

    /**
     * Navigation items are stored in bundles by ordinal, so reordering these constants changes
     * what saved arguments decode to. The tags must match the ones passed to the navigation
     * adapter in createNavigationView.
     */
    enum class NavigationItem(val tag: String) {
        MAP("navigation_item_map"),
        LIST("item_list")
    }

    /**
     * View references are assigned in onCreateView, and every use goes through safe calls, so
     * calls made before then do nothing.
     */
    private var appBarLayout: AppBarLayout? = null
    private var mapListSwitch: CardTextView? = null

    /**
     * Both containers get the same bottom padding that getMapOptions computes for the map.
     */
    private var listContainer: View? = null
    private var subModuleContainer: View? = null
    private var filterPanelContainer: View? = null

    /**
     * Besides building the options, this moves the switch and pads the list and sub-module
     * containers. Every options rebuild therefore also re-lays out these views. Example: with no
     * bottom padding set (-1 becomes 0) and a top bar at density 2, bottomPadding becomes 112 px
     * and the switch moves up by 112 px.
     */
    override fun getMapOptions(): MapOptions {
        val builder = super.getMapOptions().toBuilder()
                .setLeftPadding(0)
                .setRightPadding(0)
                .setCompassEnabled(true)
                .setAttributionEnabled(false)
                .setLogoEnabled(true)

        // The map padding is adjusted only when several navigation items exist. Padding is turned
        // off only when the map is fullscreen and the menu is closed.
        if (hasMultipleNavigationItems()) {
            val menuOpen = menuPageCallback?.isMenuOpen ?: false

            // No bottom padding in fullscreen, no top padding while the menu is open.
            builder.setBottomPadding(if (isFullscreen) 0 else builder.bottomPadding)
                    .setPaddingEnabled(!(isFullscreen && !menuOpen))
                    .setTopPadding(if (menuOpen) 0 else builder.topPadding)
        }

        // -1 means that no bottom padding is set
        var bottomPadding = if (builder.bottomPadding != -1) builder.bottomPadding else 0
        // The added 56 dp is applied only to the padding of the switch and containers, after the
        // builder's values were read. The map options keep the builder's own bottom padding.
        if (hasTopBar()) {
            // This module has an own top bar, so take that into account for the map padding.
            bottomPadding += DisplayUtils.dpToPxInt(requireContext(), 56f)
        }

        // A negative translation moves the switch upward, so it stays above the padded area.
        mapListSwitch?.animate()?.translationY(-bottomPadding.toFloat())?.start()
        listContainer?.setPaddingRelative(0, 0, 0, bottomPadding)

        // The sub-module container, where the filter module is added, gets the same padding as the
        // list so both clear the bottom area.
        subModuleContainer?.setPaddingRelative(0, 0, 0, bottomPadding)

        return builder.build()
    }

    /**
     * This is re-read from the arguments on each access. Missing or empty data falls back to LIST
     * then MAP, so the default tag is the list.
     */
    protected open val navigationItems: Array<NavigationItem>
        get() {
            // Get items from our arguments. If none are specified, use default.
            return readNavigationItemsFrom(arguments, "navigation_view_items")?.toTypedArray()
                    ?: arrayOf(NavigationItem.LIST, NavigationItem.MAP)
        }

    /**
     * This returns null both when no list exists and when transactions are not allowed, so callers
     * treat both cases as "no list".
     */
    protected val listFragment: SnippetListFragment?
        get() = if (canExecuteTransaction(this)) {
            childFragmentManager.findFragmentByTag("ooi_list_fragment") as SnippetListFragment?
        } else null

    /**
     * Having a sub-module means any fragment is present in the sub-module container, not only the
     * filter module.
     */
    protected fun hasSubModuleFragment(): Boolean {
        return canExecuteTransaction(this) && childFragmentManager.findFragmentById(R.id.fragment_container_sub_module_start) != null
    }

    protected val isListFragmentAttached: Boolean
        get() = listFragment != null

    /**
     * The lookup is by tag, so the panel is found again after the fragment manager restores it.
     */
    private val filterPanel: FilterPanelFragment?
        get() = if (canExecuteTransaction(this)) {
            childFragmentManager.findFragmentByTag("filter_panel_fragment") as FilterPanelFragment?
        } else null

    /**
     * Inflates the layout, keeps view references, wires listeners, and adds the list fragment only
     * if none was restored.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_map_list_module, inflater, container)

        appBarLayout = layout.findView(R.id.app_bar_start)
        toolbar = appBarLayout?.findViewById(R.id.toolbar)
        // Its title, back button and the menu of the arguments (My POIs' "Create", ...), which it hands to NavigationActions.
        setupToolbar(toolbar)

        mapListSwitch = layout.findView(R.id.map_list_switch)
        mapListSwitch?.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        listContainer = layout.findView(R.id.fragment_container_list)
        // With several navigation items (a tablet) the list is a golden-width side panel at the start, the map beside it.
        if (hasMultipleNavigationItems()) listContainer?.let { DeviceUtils.setGoldenWidth(it, Gravity.START) }
        subModuleContainer = layout.findView(R.id.fragment_container_sub_module_start)
        filterPanelContainer = layout.findView(R.id.fragment_container_app_bar_start_filter_panel)

        // The activity flag is passed as the animation flag, so deactivating refreshes without
        // animation.
        setActiveChangedListener(object : BaseModuleFragment.ActiveChangedListener {
            override fun onActiveChanged(moduleFragment: String, active: Boolean) {
                refreshLayout(active)
            }
        })

        // This listener is set up for the filter module's tag, and each change refreshes layout
        // and navigation before the filter mode is re-evaluated.
        addViewBackStackListener(
                object : com.zendelix.showcase.framework.BackStackListener(this) {
                    override fun onStackChanged(state: String, tag: String, entryCount: Int, reason: Int) {
                        refreshLayout(true)
                        navigationCallback?.onNavigated()

                        // With an empty back stack and no list, clear the selection and remove the filter panel.
                        if (entryCount == 0 && !isListFragmentAttached) {
                            // The map selection is cleared only when nothing is left on the back
                            // stack and no list exists, so the map shows no stale snippet.
                            mapSnippetFragment.clearSelection()
                            setAppBarScrollingEnabled(false)

                            filterPanel?.let {
                                if (canExecuteTransaction(this@MapListModuleFragment)) {
                                    it.exitTransition = Fade()
                                    childFragmentManager.beginTransaction().remove(it).commit()
                                    // The title is cleared only when the remove transaction can
                                    // actually be committed.
                                    title = ""
                                }
                            }
                        }

                        // This runs after every stack change, so navigation and accessibility
                        // follow whether the filter module fragment is still present.
                        updateFilterMode()
                    }
                }.forTag("filter_module_fragment"))

        // If we don't already have a fragment (in which case it will be restored), add ours
        if (!isListFragmentAttached && canExecuteTransaction(this)) {
            // The builder is read from this fragment's own arguments, which buildArguments filled
            // from the list builder's bundle.
            val builder = SnippetListFragment.builderFrom(requireArguments())
            // Without a data source no list is added. isListFragmentAttached then stays false, and
            // the navigation view and filter panel stay hidden.
            if (builder.dataSource != null) {
                // commitNow makes the list findable by tag right away, so listFragment and
                // isListFragmentAttached see it as soon as this returns.
                childFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container_list, builder.build(), "ooi_list_fragment")
                        .commitNow()
            }
        }

        // This is the default content view.
        contentView = layout.findView(R.id.fragment_container_list)
        // contentView points at the list container. refreshLayout translates this container in
        // tablet mode.
        return layout.containerView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null menu means only the visible toolbars' items are counted when the tablet margin is
        // computed.
        applyContentPadding(null)
    }

    /**
     * Back first returns to the first navigation item and only then falls through to the base
     * handling. Example: with items [LIST, MAP] while MAP is selected, back selects LIST and is
     * consumed.
     */
    override fun handleBackPress(): Boolean {
        val navItems = navigationItems

        if (shouldShowNavigationView() && navItems.size >= 2) {
            val navigationView = navigationView

            if (navigationView.currentTag != navItems[0].tag) {
                navigationView.select(navItems[0].tag, true)
                return true
            }
        }

        return super.handleBackPress()
    }

    /**
     * The early return skips the base handling, so navigation stays disabled for as long as the
     * filter module is open.
     */
    override fun updateFilterMode() {
        val filterModuleFragment = childFragmentManager.findFragmentByTag("filter_module_fragment")
        if (filterModuleFragment != null) {
            // A filter module is open, so disable navigation and hide the other views from accessibility.
            navigationEnabled = false
            updateAccessibility(false)
            return
        }

        // The base class decides navigation here. This fragment only restores accessibility
        // afterwards.
        super.updateFilterMode()
        updateAccessibility(true)
    }

    /**
     * The NO_HIDE_DESCENDANTS mode hides whole subtrees (the panel, the list and the switch) while
     * the filter module is in front.
     */
    protected open fun updateAccessibility(enabled: Boolean) {
        val accessibilityMode = if (enabled) View.IMPORTANT_FOR_ACCESSIBILITY_YES else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS

        // Make other key views accessibility-aware.
        filterPanel?.view?.importantForAccessibility = accessibilityMode
        childFragmentManager.findFragmentByTag("ooi_list_fragment")?.view?.importantForAccessibility = accessibilityMode
        mapListSwitch?.importantForAccessibility = accessibilityMode
    }

    /**
     * The adapter always offers both LIST and MAP, whatever navigationItems holds. Whether it is
     * shown is decided separately through shouldShowNavigationView.
     */
    override fun createNavigationView(): BaseModuleFragment.NavigationAdapter {
        // Create persistent navigation view with our custom tab switcher.
        return BaseModuleFragment.TabNavigationAdapter(
                mapListSwitch,
                BaseModuleFragment.NavigationItem(R.string.list, R.drawable.ic_menu_list_white_24dp, NavigationItem.LIST.tag),
                BaseModuleFragment.NavigationItem(R.string.map, R.drawable.ic_map_white_24dp, NavigationItem.MAP.tag))
    }

    /**
     * Because this uses first(), the item list must not be empty. navigationItems never returns an
     * empty array.
     */
    override fun getDefaultTag(): String {
        return navigationItems.first().tag
    }

    /**
     * Both the base condition and more than one configured item are required. A single-item
     * configuration is never tablet mode.
     */
    override fun hasMultipleNavigationItems(): Boolean {
        return super.hasMultipleNavigationItems() && navigationItems.size > 1
    }

    /**
     * This returns true only when a list is attached, the menu is closed, the map is not
     * fullscreen and more than one item is configured.
     */
    protected open fun shouldShowNavigationView(): Boolean {
        if (isListFragmentAttached) {
            // Don't show while the menu is open or in fullscreen
            if (menuPageCallback?.isMenuOpen == true || isFullscreen) {
                return false
            }
            // With only one navigation item, there's nothing to show
            if (navigationItems.size <= 1) {
                return false
            }
        } else {
            return false
        }
        return true
    }

    /**
     * On phones or in tablet mode the panel only clears the action bar. On a tablet with a single
     * item it sits below the status bar plus 16 dp and leaves an end margin for the toolbar menu.
     */
    protected open fun applyContentPadding(menu: Menu?) {
        if (hasMultipleNavigationItems() || !DeviceUtils.isTablet(requireContext())) {
            setFilterPanelMargins(0, DisplayUtils.getActionBarHeight(requireContext()), 0, 0)

        } else {
            // Tablet with a single navigation item: keep the panel clear of the toolbar menu items.
            val toolbarMargin = computeToolbarHeight(menu)
            val statusBarHeight = DeviceUtils.getSafeTopInset(requireContext())

            setFilterPanelMargins(0, statusBarHeight + DisplayUtils.dpToPxInt(requireContext(), 16f), toolbarMargin, 0)
        }
    }

    /**
     * The end margin is 48 dp per visible menu item across both app bars and the given menu.
     * Example: two visible items plus one in the menu give 144 dp. With none at all, the minimum
     * of 1 gives 48 dp.
     */
    protected fun computeToolbarHeight(menu: Menu?): Int {
        val toolbar1 = primaryAppBar?.findViewById<Toolbar>(R.id.toolbar)
        val toolbar2 = secondaryAppBar?.findViewById<Toolbar>(R.id.toolbar)
        // A toolbar that is not visible adds nothing, even if its menu has items.
        val menu1 = if (toolbar1?.visibility == View.VISIBLE) toolbar1.menu else null
        val menu2 = if (toolbar2?.visibility == View.VISIBLE) toolbar2.menu else null

        var visibleCount = 0
        if (menu1 != null) {
            visibleCount += menu1.visibleItemsCount()
        }
        if (menu2 != null) {
            visibleCount += menu2.visibleItemsCount()
        }
        if (menu != null) {
            visibleCount += menu.visibleItemsCount()
        }
        visibleCount = visibleCount.coerceAtLeast(1)  // Ensure we're not at 0

        // 48dp per visible menu item
        return DisplayUtils.dpToPxInt(requireContext(), (visibleCount * 48).toFloat())
    }

    /**
     * This does nothing until onCreateView has found the panel container.
     */
    protected fun setFilterPanelMargins(start: Int, top: Int, end: Int, bottom: Int) {
        val filterPanel = filterPanelContainer ?: return

        val params = filterPanel.layoutParams as? ViewGroup.MarginLayoutParams
        params?.setMargins(start, top, end, bottom)
        filterPanel.layoutParams = params
    }

    /**
     * Without multiple navigation items the list and map take turns full screen, following the
     * selected tab. In tablet mode the list is always shown beside the map.
     */
    protected open fun refreshLayout(animated: Boolean) {
        val tabletMode = hasMultipleNavigationItems()

        if (!tabletMode) {
            // In the single-pane branch the list's enabled flag is always false, whatever the
            // selected tab. The tablet branch sets it to true.
            listFragment?.isListEnabled = false

            val listFragmentAttached = isListFragmentAttached
            if (listFragmentAttached) {
                applyFilterPanelBehavior()

                // While the list tab is showing, map navigation is disabled. The app bar scrolls
                // only while the list has an active selection.
                if (navigationView.isTagSelected(NavigationItem.LIST.tag)) {
                    showListFragment(true, animated)

                    navigationEnabled = false

                    setAppBarScrollingEnabled(listFragment?.isSelectionActive == true)

                    // The animation flag chooses which state value the switch gets. The switch's
                    // visibility follows shouldShowNavigationView.
                    mapListSwitch?.setSwitchState(if (animated) 2 else 0, shouldShowNavigationView())

                    // Fullscreen together with the list tab resets navigation.
                    if (isFullscreen) {
                        resetNavigation()
                    }
                } else {
                    showListFragment(false, animated)

                    navigationEnabled = true

                    setAppBarScrollingEnabled(false)

                    mapListSwitch?.setSwitchState(if (animated) 2 else 0, shouldShowNavigationView())
                }

            } else {
                // Without a list the switch is always passed false for visibility.
                mapListSwitch?.setSwitchState(if (animated) 2 else 0, false)
            }

            // The single-pane branch clears any offset left over from tablet mode.
            contentView?.translationY = 0f
            return
        }

        listFragment?.isListEnabled = true
        showListFragment(true, animated)
        setAppBarScrollingEnabled(false)

        // Shift the content by the snippet peek height while the menu is closed and a list is attached
        contentView?.translationY =
            if (menuPageCallback?.isMenuOpen != true && isListFragmentAttached) {
                // In tablet mode the content moves down by the snippet peek height only while the
                // menu is closed and a list exists.
                MapSnippetFragment.getPeekHeight(context).toFloat()
            } else {
                0f
            }
    }

    /**
     * The flags go to each direct child of the app bar. Zero pins the toolbar in place; the
     * combined flags let it scroll away, re-enter on any upward scroll and snap.
     */
    private fun setAppBarScrollingEnabled(enabled: Boolean) {
        val scrollingFlag = if (enabled) AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP else 0

        appBarLayout?.also { appBar ->
            appBar.children().let { children ->
                for (child in children) {
                    DeviceUtils.setScrollFlags(child, scrollingFlag)
                }
            }
        }
    }

    /**
     * Any early return leaves the list unchanged. Hiding is not skipped when the list is already
     * hidden, so a hide transaction is committed anyway.
     */
    private fun showListFragment(visible: Boolean, animated: Boolean) {
        if (!canExecuteTransaction(this)) return

        val listFragment = listFragment ?: return

        if (!canExecuteTransaction(listFragment)) return

        // Nothing to do if the list is already visible
        if (visible && listFragment.isVisible) return

        // The transitions are set before committing, so only animated refreshes fade.
        listFragment.enterTransition = if (animated) Fade() else null
        listFragment.exitTransition = if (animated) Fade() else null

        if (visible) {
            childFragmentManager.beginTransaction().show(listFragment).commit()
        } else {
            childFragmentManager.beginTransaction().hide(listFragment).commit()
        }
    }

    /**
     * This attaches the switch's ScaleBehavior, if the switch uses one, each time the single-pane
     * list layout is refreshed.
     */
    private fun applyFilterPanelBehavior() {
        val layoutParams = mapListSwitch?.layoutParams as? CoordinatorLayout.LayoutParams
        val scaleBehavior = layoutParams?.behavior as? ScaleBehavior

        scaleBehavior?.attachTo(mapListSwitch)
    }

    //region SnippetListFragment.SnippetsLoadedListener interface

    override fun onSnippetsLoaded(fragment: SnippetListFragment, pagerData: LoadResult<OoiSnippet>) {
        // Set the data - even if empty - in the map.
        val listData = pagerData.allElements
        // An empty result gives a null bounding box, so the map still receives the (empty) list
        // but no bounds to fit.
        val boundingBox = computeBoundingBox(pagerData)
        mapSnippetFragment.setSnippets(listData, boundingBox)

        // The data source is read back from the list fragment's current arguments. It therefore
        // reflects filters applied through those arguments.
        val builder = SnippetListFragment.builderFrom(fragment.requireArguments())
        val dataSource = builder.dataSource
        if (dataSource != null && dataSource.type === OoiDataSource.DataSourceType.FILTER) {
            // For filters, set a generic title.
            title = getString(R.string.best_results)

        } else if (dataSource != null && listData.isNotEmpty()) {
            // For the key figures title ('x results'), we need the total result size.
            title = FormattedText.ofQuantity(requireContext(), R.plurals.results_quantity, pagerData.pager.totalCount).text

        } else {
            // The title is cleared when there is no data source, or when a non-filter source
            // returned nothing. Example: 3 loaded of 120 in total shows the plural for 120. 0
            // loaded shows no title.
            title = ""
        }

        val args = arguments
        // The panel is created at most once, on the first load that meets one of the branches
        // below. Later loads reuse the existing panel.
        if (args != null && args.getBoolean("argument_enable_filter_panel", false)) {
            var panel = filterPanel

            if (panel == null) {
                if (dataSource != null && dataSource.type === OoiDataSource.DataSourceType.FILTER) {
                    // Filter and repository-query sources get a panel created with false. Only
                    // other sources with at least one result pass true.
                    panel = FilterPanelFragment.newInstance(false, "")

                } else if (dataSource != null && dataSource.type === OoiDataSource.DataSourceType.REPOSITORY_QUERY) {
                    panel = FilterPanelFragment.newInstance(false, "")

                } else if (dataSource != null && !listData.isEmpty()) {
                    panel = FilterPanelFragment.newInstance(true, "")
                }

                if (panel != null && canExecuteTransaction(this)) {
                    panel.enterTransition = Fade()
                    childFragmentManager.beginTransaction()
                            .add(R.id.fragment_container_app_bar_start_filter_panel, panel, "filter_panel_fragment")
                            .commit()
                }
            }

            // Results are passed on every load, whether the panel was just added or already
            // existed.
            panel?.showResults(SnippetListFragment.builderFrom(fragment.requireArguments()).dataSource, pagerData)
        }

        navigationCallback?.onNavigated()

        // Refreshing after the title and panel change lets the switch and list visibility follow
        // the new content.
        refreshLayout(true)

        updateFilterMode()
    }

    /** A tapped row (or its card on the map) opens the object's page, as the app's other lists do. */
    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) = NavigationActions.openSnippetFromBuilder(fragment, snippet)

    /**
     * This is open, so subclasses can choose the map bounds. By default the bounds cover all
     * loaded snippets, and the result is null when the list is empty.
     */
    protected open fun computeBoundingBox(pagerData: LoadResult<OoiSnippet>): BoundingBox? {
        val list = pagerData.allElements
        return if (list.isEmpty()) null else BoundingBoxUtils.boundingBoxOf(list)
    }

    //endregion

    override fun onListSnippetToggled(fragment: SnippetListFragment, item: OoiSnippet) {
        // In tablet mode a tap on an unselected row selects it in both the list and the map.
        // Tapping a selected row, or any tap in single-pane mode, is handled by the base class.
        if (hasMultipleNavigationItems()) {
            if (!fragment.isSelected(item)) {
                fragment.select(item)
                selectMapSnippet(item, true)
                return
            }
        }
        super.onListSnippetToggled(fragment, item)
    }

    /**
     * In tablet mode a selection on the map is mirrored into the list.
     */
    override fun onMapSnippetSelected(fragment: MapSnippetFragment, snippet: OoiSnippet) {
        super.onMapSnippetSelected(fragment, snippet)

        refreshLayout(true)

        if (hasMultipleNavigationItems()) {
            listFragment?.select(snippet)
        }
    }

    /**
     * This only calls the base class. The list selection is not cleared here.
     */
    override fun onMapSnippetDeselected(fragment: MapSnippetFragment, snippet: OoiSnippet) {
        super.onMapSnippetDeselected(fragment, snippet)
    }

    /**
     * With the allowNavigation overload the list selection is cleared instead of mirrored.
     */
    override fun onMapSnippetSelected(fragment: MapSnippetFragment, snippet: OoiSnippet, allowNavigation: Boolean) {
        super.onMapSnippetSelected(fragment, snippet, allowNavigation)

        refreshLayout(true)

        if (hasMultipleNavigationItems()) {
            listFragment?.select(null)
        }
    }

    //region FilterPanelFragment.Listener interface

    override fun openFilterModule() {
        // Only filter and repository-query sources open a filter module. For other sources the
        // call does nothing.
        if (!canExecuteTransaction(this)) return

        val listFragment = listFragment ?: return

        val builder = SnippetListFragment.builderFrom(listFragment.requireArguments())
        val dataSource = builder.dataSource

        if (dataSource != null && (dataSource.type === OoiDataSource.DataSourceType.FILTER || dataSource.type === OoiDataSource.DataSourceType.REPOSITORY_QUERY)) {
            // Putting the module on the back stack under its tag lets the back-stack listener in
            // onCreateView react when it is popped.
            val filterModuleFragment = FilterModuleFragment.newInstance(dataSource)
            filterModuleFragment.enterTransition = TransitionUtils.createSlideTransition(requireContext(), Gravity.END)

            // Add the module fragment on top and put it on the back stack.
            childFragmentManager.beginTransaction()
                    .add(R.id.fragment_container_sub_module_start, filterModuleFragment, "filter_module_fragment")
                    .addToBackStack("filter_module_fragment")
                    .commit()
        }
    }

    /**
     * The chosen item turns the current data source into a new one. That source is written into
     * the list's arguments, which are then reloaded.
     */
    override fun onFilterItemSelected(item: FilterItem) {
        val listFragment = listFragment ?: return

        val builder = SnippetListFragment.builderFrom(listFragment.arguments ?: return) ?: return

        // Update the filter data source and reload.
        val newDataSource = item.applyTo(builder.dataSource)

        if (newDataSource.type === OoiDataSource.DataSourceType.FILTER && newDataSource is FilterDataSource) {
            if (!item.isPlaceholder() && item is SuggestionFilterItem) {
                val filterQuery = newDataSource.filterQuery
                val backendFilterSuggestion = item.suggestion

                // The shortcut applies only to an active suggestion whose single parameter is the
                // regions filter. Every other suggestion uses the general path below.
                if (filterQuery != null && backendFilterSuggestion != null && backendFilterSuggestion.isActive &&
                        backendFilterSuggestion.parameters.size == 1 && backendFilterSuggestion.parameters.first().name == FilterQuery.ParameterName.REGIONS.mRawValue) {
                    // A single region filter is replaced by the visible bounding box of the map.
                    withMapInteraction(object : ResultListener<MapBoxFragment.MapInteraction> {
                        // The map interaction arrives asynchronously, so the reload, refresh and
                        // navigation happen only here. A null interaction leaves the list
                        // unchanged.
                        override fun onResult(mapInteraction: MapBoxFragment.MapInteraction?) {
                            mapInteraction ?: return
                            // The query from the new data source gets the map's visible bounding
                            // box and is written into the list arguments. showEmptyStateIfNeeded
                            // is not called on this path.
                            listFragment.arguments?.putAll(builder
                                    .setFilterQuery(filterQuery.newBuilder()
                                            .boundingBox(mapInteraction.visibleBoundingBox)
                                            .build())
                                    .toBundle())
                            listFragment.reload()

                            refreshLayout(true)

                            navigationCallback?.onNavigated()
                        }
                    })
                    return
                }
            }
        }

        // putAll overwrites the builder keys in the existing bundle, and the list reads them on
        // reload.
        listFragment.arguments?.putAll(builder.setDataSource(newDataSource).toBundle())

        // Set up the empty state ('no results') before loading a new set of snippets.
        showEmptyStateIfNeeded(listFragment)

        listFragment.reload()

        refreshLayout(true)

        navigationCallback?.onNavigated()
    }

    //endregion

    //region FilterModuleFragment.Listener interface

    override fun onFilterUpdated(fragment: FilterModuleFragment, updatedDataSource: OoiDataSource) {
        // In single-pane mode the module is passed to attachSubModule, and accessibility and
        // navigation are turned back on before the list updates.
        if (!hasMultipleNavigationItems()) {
            attachSubModule(fragment, "filter_module_fragment")

            updateAccessibility(true)
            navigationEnabled = true
        }

        val listFragment = listFragment ?: return
        // Update the filter data source and reload.
        val builder = SnippetListFragment.builderFrom(listFragment.arguments ?: return) ?: return

        // The panel's session is reset before the new source is applied.
        filterPanel?.session?.reset()

        listFragment.arguments?.putAll(builder.setDataSource(updatedDataSource).toBundle())

        // Set up the empty state ('no results') before loading a new set of snippets.
        showEmptyStateIfNeeded(listFragment)

        listFragment.reload()

        refreshLayout(true)

        navigationCallback?.onNavigated()
    }

    /**
     * The empty view is replaced only when the current filter query has parameters. Otherwise the
     * list keeps whatever empty-view configuration it already had.
     */
    protected fun showEmptyStateIfNeeded(snippetsFragment: SnippetListFragment) {
        val builder = snippetsFragment.arguments?.let { SnippetListFragment.builderFrom(it) }
        val currentDataSource = builder?.dataSource

        if (currentDataSource != null) {
            var filterQuery: FilterQuery? = null

            // Repository queries carry their filter inside the repository query. Other source
            // types leave filterQuery null.
            if (currentDataSource is RepositoryQueryOoiDataSource) {
                filterQuery = currentDataSource.repositoryQuery?.mFilterQuery
            } else if (currentDataSource is FilterDataSource) {
                filterQuery = currentDataSource.filterQuery
            }

            // Only if a filter with parameters is set
            val parameters = filterQuery?.parameters

            if (parameters != null && parameters.isNotEmpty()) {
                builder.setEmptyViewConfiguration(EmptyViewConfig.builder()
                        .title(getString(R.string.filter_noResults))
                        .subtitle(getString(R.string.filter_noResults_adaptSearchWorld))
                        .icon(R.drawable.search_empty)
                        .build())
                // The configuration is written back into the list's own arguments, so it takes
                // effect on the next reload.
                snippetsFragment.arguments?.putAll(builder.toBundle())
            }
        }
    }

    //endregion

    //region SnippetListFragment.ActionModeListener interface

    override fun onActionModeCreated(actionMode: ActionMode) {
        // INVISIBLE keeps the panel's space in the layout while the list's action mode is shown.
        filterPanelContainer?.visibility = View.INVISIBLE
    }

    override fun onActionModeDestroyed(actionMode: ActionMode) {
        filterPanelContainer?.visibility = View.VISIBLE
    }

    /**
     * Returning false leaves every action item unhandled here.
     */
    override fun onListActionItemClicked(snippetListFragment: SnippetListFragment, actionMode: ActionMode, menuItem: MenuItem): Boolean {
        return false
    }

    //endregion

    override fun onMapAction(fragment: MapFragment, action: MapFragment.ScreenMode) {
        // All four listed modes lead to the same animated refresh. Any other mode is ignored after
        // the base class handles it.
        super.onMapAction(fragment, action)

        when (action) {
            MapFragment.ScreenMode.DOWNLOAD_SHOW, MapFragment.ScreenMode.FULLSCREEN_ENABLED -> refreshLayout(true)
            MapFragment.ScreenMode.DOWNLOAD_HIDE, MapFragment.ScreenMode.FULLSCREEN_DISABLED -> refreshLayout(true)
            else -> {
            }
        }
    }

    /**
     * Fullscreen is always allowed, which is why the fullscreen checks in getMapOptions,
     * shouldShowNavigationView and refreshLayout matter.
     */
    override val isFullscreenModeEnabled: Boolean
        get() = true

    companion object {

        /**
         * The builder's bundle is the base, and this fragment's keys are added to it. That is why
         * onCreateView and onSnippetsLoaded can rebuild the list builder from these arguments.
         */
        @JvmStatic
        protected fun buildArguments(title: String?, enableFilterPanel: Boolean, filterMenuId: Int, items: Array<NavigationItem>?, builder: SnippetListFragment.Builder?): Bundle {
            val args = builder?.toBundle() ?: Bundle()
            args.putString("module_title", title)
            args.putBoolean("argument_enable_filter_panel", enableFilterPanel)
            args.putInt("module_toolbar_menu_id", filterMenuId)
            // Null or empty items write no key, and navigationItems then falls back to its
            // default.
            return writeNavigationItemsArray(args, "navigation_view_items", items)
        }

        @JvmStatic
        fun writeNavigationItems(args: Bundle,
                key: String, collection: Collection<NavigationItem>?): Bundle {
            return writeNavigationItemsArray(args, key, collection?.toTypedArray())
        }

        /**
         * Each item is stored as its ordinal. Example: [LIST, MAP] is stored as [1, 0], because
         * MAP is declared first.
         */
        @JvmStatic
        fun writeNavigationItemsArray(args: Bundle,
                key: String, items: Array<NavigationItem>?): Bundle {
            if (items != null && items.isNotEmpty()) {
                val result = IntArray(items.size)
                for (i in result.indices) {
                    result[i] = items[i].ordinal
                }
                args.putIntArray(key, result)
            }

            return args
        }

        /**
         * A missing key or an empty array gives null. Each stored int must be a valid ordinal of
         * NavigationItem.
         */
        @JvmStatic
        fun readNavigationItemsFrom(args: Bundle?,
                key: String): List<NavigationItem>? {
            val ordinals = (args?.getIntArray(key) ?: return null)
            return if (ordinals.isEmpty()) null else ordinals.map { NavigationItem.values()[it] }
        }

        /**
         * Create an instance for a given `list` module's arguments. Will not enable the
         * filter panel.
         */
        fun createForTitle(title: String?, builder: SnippetListFragment.Builder?): MapListModuleFragment {
            // The filter panel is turned off, and the default navigation items and no menu are
            // used.
            return createWithFilterPanel(title, false, builder)
        }

        /**
         * Create an instance for a given `list` module's arguments.
         */
        fun createWithFilterPanel(title: String?, enableFilterPanel: Boolean, builder: SnippetListFragment.Builder?): MapListModuleFragment {
            // Null items leave the navigation key unwritten, so the default LIST, MAP order
            // applies.
            return createWithItems(title, enableFilterPanel, null, builder)
        }

        /**
         * Create an instance for a given `list` module's arguments, for a given tab configuration.
         */
        fun createWithItems(title: String?, enableFilterPanel: Boolean, items: Array<NavigationItem>?, builder: SnippetListFragment.Builder?): MapListModuleFragment {
            // Menu.NONE is stored as the toolbar menu id when no menu is given.
            return createFull(title, enableFilterPanel, Menu.NONE, items, builder)
        }

        /**
         * Create an instance for a given `list` module's arguments, with a toolbar menu.
         */
        fun createWithMenuId(title: String?, enableFilterPanel: Boolean, filterMenuId: Int, builder: SnippetListFragment.Builder?): MapListModuleFragment {
            // Passing null items keeps the default navigation order while still setting a toolbar
            // menu.
            return createFull(title, enableFilterPanel, filterMenuId, null, builder)
        }

        /**
         * Create a fully-configured instance for a given `list` module's arguments.
         */
        fun createFull(title: String?, enableFilterPanel: Boolean, filterMenuId: Int, items: Array<NavigationItem>?, builder: SnippetListFragment.Builder?): MapListModuleFragment {
            // This always creates this exact class, so subclasses need their own factory to get
            // their behaviour.
            val fragment = MapListModuleFragment()
            val args = buildArguments(title, enableFilterPanel, filterMenuId, items, builder)
            fragment.arguments = args
            return fragment
        }
    }
}
