/*
 * A map screen for picking a single point geometry, which the user sets by tapping the map,
 * dragging the snippet marker, or pressing the button on a snippet found through search. Edits go
 * to the editor view model, which keeps undo/redo history, and its LiveData comes back through
 * onChanged into updateGeoJson. That method caches the geometry, switches the help text to the
 * save/reset controls, and feeds map snippets. onCreate must run first because it creates the view
 * model, then onCreateView builds the child search and suggest fragments, then onActivityCreated
 * reads the arguments and starts the observers. Saving hands the cached geometry to the target
 * fragment's PickResultListener and closes the screen.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.os.Bundle
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.viewmodel.EditorViewModel as GeometryPickerViewModel
import com.zendelix.showcase.viewmodel.MapSnippetViewModel
import com.zendelix.showcase.framework.ActionViewFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DialogHelper
import com.zendelix.showcase.framework.FragmentBackStackListener
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.membership.toApiLocation as asApiLocation
import com.zendelix.showcase.framework.extensions.canExecuteTransaction
import com.zendelix.showcase.framework.views.ToolsCardView
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapOptions
import com.zendelix.showcase.map.icon.FeatureFactory
import com.zendelix.showcase.search.SearchBarFragment
import com.zendelix.showcase.search.SuggestFragment
import java.util.ArrayList

class GeometryPickerFragment
    : BaseModuleFragment(),
    Observer<Any?>,
    AlertDialogFragment.OnButtonClickListener,
    ToolsCardView.ActionListener,
    SearchBarFragment.SearchBarListener,
    SuggestFragment.SuggestListener {

    // POINT is the only type; every `when` on pickerType has an else or null branch, so a new type
    // would produce no features and ignore map clicks until those branches handle it.
    enum class PickerType {
        POINT
    }

    private enum class ToolAction {
        UNDO,
        REDO;

        companion object {
            /**
             * Turns a ToolsCardView tag back into an action. valueOf is case-sensitive, so "UNDO"
             * gives UNDO but "undo" gives null, and onAction ignores null instead of throwing.
             */
            fun fromTag(name: String): ToolAction? {
                return try {
                    valueOf(name)
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
        }
    }

    // Gets the finished geometry once, when the user saves; the picker closes right after the
    // call.
    interface PickResultListener {
        fun onPickerResult(fragment: GeometryPickerFragment, geoJson: GeoJson)
    }

    // *** UI ***

    @field:BaseFragment.Listener
    private var listener: PickResultListener? = null

    // Undo/redo card; getMapOptions moves and fades it to follow the map paddings and the suggest
    // overlay.
    private var toolsCardView: ToolsCardView? = null

    private var actionLayout: View? = null
    // Shown while there is no valid geometry; updateGeoJson swaps it with buttonContainer.
    private var helpContainer: View? = null
    private var buttonContainer: View? = null

    private var saveButton: View? = null

    private var searchFragment: SearchBarFragment? = null
    private var suggestFragment: SuggestFragment? = null

    // *** STATE ***

    private var pickerType: PickerType? = null

    // Latest geometry from the view model, or null before it loads or after a reset; deliverResult
    // sends nothing while this is null.
    private var geoJson: GeoJson? = null

    // Created in onCreate. updateGeoJson and every action read it, so none of them may run
    // earlier.
    private lateinit var viewModel: GeometryPickerViewModel

    // Observer for the LiveData returned by loadGeoJson; the value is cast to GeoJson and passed
    // on.
    override fun onChanged(geoJson: Any?) {
        updateGeoJson(geoJson as GeoJson?)
    }

    // Besides building the options, this animates the action layout and tools card to match them.
    // With a base bottom padding of 40 and an action layout 100 px high, the bottom padding
    // becomes 140, or stays 40 in the hidden state.
    override fun getMapOptions(): MapOptions {
        val builder = super.getMapOptions().toBuilder()

        val actionLayoutHeight =
            if (isActionLayoutHidden()) {
                0
            } else {
                context?.resources?.getDimensionPixelSize(R.dimen.tour_planner_action_layout_height) ?: 0
            }
        val hasActionLayoutHiddenState = hasHiddenActionLayoutState()

        builder.bottomPadding(
            if (hasActionLayoutHiddenState) builder.getBottomPadding() else actionLayoutHeight + builder.getBottomPadding())
            .topPadding(8)
            .rightPadding(0)
            .myLocationEnabled(false)
            .compassEnabled(true)

        // The tools card fades out while the suggest list is showing, so it does not float above
        // the results.
        val hasSuggestFragmentVisible = suggestFragment?.let { !it.isHidden } ?: false
        // Before the first layout the help container may not exist, so 30dp stands in for its
        // height.
        val helpContainerHeight = helpContainer?.measuredHeight ?: DisplayUtils.dpToPxInt(requireContext(), 30.0f)
        val toolsCardViewHeight = toolsCardView?.measuredHeight ?: 0

        // In the hidden state, or when the background module hides tools, the action layout slides
        // down by its own height and fades out.
        actionLayout?.let { actionLayout ->
            val translationY =
                if (hasActionLayoutHiddenState || backgroundModuleState?.hideTools == true) {
                    actionLayout.measuredHeight.toFloat()
                } else {
                    0f
                }

            // Cancelling first stops animations from earlier invalidations from fighting this one.
            actionLayout.animate().cancel()
            actionLayout.animate()
                .alpha(if (hasActionLayoutHiddenState || backgroundModuleState?.hideTools == true) 0f else 1f)
                .translationY(translationY)
                .start()
        }

        val translationX: Float
        val translationY: Float
        val alpha: Float
        val backgroundModuleState = backgroundModuleState
        if (backgroundModuleState?.hideTools == true) {
            translationX = 0f
            translationY = 0f
            alpha = 0f
        } else {
            // Centres the card within the left padding: a left padding of 80 moves it 40 px right.
            translationX = builder.getLeftPadding() / 2f
            // On regular screens the card is raised by the help height minus half the card height;
            // a help height of 90 and a card 60 px high give 60, negated below so the card moves
            // up 60 px. Other screens raise it by the full bottom padding.
            translationY =
                if (isRegularScreen) {
                    helpContainerHeight - toolsCardViewHeight.div(2).toFloat()
                } else {
                    builder.getBottomPadding().toFloat()
                }
            alpha = if (hasActionLayoutHiddenState || hasSuggestFragmentVisible) 0f else 1f
        }

        // A faded card must not take taps meant for the map below it.
        toolsCardView?.isClickable = alpha == 1f
        toolsCardView?.animate()?.cancel()
        toolsCardView?.animate()
            ?.alpha(alpha)
            ?.translationX(translationX)
            ?.translationY(-translationY)
            ?.start()

        return builder.build()
    }

    // Always false, so getMapOptions always adds the action layout height unless the hidden state
    // applies.
    override fun isActionLayoutHidden(): Boolean {
        return false
    }

    fun updateGeoJson(newGeoJson: GeoJson?) {
        // True only on the first change from null to non-null, so the map is framed to the
        // geometry's bbox once. Later edits pass null and leave the camera where it is.
        val geoJsonDidChange = geoJson == null && newGeoJson != null
        geoJson = newGeoJson

        // Buttons that can't be used are dimmed to half alpha but stay clickable; the view model
        // decides whether undo/redo does anything.
        toolsCardView?.findViewByTag(ToolAction.UNDO.name)?.alpha = if (viewModel.canUndo) 1.0f else 0.5f
        toolsCardView?.findViewByTag(ToolAction.REDO.name)?.alpha = if (viewModel.canRedo) 1.0f else 0.5f

        if (geoJson?.isValid == true) {
            // The visibility checks make the swap, and the reset menu toggle, run only when the
            // state really flips.
            if (buttonContainer?.visibility == View.GONE) {
                helpContainer?.visibility = View.GONE
                buttonContainer?.visibility = View.VISIBLE

                searchFragment?.showMenu(R.menu.geometry_picker_menu)
            }
        } else if (helpContainer?.visibility == View.GONE) {
            helpContainer?.visibility = View.VISIBLE
            buttonContainer?.visibility = View.GONE

            searchFragment?.hideMenu()
        }

        // Saving needs a valid geometry and no snippet load in progress; the loadState observer
        // keeps this up to date between calls.
        saveButton?.isEnabled = viewModel.hasValidGeoJson()
            && mapSnippetViewModel().loadState.value == MapSnippetViewModel.LoadState.IDLE

        // Each snippet becomes a marker feature. Snippets without a feature (every type except
        // POINT) are dropped by filterNotNull before toMap.
        mapSnippetViewModel().setSnippetData(viewModel.buildSnippets().map { ooiSnippet ->
            val feature =
                when (pickerType) {
                    PickerType.POINT -> FeatureFactory.createFeature(requireContext(), null, ooiSnippet)
                    else -> null
                }

            feature?.let {
                Pair(ooiSnippet, listOf(it))
            }
        }.filterNotNull().toMap(),
            if (geoJsonDidChange) {
                geoJson?.bbox
            } else {
                null
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(GeometryPickerViewModel::class.java)
        // The editor that opened the picker (its target fragment) gets the result.
        @Suppress("DEPRECATION") listener = targetFragment as? PickResultListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_geometry_picker_module, inflater, container)

        toolsCardView = layout.findView(R.id.tools_card_view) as ToolsCardView?
        toolsCardView?.apply {
            // The action tags are the enum names, so onAction can map a tap back through fromTag.
            addImageAction(R.drawable.ic_undo_white_24dp, ToolAction.UNDO.name, false)
            addImageAction(R.drawable.ic_redo_white_24dp, ToolAction.REDO.name, false)
            actionListener = this@GeometryPickerFragment

            isClickable = true
        }

        actionLayout = layout.findView<View>(R.id.action_layout)
        helpContainer = layout.findView<View>(R.id.action_layout_help_container)?.apply {
            isSelected = true
        }
        buttonContainer = layout.findView<View>(R.id.action_layout_button_container)
        saveButton = layout.findView<View>(R.id.button_save)?.apply {
            setOnClickListener {
                deliverResult()
            }
        }

        // After a recreation the child fragments already exist; they are found again by tag rather
        // than added twice.
        val fragment = childFragmentManager.findFragmentByTag(Tags.SEARCH_FRAGMENT)
        if (fragment is SearchBarFragment) {
            searchFragment = fragment
        } else {
            searchFragment = null
        }

        if (searchFragment == null) {
            // The search offers every suggestion type except tours and free-text searches.
            val types = Suggestion.Type.values().toMutableSet()
            types.remove(Suggestion.Type.TOUR)
            types.remove(Suggestion.Type.SEARCH)

            suggestFragment = SuggestFragment.newInstance(
                SuggestQuery.builder().types(types).build(),
                isNavigationEnabled = false, isUserLocationEnabled = true, isDownloadEnabled = false)

            searchFragment = SearchBarFragment.newInstance(
                getString(R.string.search_placeholder),
                null,
                isHamburgerIcon = !isRegularScreen,
                isOpenable = true,
                isClosable = false)

            val currentFragment = searchFragment
            val currentSuggestFragment = suggestFragment
            // commitNow makes both children exist at once. The suggest list starts hidden until
            // the search bar sends OPEN.
            if (currentFragment != null && currentSuggestFragment != null && canExecuteTransaction()) {
                childFragmentManager.beginTransaction()
                    .add(R.id.fragment_container_app_bar_start, currentFragment, Tags.SEARCH_FRAGMENT)
                    .add(R.id.fragment_container_suggest, currentSuggestFragment, Tags.SUGGEST_FRAGMENT)
                    .hide(currentSuggestFragment)
                    .commitNow()
            }
        } else {
            // Restored path: the suggest fragment comes back under its tag together with the
            // search bar.
            suggestFragment = childFragmentManager.findFragmentByTag(Tags.SUGGEST_FRAGMENT) as? SuggestFragment
        }

        suggestFragment?.enterTransition = Slide(Gravity.BOTTOM)

        // When the suggest entries leave the back stack (count 0), the search bar collapses and
        // clears. Map options are recomputed each time, since the tools card alpha depends on
        // whether the suggest list is visible.
        addViewBackStackListener(object : FragmentBackStackListener(this) {
            override fun onTagBackStackChanged(tag: String?, topTag: String?, count: Int, currentCount: Int) {
                mapRequestHandler()?.invalidateRequest()

                if (count == 0) {
                    searchFragment?.collapse()
                    searchFragment?.clearQuery()
                }
            }

        }.forTag(Tags.SUGGEST_FRAGMENT))

        layout.view.apply {
            initializeView(this)

            // getMapOptions reads measured heights, which are 0 before the first layout pass; the
            // listener removes itself so this runs only once.
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    mapRequestHandler()?.invalidateRequest() // Re-apply the map config once the layout is measured
                }
            })
        }

        return layout.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Busy loads lock saving and show the search spinner. Idle re-enables saving only with a
        // valid geometry. Error or null turns the spinner off, enables the button and shows a
        // connection toast.
        mapSnippetViewModel().loadState.observe(observerLifecycleOwner(), Observer {
            when (it) {
                MapSnippetViewModel.LoadState.IDLE -> {
                    searchFragment?.setLoading(false)
                    saveButton?.isEnabled = viewModel.hasValidGeoJson()
                }

                MapSnippetViewModel.LoadState.BUSY -> {
                    searchFragment?.setLoading(true)
                    saveButton?.isEnabled = false
                }

                MapSnippetViewModel.LoadState.ERROR, null -> {
                    searchFragment?.setLoading(false)
                    saveButton?.isEnabled = true
                    Toast.makeText(context, R.string.no_server_connect, Toast.LENGTH_LONG).show()
                }

                else -> Unit
            }
        })

        // create always stores a PickerType; a missing or foreign value stops the screen here
        // instead of leaving it without a type.
        pickerType = arguments?.getSerializable(Tags.PICKER_TYPE) as? PickerType
            ?: throw IllegalArgumentException("Must not be started without pickerType")
        // The whole arguments bundle, including any stored location, goes to the view model, and
        // its results arrive in onChanged.
        viewModel.loadGeoJson(pickerType!!, arguments).observe(observerLifecycleOwner(), this)

        val ooiId = arguments?.getString(Tags.OOI_ID)
        // An optional object of interest given at creation is loaded and shown as the snippet
        // list.
        if (ooiId != null) {
            viewModel.loadOoiDetailed(ooiId, arguments?.getSerializable(Tags.OOI_TYPE) as? OoiType)
                .observe(observerLifecycleOwner(), Observer { ooiDetailed ->
                    ooiDetailed?.let {
                        mapSnippetViewModel().setSnippetListData(listOf(it), null)
                    }
                })
        }

        // A camera target with a bbox zooms to fit it; otherwise its center is used; with neither,
        // the camera does not move. Nothing happens until a map interaction is available.
        mapSnippetViewModel().cameraTarget.observe(observerLifecycleOwner(), Observer { mapState ->
            withMapInteraction(object : ResultListener<MapBoxFragment.MapInteraction> {
                override fun onResult(result: MapBoxFragment.MapInteraction?) {
                    val it = result ?: return
                    mapState?.bbox?.let { boundingBox ->
                        it.zoomTo(boundingBox)
                    } ?: mapState?.center?.let { location ->
                        it.moveTo(location)
                    }
                }
            })
        })
    }

    // List and map tabs with no extra handling; tabTag keeps this screen on the map tab.
    override fun createNavigationView(): NavigationAdapter {
        val navigationItem = NavigationItem(R.string.list, R.drawable.ic_menu_list_group_b_24dp, Tags.LIST)
        val navigationItem2 = NavigationItem(R.string.map, R.drawable.ic_menu_map_group_b, Tags.MAP)
        val navigationItems = ArrayList<NavigationItem>(arrayListOf())
        navigationItems.add(navigationItem)
        navigationItems.add(navigationItem2)
        return object: NavigationAdapter(navigationItems) {

            override fun onHide() {
            }

            override fun onShow() {
            }

            override fun onItemSelected(item: NavigationItem) {
            }

            override fun onVisibilityChanged(isVisible: Boolean) {
            }

        }
    }

    override val tabTag: String
        get() = Tags.MAP

    override fun keepsMapVisible(): Boolean {
        return true
    }

    override fun onAction(tag: String) {
        when (ToolAction.fromTag(tag)) {
            ToolAction.UNDO -> viewModel.undo()
            ToolAction.REDO -> viewModel.redo()
            null -> Unit
        }
    }

    // Builds the action row under a selected snippet, with a divider before every button but the
    // first.
    override fun createSnippetActionView(fragment: MapFragment, snippet: OoiSnippet): View? {
        val actions = viewModel.availableActions()

        return ActionViewFactory.createContainer(requireContext()).apply {
            for (action in actions) {
                if (childCount > 0) {
                    addView(ActionViewFactory.createDivider(requireContext()))
                }

                when (action) {
                    // The button copies the snippet's position into the geometry, clears the
                    // selected snippet and closes its card. This only happens once a map
                    // interaction exists.
                    GeometryPickerViewModel.EditorAction.SET_POINT -> {
                        addView(ActionViewFactory.createButton(requireContext(), R.string.assume).apply {
                            setOnClickListener {
                                withMapInteraction(object : ResultListener<MapBoxFragment.MapInteraction> {
                                    override fun onResult(result: MapBoxFragment.MapInteraction?) {
                    val it = result ?: return
                                        mapSnippetViewModel().clearSnippet()

                                        viewModel.setGeoJson(Point.builder().coordinates(snippet.point).build())

                                        closeSnippet()
                                    }
                                })
                            }
                        })
                    }
                }
            }
        }
    }

    // Dropping the dragged marker makes the drop position the new point, which is also recorded in
    // the view model's history.
    override fun onSnippetDragged(fragment: MapFragment, snippet: OoiSnippet, from: LatLng, to: LatLng) {
        super.onSnippetDragged(fragment, snippet, from, to)

        when (pickerType) {
            PickerType.POINT -> {
                viewModel.setGeoJson(Point.builder().coordinates(to.asApiLocation()).build())
            }
            null -> Unit
        }
    }

    override fun onClick2(fragment: AlertDialogFragment, which: Int) {
        when (fragment.tag) {
            Tags.EXIT_DIALOG -> {
                fragment.dismiss()
                // Dismissed before acting so the dialog is gone before the fragment may close; the
                // negative answer just keeps editing.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    deliverResult()
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    close()
                }
            }

            // Only yes clears the geometry; no just dismisses the dialog. The clear then comes
            // back through onChanged, which brings back the help container.
            Tags.RESET_DIALOG -> {
                fragment.dismiss()
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    viewModel.clearGeoJson()
                }
            }

            else -> super.onClick2(fragment, which)
        }
    }

    override fun onMapClicked(fragment: MapFragment, point: LatLng): Boolean {
        // Open dialogs are closed so a map tap is never taken as an answer to one of them.
        DialogHelper.dismissAll(context)

        when (pickerType) {
            PickerType.POINT -> {
                viewModel.setGeoJson(Point.builder().coordinates(point.asApiLocation()).build())
            }
            null -> Unit
        }

        // Returning true consumes the tap, so the base class does not handle it again.
        return true
    }

    // *** SEARCH ***

    override fun onSearchBarAction(searchBarFragment: SearchBarFragment?, searchAction: SearchBarFragment.SearchAction?) {
        // Transactions are skipped when the fragment state can no longer take them.
        if (!canExecuteTransaction()) {
            return
        }

        when (searchAction) {
            SearchBarFragment.SearchAction.MENU -> {
                childFragmentManager.apply {
                    // With nothing stacked and no valid geometry, the screen closes. With a valid
                    // geometry the discard dialog is shown, and popping an empty stack does
                    // nothing. With the suggest list open, confirmDiscardChanges is skipped and
                    // the stack is cleared.
                    if (backStackEntryCount == 0 && !confirmDiscardChanges()) {
                        close()
                    } else {
                        popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    }
                }
            }

            SearchBarFragment.SearchAction.OPEN -> {
                suggestFragment?.let { fragment ->
                    childFragmentManager.apply {
                        // Old results are cleared only when the list opens fresh, not when it is
                        // already stacked.
                        if (backStackEntryCount == 0) {
                            fragment.clearResults()
                        }

                        // Putting show() on the back stack lets a back press or CLOSE undo it,
                        // hiding the list again.
                        beginTransaction()
                            .show(fragment)
                            .addToBackStack(Tags.SUGGEST_FRAGMENT)
                            .commit()
                    }
                }
            }

            SearchBarFragment.SearchAction.CLOSE -> {
                childFragmentManager.popBackStack(Tags.SUGGEST_FRAGMENT, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }

            else -> Unit
        }
    }

    // Public way to push a query into the suggest list, used for search suggestions.
    fun forwardQuery(searchBarFragment: SearchBarFragment?, query: String?) {
        onQueryChanged(searchBarFragment, query)
    }

    override fun onQueryChanged(searchBarFragment: SearchBarFragment?, query: String?) {
        suggestFragment?.search(query)
    }

    // *** SUGGEST ***

    override fun onCoordinateSuggested(suggestFragment: SuggestFragment?, suggestion: CoordinateSuggestion) {
        // Coordinate, location and object picks all collapse the search bar, switch to the map tab
        // and let the snippet view model select the result.
        searchFragment?.collapse()

        navigationBar().select(Tags.MAP, true)

        mapSnippetViewModel().selectCoordinate(suggestion)
    }

    override fun onLocationSuggested(suggestFragment: SuggestFragment?, suggestion: LocationSuggestion) {
        searchFragment?.collapse()

        navigationBar().select(Tags.MAP, true)

        mapSnippetViewModel().selectLocation(suggestion)
    }

    override fun onSearchSuggested(suggestFragment: SuggestFragment?, suggestion: SearchSuggestion) {
        // A search suggestion does not select anything; its title is run as a new query.
        forwardQuery(searchFragment, suggestion.title)
    }

    override fun onOoiSuggested(suggestFragment: SuggestFragment?, suggestion: OoiSuggestion) {
        searchFragment?.collapse()

        navigationBar().select(Tags.MAP, true)

        mapSnippetViewModel().selectOoi(suggestion)
    }

    override fun onSuggestVisibilityChanged(fragment: SuggestFragment, isVisible: Boolean) {
        // The spinner shows only while the list is both flagged visible and not hidden.
        searchFragment?.setLoading(isVisible && !fragment.isHidden)
    }

    // *** OVERRIDES ***

    override fun handleBackPress(): Boolean {
        // If the base class does not consume the back press, the discard dialog consumes it when a
        // valid geometry exists; otherwise the back press goes on.
        return super.handleBackPress() || confirmDiscardChanges()
    }

    // *** PRIVATE ***

    private fun deliverResult() {
        // With no geometry nothing is sent and the screen stays open.
        geoJson?.also { geoJson ->
            listener?.onPickerResult(this, geoJson)
            close()
        }
    }

    // Returns true only when it showed the dialog. Yes saves, no closes without saving, and cancel
    // keeps editing (see onClick2).
    private fun confirmDiscardChanges(): Boolean {
        if (viewModel.hasValidGeoJson()) {
            showIfAbsent(AlertDialogFragment.newBuilder()
                .title(resources.getString(R.string.alert_discard_changes))
                .positiveButton(getString(R.string.yes))
                .neutralButton(getString(R.string.no))
                .negativeButton(getString(R.string.cancel)).build(), Tags.EXIT_DIALOG)

            return true
        }

        return false
    }

    // The reset item is in the menu only while the geometry is valid, as set by updateGeoJson.
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == R.id.geometry_picker_reset) {
            showIfAbsent(AlertDialogFragment.newBuilder()
                .title(getString(R.string.alert_reset_generic))
                .positiveButton(getString(R.string.yes))
                .neutralButton(getString(R.string.no))
                .build(), Tags.RESET_DIALOG)

            return true
        }

        return false
    }

    companion object {
        /**
         * Writes the arguments that onActivityCreated reads. The location is stored only for
         * POINT, and the object id and type only when they are given.
         */
        @JvmStatic
        fun create(
            pickerType: PickerType = PickerType.POINT,
            location: ApiLocation? = null,
            ooiId: String? = null,
            ooiType: OoiType? = null
        ) = GeometryPickerFragment().apply {
            arguments = Bundle().apply {
                putSerializable(Tags.PICKER_TYPE, pickerType)

                when (pickerType) {
                    PickerType.POINT -> {
                        location?.let { BundleUtils.put(this, Tags.LOCATION, it) }
                    }
                }

                ooiId?.let { putString(Tags.OOI_ID, ooiId) }

                ooiType?.let { putSerializable(Tags.OOI_TYPE, ooiType) }
            }
        }
    }

    // Keys shared by the fragment arguments, the child fragment and back-stack tags, the
    // navigation items and the dialog tags; MAP is both a navigation item and the tabTag.
    private object Tags {
        // *** CORE ***

        const val SEARCH_FRAGMENT = "search_fragment"
        const val SUGGEST_FRAGMENT = "suggest_fragment"

        const val MAP = "navigation_item_map"
        const val LIST = "item_list"

        // *** ARGUMENTS ***

        const val PICKER_TYPE = "picker_type"

        const val LOCATION = "location"

        const val OOI_ID = "ooi_id"
        const val OOI_TYPE = "ooi_type"

        // *** DIALOGS ***

        const val EXIT_DIALOG = "exit_dialog"
        const val RESET_DIALOG = "reset_dialog"
    }
}
