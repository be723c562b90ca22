/*
 * Shows map objects (snippets) from a fragment-scoped `MapSnippetViewModel` on a map shared with
 * its host, with a horizontal snippet sheet as a child fragment at the bottom and an action row as
 * the info window of the selected snippet. The view model feeds the map along three streams, each
 * with its own observer: map content (batched every 250 ms), the sheet's snippet list (batched
 * every 1000 ms) and camera targets. Map events such as clicks, drags, deselection and location
 * updates either add contextual snippets to the view model or select snippets in the sheet. The
 * sheet reports back through `onSnippetShown`, `onSnippetFocused` and `onSnippetChanged`. These
 * keep `mapSnippetShown`, the back-stack entry under `MY_FRAGMENT_TAG` and the view model's
 * selection consistent. That flag also drives the map padding, attribution and bottom-bar status,
 * and it is saved across re-creation. Callbacks from the layer picker send locked maps to
 * membership pages, purchases or knowledge pages.
 */
package com.zendelix.showcase.modules

import android.location.Location
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Slide
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.hohetauern.R
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LocationSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.objects.project.map.PayFeature
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.parcelable.ooi.OoiSnippetWrapper
import com.zendelix.showcase.user.UserFeatureGate
import com.zendelix.showcase.BillingViewModel
import com.zendelix.showcase.viewmodel.CurrentUserViewModel
import com.zendelix.showcase.viewmodel.MapSnippetViewModel
import com.zendelix.showcase.buddybeacon.BuddyBeaconHelper
import com.zendelix.showcase.buddybeacon.picker.BeaconSharingFragment
import com.zendelix.showcase.content.gallery.ImageViewerFragment
import com.zendelix.showcase.content.snippet.OoiSnippetsFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.content.verbose.KnowledgePageSliderDialog
import com.zendelix.showcase.content.verbose.detail.TransitInfoFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.BackStackTagListener
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.DialogHelper
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.framework.membership.isOtherWithDataType
import com.zendelix.showcase.framework.membership.observeBatched
import com.zendelix.showcase.framework.membership.toApiLocation
import com.zendelix.showcase.framework.membership.toBoundingBox
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.map.FeatureStatusBannerView
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapOptions
import com.zendelix.showcase.map.MapSnippetFragment
import com.zendelix.showcase.map.MapTrackingMode
import com.zendelix.showcase.map.icon.MapContent
import com.zendelix.showcase.map.selection.MapLayerPresenter
import com.zendelix.showcase.map.selection.MapSelectionAdapter
import com.zendelix.showcase.purchase.Plan
import com.zendelix.showcase.purchase.PurchaseSettings
import com.zendelix.showcase.purchase.Sku

open class MapModuleFragment : NavigationRequest(), SnippetListFragment.ItemClickListener, AlertDialogFragment.OnButtonClickListener,
        FeatureStatusBannerView.StatusListener, MapFragment.MapListener, MapSnippetFragment.MapHost, MapSelectionAdapter.Listener,
        KnowledgePageSliderDialog.KnowledgePageSliderListener {

    /**
     * Assigned in `onCreate`, so it must not be read before that point; every observer in
     * `onActivityCreated` reads from it.
     */
    protected lateinit var mapViewModel: MapSnippetViewModel

    /**
     * Set only when the layout holds the sheet container; if it stays null, no sheet is created
     * and no snippet list is observed.
     */
    protected var snippetsContainer: View? = null
        private set

    /**
     * True once an allowed snippet has expanded the sheet (`onSnippetShown`) and false again when
     * one gets focus. It is restored from the saved state and read by `getMapOptions` and
     * `isBottomBarItem`.
     */
    private var mapSnippetShown: Boolean = false

    protected val isSnippetShown: Boolean
        get() = mapSnippetShown

    /**
     * Either the sheet restored by the fragment manager (found by tag) or a new one. It is null
     * when the layout has no container, when no transaction could run, or when `newInstance`
     * returned null.
     */
    private var snippetFragment: MapSnippetFragment? = null

    /**
     * The sheet's current item, and null whenever there is no sheet; `onClick`, `onOpenRequested`
     * and the map state builder read it.
     */
    protected val selectedSnippet: OoiSnippet?
        get() = snippetFragment?.selectedItem

    /**
     * Null when the layout lacks the view; its `template` is one of the three conditions in
     * `canShowElevationProfile`.
     */
    protected var elevationProfileView: OoiElevationProfileView? = null
        private set

    /**
     * Set to null again in `onActivityCreated` when both the buddy beacon and audio guide flags
     * are off, so every later `?.` call on it does nothing.
     */
    protected var featureStatusBanner: FeatureStatusBannerView? = null
        private set

    override fun keepsMapVisible(): Boolean = true

    override fun getMapOptions(): MapOptions {
        val showElevationProfile = canShowElevationProfile()

        return super.getMapOptions().toBuilder()
                .setShowZoomButtons(true)
                .setBottomPadding(if (mapSnippetShown) MapSnippetFragment.getPeekHeight(context) else 0)
                .setShowAttribution(!mapSnippetShown)
                .setShowScaleView(!showElevationProfile)
                .setCopyrightVisibility(if (showElevationProfile) View.GONE else View.VISIBLE)
                .build()
    }

    /**
     * Checks if an elevation profile can be shown.
     *
     * @return True if an elevation profile in the map should be shown.
     */
    protected fun canShowElevationProfile(): Boolean {
        // All three must hold: a template is set, the device is a tablet and the activity is not
        // in landscape. A phone, or a tablet turned to landscape, gives false even with a
        // template; `requireContext` throws when the fragment is not attached.
        return if (elevationProfileView?.template != null
                && DeviceUtils.isTablet(requireContext())
                && !DeviceUtils.isLandscape(requireActivity())
        ) {
            true
        } else {
            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so it lives as long as the fragment does and is shared by all
        // its observers.
        mapViewModel = ViewModelProvider(this).get(MapSnippetViewModel::class.java)
        setHasOptionsMenu(true)

        // Only the flag is restored here; the sheet fragment itself comes back through the child
        // fragment manager and is found by tag in `onViewCreated`.
        savedInstanceState?.run {
            mapSnippetShown = getBoolean(KEY_MAP_SNIPPET_SHOWN, false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_map_module, container, false)

    /** The toolbar's item opens the map layer choice (base maps, styles and overlays). */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The click returns true to consume the item. The picker is tagged with its class name,
        // which is the tag that `onResume` looks up through `isLayerShown`.
        menu.add(Menu.NONE, R.id.map_layer_choice, Menu.NONE, R.string.map_layer_choice)
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            .setOnMenuItemClickListener { MapLayerPresenter().show(childFragmentManager, MapLayerPresenter::class.java.name); true }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A layout without this container gets no sheet and no back-stack listener.
        view.findViewById<View>(R.id.map_snippets_fragment_container)?.let { mapSnippetFragmentContainer ->
            snippetsContainer = mapSnippetFragmentContainer

            // After re-creation the restored sheet is reused; adding a new one would put a second
            // sheet under the same tag.
            snippetFragment = childFragmentManager.findFragmentByTag(MY_FRAGMENT_TAG) as? MapSnippetFragment
            // If the state is already saved, no transaction runs, and the field stays null for the
            // whole life of this view.
            if (snippetFragment == null && canExecuteTransaction()) {
                val snippetFragmentBuilder = SnippetListFragment.newBuilder().setMode(1)
                        .setOrientation(RecyclerView.HORIZONTAL)

                // The sheet is added with `replace` under `MY_FRAGMENT_TAG`, with no back-stack
                // entry; only `onSnippetShown` pushes an entry under that name.
                snippetFragment = MapSnippetFragment.newInstance(snippetFragmentBuilder)?.apply {
                    this@MapModuleFragment.childFragmentManager.beginTransaction()
                            .replace(mapSnippetFragmentContainer.id, this, MY_FRAGMENT_TAG)
                            .show(this).commit()
                }
            }

            // Registered with this fragment and the sheet's tag, which is also the back-stack name
            // used in `onSnippetShown`; `onTaggedFragmentRemoved` is this fragment's answer to it.
            addViewBackStackListener(
                    BackStackTagListener(this).withTag(MY_FRAGMENT_TAG)
            )
        }

        // Both lookups may give null when the layout lacks the view, and all later uses go through
        // `?.`.
        elevationProfileView = view.findViewById(R.id.elevation_profile_view)
        featureStatusBanner = view.findViewById(R.id.feature_status_view)

        // The first visibility call comes from whether the map is offline-capable; a null
        // interaction counts as false.
        runOnMap(ResultListener { mapInteraction -> refreshVisibility(mapInteraction?.isOfflineCapable == true) })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The flag is written before `super` so that it sits in the bundle that `onCreate` reads
        // on re-creation.
        outState.putBoolean(KEY_MAP_SNIPPET_SHOWN, mapSnippetShown)

        super.onSaveInstanceState(outState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Content updates arriving within 250 ms are batched before they reach the map. Each batch
        // rebuilds the state from the map's current data set state, with layers, the selected
        // snippet's id and `getOrientation()`; the whole step is skipped while the map interaction
        // is null.
        mapViewModel.mapContent.observeBatched(safeViewLifecycleOwner, 250L) { content: MapSnippetViewModel.MapData? ->
            runOnMap(ResultListener { mapInteraction: MapBoxFragment.MapInteraction? -> mapInteraction ?: return@ResultListener;
                val builder = mapInteraction.dataSetState
                        .withLayers()
                        .withIds(selectedSnippet?.id)
                        .withOrientation(getOrientation())

                // When `content` is null, or `addTo` gives null, the bare builder is applied,
                // which still carries the layers, the selection and the orientation.
                mapInteraction.applyState(content?.addTo(builder) ?: builder)
            })
        }

        // The snippet list is observed only when a sheet exists.
        snippetFragment?.let {
            // List updates are batched over 1000 ms. They are dropped while the fragment is not
            // resumed or once the sheet's state is saved.
            mapViewModel.mapLayer.observeBatched(safeViewLifecycleOwner, 1000L) { layers: MapContent? ->
                if (isResumed && snippetFragment?.isStateSaved() == false) {
                    // Null layers or a null list pass null to the sheet, not an empty list.
                    val snippets = layers?.snippetList
                    val filtered = if (layers == null || snippets == null) {
                        null
                    } else {
                        // Example: a list of a tour, a POI and a segment point reaches the sheet
                        // as the tour and the POI.
                        snippets.filter { isSnippetAllowed(it) }
                    }
                    snippetFragment?.setSnippets(filtered)

                    // Shows the view model's selection only when it differs from the sheet's;
                    // otherwise the same snippet would be selected again on every batch.
                    mapViewModel.selectedSnippet?.let { mapSnippet ->
                        if (selectedSnippet != mapSnippet) {
                            showMapSnippet(mapSnippet)
                        }
                    }
                }
            }
        }

        // Camera targets are not batched. A bounding box wins over a center, a target with neither
        // does nothing, and a null target is ignored.
        mapViewModel.cameraTarget.observe(safeViewLifecycleOwner, { cameraTarget: MapSnippetViewModel.CameraTarget? ->
            if (cameraTarget != null) {
                runOnMap(ResultListener { mapInteraction: MapBoxFragment.MapInteraction? -> mapInteraction ?: return@ResultListener;
                    if (cameraTarget.bbox != null) {
                        // Animated zoom to the box, with the fixed 13.0 argument and false passed
                        // on as given.
                        mapInteraction.zoomTo(cameraTarget.bbox, true, 13.0, false)
                    } else if (cameraTarget.center != null) {
                        mapInteraction.moveTo(cameraTarget.center)
                    }
                })
            }
        })

        // When both features are off, the banner is taken out of its parent and the field is set
        // to null, so `setBannerShown` and the screen-mode code leave it alone.
        if (!resources.getBoolean(R.bool.buddy_beacon__enabled) && !resources.getBoolean(R.bool.audioguide__enabled)) {
            (featureStatusBanner?.parent as? ViewGroup)?.removeView(featureStatusBanner)
            featureStatusBanner = null
        } else {
            // A user counts as non-Pro when the user, the membership or `isProUser` is missing or
            // false. Such a user, with the audio guide off, gets a disabled and hidden banner.
            CurrentUserViewModel.forFragment(this).observe(safeViewLifecycleOwner, { user: User? ->
                if ((user == null || user.membership == null || !user.membership!!.isProUser)
                    && !resources.getBoolean(R.bool.audioguide__enabled)
                ) {
                    featureStatusBanner?.setEnabled(false)
                    featureStatusBanner?.visibility = View.GONE

                } else {
                    // Enabling does not make the banner visible; only `setBannerShown` switches it
                    // to `VISIBLE`.
                    featureStatusBanner?.listener = this@MapModuleFragment
                    featureStatusBanner?.setEnabled(true)
                }
            })
        }
    }

    override fun handleIntent(intentData: Bundle): Boolean {
        // The map action needs a style identifier, a variant name that `BaseMapStyle.Name.from`
        // accepts and a bounds extra; if any one is missing, nothing happens.
        if ("com.zendelix.showcase.SHOW_MAP_INTENT_ACTION" == intentData.getString("intent_action")) {
            val mapStyleIdentifier = intentData.getString("base_map_identifier")
            val styleVariantName = BaseMapStyle.Name.from(intentData.getString("base_map_variant_identifier"))
            val bounds = intentData.getParcelable<LatLngBounds>("lat_lng_bounds")

            if (mapStyleIdentifier != null && styleVariantName != null && bounds != null) {
                // Zooms to the bounds first, then selects the style in the finish callback; the
                // style is selected whether or not the zoom succeeded.
                runOnMap(ResultListener { mapInteraction ->
                    mapInteraction?.zoomTo(
                            bounds.toBoundingBox(),
                            true, -1.0,
                            object : MapBoxFragment.FinishCallback {
                                override fun onFinish(mapInteraction: MapBoxFragment.MapInteraction, success: Boolean) {
                                    mapInteraction.selectMapStyle(mapStyleIdentifier, styleVariantName)
                                }
                            })
                })
            }
            // Returns true even when an extra was missing, so the intent counts as handled and is
            // not passed to `super`.
            return true

        } else if ("com.zendelix.showcase.SHOW_SNIPPET_INTENT_ACTION" == intentData.getString("intent_action")) {
            // A missing or empty wrapper is ignored; a valid snippet is shown with
            // `fromNavigation` set to true.
            intentData.getParcelable<OoiSnippetWrapper>("ooi_snippet")?.value()?.let { snippet ->
                showMapSnippet(snippet, true)
            }
            return true
        }
        // Any other action falls through to the parent.
        return super.handleIntent(intentData)
    }

    override fun isBottomBarItem(): Boolean {
        // False when there are no arguments or the argument is absent. It is also false while a
        // snippet is expanded, so the page stops counting as a bottom-bar item until
        // `onSnippetFocused` resets the flag.
        return (arguments?.getBoolean("module_is_bottom_bar_item", false) ?: false) && !mapSnippetShown
    }

    /**
     * Only OTHER, IMAGE and DOCUMENT snippets are checked, and of those only an `OtherSnippet`
     * whose data type is `SEGMENT_POINT` is rejected. An IMAGE snippet that is not an
     * `OtherSnippet` gives a null type and passes, and so does every other type.
     */
    private fun isSnippetAllowed(snippet: OoiSnippet): Boolean {
        if (snippet.type == OoiType.OTHER || snippet.type == OoiType.IMAGE || snippet.type == OoiType.DOCUMENT) {
            val type = (snippet as? OtherSnippet)?.data?.type
            if (type == OtherSnippetData.Type.SEGMENT_POINT) {
                return false
            }
        }
        return true
    }

    override fun onTaggedFragmentRemoved() {
        // Undoes the `setMapUiVisible(false)` from `onResume`, so the map takes input again.
        setMapUiVisible(true)
        // Back closed the snippet sheet: its selection goes, and with it the window on the map. The sheet shows again
        // collapsed, as at the start: left detached it took none of the map's snippets, and the next place selected
        // showed the card of the list it had kept.
        snippetFragment?.let { it.hideFragment(false); showFragment(it, MY_FRAGMENT_TAG, true) }
    }

    /**
     * Does nothing when there is no map host.
     */
    protected fun setMapUiVisible(isVisible: Boolean) {
        // The map stays visible (the selected snippet's info window shows on it); only its use is off.
        mapHost?.setMapEnabled(isVisible)
    }

    /**
     * Hook for subclasses; it is reached only through `refreshVisibility`, after its lifecycle
     * checks.
     */
    protected open fun onVisibilityChanged(visible: Boolean) {
    }

    /** Whether a page or dialog with this tag (e.g. the map layer choice) is shown over the map. */
    private fun isLayerShown(tag: String): Boolean =
        childFragmentManager.findFragmentByTag(tag) != null || activity?.supportFragmentManager?.findFragmentByTag(tag) != null

    /** Shows the snippet sheet again without a back-stack entry (collapsed, as the sheet starts). */
    private fun showFragment(fragment: MapSnippetFragment, tag: String, collapsed: Boolean) {
        // Re-attaches the sheet only when it is detached and a transaction can run; an attached
        // sheet is left as it is.
        if (canExecuteTransaction() && fragment.isDetached) {
            childFragmentManager.beginTransaction().attach(fragment).commit()
        }
    }

    protected fun showMapSnippet(snippet: OoiSnippet, fromNavigation: Boolean = false) {
        // Does nothing without a sheet; `fromNavigation` is passed through unchanged.
        snippetFragment?.setSelectedSnippet(snippet, fromNavigation)
    }

    protected fun collapseSnippet() {
        // Called before every navigation from the action row and before `routeTo` adds a snippet.
        snippetFragment?.hideFragment(true)
    }

    override fun onResume() {
        super.onResume()

        // While navigation is blocked, the map stays on screen but takes no input;
        // `onTaggedFragmentRemoved` turns input back on.
        if (navigationDelegate.isBlocked()) {
            setMapUiVisible(false)
        }

        // When the layer picker is still open on resume, the profile and the banner are hidden.
        // Alpha 0 marks them as hidden here, the same mark that `onScreenModeChanged` uses to
        // bring them back.
        if (isLayerShown(MapLayerPresenter::class.java.name)) {
            if (elevationProfileView?.visibility == View.VISIBLE) {
                elevationProfileView?.alpha = 0F
                elevationProfileView?.visibility = View.GONE
            }
            if (featureStatusBanner?.visibility == View.VISIBLE) {
                featureStatusBanner?.alpha = 0F
                featureStatusBanner?.visibility = View.GONE
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Map events reach this fragment only between `onStart` and `onStop`.
        mapHost?.addMapListener(this)
    }

    override fun onStop() {
        super.onStop()
        mapHost?.removeMapListener(this)
    }

    override fun onDestroyView() {
        // The selected snippet's info window hangs on the shared map: it goes with the page.
        mapHost?.addResultListener(ResultListener { it?.closeInfoWindows() })
        super.onDestroyView()
    }

    override fun onSnippetShown(fragment: MapSnippetFragment, snippet: OoiSnippet) {
        // Without a possible transaction the flag stays false and the sheet is not attached.
        if (!canExecuteTransaction()) {
            return
        }

        // A segment point leaves the flag, the sheet and the back stack untouched.
        if (isSnippetAllowed(snippet)) {
            mapSnippetShown = true

            fragment.enterTransition = Slide(Gravity.BOTTOM)
            fragment.exitTransition = Slide(Gravity.BOTTOM)

            // The back-stack entry under `MY_FRAGMENT_TAG` is what Back pops, which leads to
            // `onTaggedFragmentRemoved`.
            childFragmentManager.beginTransaction()
                    .attach(fragment)
                    .addToBackStack(MY_FRAGMENT_TAG)
                    .commit()

            // The delegate learns of the change; `isBottomBarItem` now answers false.
            navigationDelegateOrNull?.notifyNavigationChanged()
        }
    }

    override fun onSnippetFocused(fragment: MapSnippetFragment, snippet: OoiSnippet, isUserAction: Boolean) {
        // Resetting the flag turns off the sheet padding in `getMapOptions` and lets
        // `isBottomBarItem` answer true again.
        mapSnippetShown = false
        // Clearing stops the list observer from selecting the view model's old snippet on its next
        // batch.
        mapViewModel.clearSnippet()

        // Only a user action re-attaches the sheet; a programmatic focus leaves it detached.
        if (isUserAction) {
            fragment.enterTransition = Slide(Gravity.BOTTOM)
            fragment.exitTransition = Slide(Gravity.BOTTOM)

            showFragment(fragment, MY_FRAGMENT_TAG, true)
        }

        navigationDelegateOrNull?.notifyNavigationChanged()
    }

    override fun runOnMap(listener: ResultListener<MapBoxFragment.MapInteraction>) {
        // Every map access in this class goes through here to the parent's result listener queue.
        addMapResultListener(listener)
    }

    override fun onSnippetChanged(fragment: MapSnippetFragment, snippet: OoiSnippet) {
        // Once the sheet has moved to a different snippet, the view model's selection is dropped.
        // Otherwise the check in the list observer would jump back to it.
        if (snippet != mapViewModel.selectedSnippet) {
            mapViewModel.clearSnippet()
        }
    }

    private fun refreshVisibility(isVisible: Boolean) {
        // Map callbacks can arrive after the view is gone or the state is saved; in those cases
        // the subclass hook is not called.
        if (!isDetached && !isStateSaved && context != null && view != null)
            onVisibilityChanged(isVisible)
    }

    override fun onMapVisibilityChanged(fragment: MapFragment, isVisible: Boolean) {
        refreshVisibility(isVisible)
    }

    /**
     * Nothing changes while no transaction can run.
     */
    override fun onScreenModeChanged(fragment: MapFragment, action: MapFragment.ScreenMode) {
        if (!canExecuteTransaction()) {
            return
        }

        // Only views that are visible get alpha 0, so alpha 0 later means they were hidden here.
        if (action == MapFragment.ScreenMode.FULLSCREEN_ENABLED) {
            if (elevationProfileView?.visibility == View.VISIBLE) {
                elevationProfileView?.alpha = 0F
                elevationProfileView?.visibility = View.GONE
            }
            if (featureStatusBanner?.visibility == View.VISIBLE) {
                featureStatusBanner?.alpha = 0F
                featureStatusBanner?.visibility = View.GONE
            }
        } else if (action == MapFragment.ScreenMode.FULLSCREEN_DISABLED) {
            // Only views marked with alpha 0 come back; a view that was `GONE` with alpha 1, such
            // as a disabled banner, stays hidden.
            if (elevationProfileView?.alpha == 0F) {
                elevationProfileView?.alpha = 1F
                elevationProfileView?.visibility = View.VISIBLE
            }
            if (featureStatusBanner?.alpha == 0F) {
                featureStatusBanner?.alpha = 1F
                featureStatusBanner?.visibility = View.VISIBLE
            }
        }
    }

    override fun onSnippetSelected(fragment: MapFragment, snippet: OoiSnippet) {
    }

    override fun onSnippetsLongClicked(fragment: MapFragment, point: LatLng, snippets: List<OoiSnippet>) {
    }

    override fun onSnippetsClicked(fragment: MapFragment, point: LatLng, snippets: List<OoiSnippet>) {
        // The sheet gets its own copy of the clicked list.
        snippetFragment?.showSnippets(snippets.toList())
    }

    /**
     * An image snippet opens the image viewer with a one-item list; every other snippet is
     * selected in the sheet, by default as if from navigation.
     */
    protected fun handleGeoJsonMarkerClick(fragment: MapFragment, snippet: OoiSnippet, fromNavigation: Boolean = true) {
        if (snippet.type == OoiType.IMAGE) {
            navigationDelegate.navigate(
                    ImageViewerFragment.newInstance(CollectionUtils.wrap(snippet as ImageSnippet)), null
            )
        } else {
            snippetFragment?.selectSnippet(snippet, fromNavigation)
        }
    }

    override fun onSnippetMarkerClicked(fragment: MapFragment, snippet: OoiSnippet, position: LatLng): Boolean {
        // Returns true so the click counts as handled, whatever type the snippet has.
        handleGeoJsonMarkerClick(fragment, snippet)
        return true
    }

    override fun onMarkerClicked(fragment: MapFragment, key: String, marker: Marker) {
    }

    override fun onSnippetInfoWindowClicked(fragment: MapFragment, snippet: OoiSnippet) {
    }

    override fun onMarkerInfoWindowClicked(fragment: MapFragment, key: String, marker: Marker) {
    }

    override fun onMarkerDeselected(fragment: MapFragment, key: String, marker: Marker) {
    }

    override fun onSnippetDragged(fragment: MapFragment, snippet: OoiSnippet, from: LatLng, to: LatLng) {
        // A dragged snippet's drop point becomes a new contextual snippet, as a map click does.
        routeTo(to)
    }

    override fun onSnippetLongClicked(fragment: MapFragment, snippet: OoiSnippet) {
    }

    /** The selected snippet's info window on the map is its action row. */
    override fun getSnippetInfoWindow(mapFragment: MapFragment, ooiSnippet: OoiSnippet): View? = createActionsView(mapFragment, ooiSnippet)

    /**
     * Returns no row when route planning is off, or for region, avalanche report, condition and
     * crossing snippets. Otherwise the row holds "start here" (not for tours or POIs), then beacon
     * sending, "getting there" or neither, and always ends with POI creation. Example: an
     * own-position snippet for a Pro user with beacons enabled gives start here, send beacon,
     * create POI.
     */
    open fun createActionsView(fragment: MapFragment, snippet: OoiSnippet): View? {
        if (!resources.getBoolean(R.bool.route_planner__enabled)) {
            return null
        }

        if (snippet.type == OoiType.REGION || snippet.type == OoiType.AVALANCHE_REPORT
            || snippet.type == OoiType.CONDITION || (snippet as? OtherSnippet)?.data?.type == OtherSnippetData.Type.CROSSING
        ) {
            return null
        }

        val context = requireContext()

        return DeviceUtils.createLinearLayout(context).apply {
            if (snippet.type != OoiType.TOUR && snippet.type != OoiType.POI) {
                addView(DeviceUtils.createActionView(context, R.string.start_here).apply {
                    setOnClickListener {
                        collapseSnippet()
                        // The tour planner opens at the snippet's point after the sheet is
                        // collapsed.
                        navigationDelegate.navigate(TourPlannerFragment.factory.create(snippet.point), null)
                    }
                })
                addView(DeviceUtils.createDivider(context))
            }

            val buddyBeaconEnabled = resources.getBoolean(R.bool.buddy_beacon__enabled)
            // The user is read once, when the row is built; a later change of membership does not
            // rebuild it.
            val currentUser = CurrentUserViewModel.forFragment(this@MapModuleFragment).value
            val isProUser: Boolean = currentUser?.membership?.isProUser == true
            val areProUpgradesEnabled = PurchaseSettings.areProAccountUpgradesEnabled(requireContext())
            // True only for an OTHER-typed location snippet whose data is `LocationSnippetData`
            // marked as the own position.
            val isOwnPosition = (snippet.isOtherWithDataType(OtherSnippetData.Type.LOCATION)
                    && (snippet as? OtherSnippet)?.data?.let { data ->
                return@let data is LocationSnippetData && data.isOwnPosition
            } ?: false)
            val isShareBeacon = snippet.isOtherWithDataType(OtherSnippetData.Type.BUDDY_BEACON)

            // Needs the beacon flag, Pro or enabled upgrades, and an own-position or beacon
            // snippet. An own-position snippet that fails this check gets neither middle action,
            // because of the `else if` below.
            if (buddyBeaconEnabled && (isProUser || areProUpgradesEnabled) && (isOwnPosition || isShareBeacon)) {
                addView(DeviceUtils.createActionView(context, R.string.buddybeacon_send_my_beacon).apply {
                    setOnClickListener {
                        // For an own-position snippet the data is not buddy beacon data: no id is passed on.
                        val buddyId = ((snippet as? OtherSnippet)?.data as? BuddyBeaconSnippetData)
                            ?.buddyBeacon?.message?.buddy?.id
                        BuddyBeaconHelper.startSharing(this@MapModuleFragment, listOfNotNull(buddyId))
                    }
                })
                addView(DeviceUtils.createDivider(context))

            } else if (!isOwnPosition) {
                addView(DeviceUtils.createActionView(context, R.string.tourplanner_next).apply {
                    setOnClickListener {
                        // The dialog's tag is the one `onClick` checks, so its buttons lead to
                        // directions for the selected snippet.
                        TransitInfoFragment.showGettingThereDialog(this@MapModuleFragment, MY_DIALOG_FRAGMENT_TAG)
                    }
                })
                addView(DeviceUtils.createDivider(context))
            }

            addView(DeviceUtils.createActionView(context, R.string.poi_create).apply {
                setOnClickListener {
                    // Only a signed-in user reaches the POI editor at this point; anyone else gets
                    // the community dialog.
                    UserFeatureGate.observeHasUser(this@MapModuleFragment) { hasUser ->
                        if (hasUser) {
                            collapseSnippet()
                            navigationDelegate.navigate(
                                    EditPoiFragment.create(location = snippet.point), null
                            )

                        } else {
                            NavigationActions.showCommunityDialog(this@MapModuleFragment)
                        }
                    }
                }
            })
        }
    }

    override fun onSegmentClicked(fragment: MapFragment, segment: Segment, point: LatLng) {
    }

    override fun onSegmentLongClicked(fragment: MapFragment, segment: Segment, point: LatLng) {
    }

    override fun onSnippetDeselected(fragment: MapFragment, snippet: OoiSnippet?) {
        // Hides the sheet and drops the selection, so the list observer does not show it again.
        snippetFragment?.hide()
        mapViewModel.clearSnippet()
    }

    override fun onMapClick(fragment: MapFragment, point: LatLng): Boolean {
        // While navigation is blocked, the click is left unhandled and no snippet is added.
        if (navigationDelegate.isBlocked()) {
            return false
        }
        routeTo(point)
        return true
    }

    override fun onLocationChanged(fragment: MapFragment, location: Location) {
        // Each location update adds a contextual snippet at the new position and marks it as
        // selected.
        mapViewModel.addContextualSnippet(location.toApiLocation(), isSelected = true)
    }

    override fun onTrackingModeOverridden(fragment: MapFragment, trackingMode: MapTrackingMode) {
    }

    override fun getMarkerInfoWindow(fragment: MapFragment, key: String, marker: Marker): View? {
        return null
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        // The list item opens through the list fragment that reported the click.
        NavigationActions.openSnippetFromBuilder(fragment, snippet)
    }

    private fun routeTo(location: LatLng) {
        // Nothing happens when route planning is off. Otherwise open dialogs are closed and the
        // sheet is collapsed before the contextual snippet is added, unselected by default.
        if (resources.getBoolean(R.bool.route_planner__enabled)) {
            DialogHelper.dismissAll(context)
            collapseSnippet()
            mapViewModel.addContextualSnippet(location.toApiLocation())
        }
    }

    override fun onClick(fragment: AlertDialogFragment, buttonId: Int) {
        // Only the "getting there" dialog is handled here. Directions open only when a snippet is
        // selected, but the selection is cleared and the dialog dismissed in either case.
        if (MY_DIALOG_FRAGMENT_TAG == fragment.tag) {
            selectedSnippet?.let { snippet ->
                TransitInfoFragment.openDirections(this, snippet, buttonId)
            }

            mapViewModel.clearSnippet()
            dismissDialog(MY_DIALOG_FRAGMENT_TAG)
        }
    }

    override fun setBannerShown(isShown: Boolean) {
        // A missing or disabled banner is never shown. The user observer disables it for non-Pro
        // users without the audio guide, so it stays `GONE`.
        if (featureStatusBanner != null && featureStatusBanner?.isEnabled == true) {
            if (isShown && (featureStatusBanner == null || featureStatusBanner?.visibility != View.VISIBLE)) {
                featureStatusBanner?.visibility = View.VISIBLE
            }
            if (!isShown && (featureStatusBanner == null || featureStatusBanner?.visibility != View.GONE)) {
                featureStatusBanner?.visibility = View.GONE
            }
        }
    }

    override fun onStatusClicked(statusMode: FeatureStatusBannerView.StatusMode?) {
        // A null mode or any other mode does nothing.
        when (statusMode) {
            FeatureStatusBannerView.StatusMode.SHOW_AUDIO_GUIDE_STATUS ->
                navigationDelegate.navigate(AudioGuideFragment.newInstance(), null)

            FeatureStatusBannerView.StatusMode.SHOW_BUDDY_BEACON_STATUS ->
                navigationDelegate.navigate(BeaconSharingFragment.newInstance(null), null)

            else -> {}
        }
    }

    /** A map, style or layer picked in the layer choice: the map reloads from the stored choice by itself. */
    override fun onSelectionChanged(value: Boolean) {
    }

    /** A locked map, style or layer of a membership level (1 Pro, 2 Pro+): the Pro landing offers it. */
    override fun onAccessLevelSelected(i: Int) {
        // Levels above 2 also open the Pro+ landing.
        NavigationActions.showCommunityTag(this, i >= 2)
    }

    /** A locked map sold on its own: its purchase, as a premium tour's (a signed-in user's; a plan's on the Pro landing). */
    override fun onPayFeatureSelected(payFeature: PayFeature) {
        // A feature name that `Sku` does not know ends the call without any feedback.
        val sku = Sku.fromRawValue(payFeature.name) ?: return
        // Order of checks: a user who is not signed in gets the community dialog, a plan SKU opens
        // the landing (Pro+ when the plan is `PRO_PLUS`), and anything else starts a purchase
        // through the activity-scoped billing view model with the feature's id.
        UserFeatureGate.observeHasUser(this) { hasUser ->
            when {
                !hasUser -> NavigationActions.showCommunityDialog(this, true)
                sku.plan != null -> NavigationActions.showCommunityTag(this, sku.plan == Plan.PRO_PLUS)
                else -> ViewModelProvider(requireActivity()).get(BillingViewModel::class.java)
                    .startPurchase(requireActivity(), sku.getStoreId(requireContext()), sku.getSkuType(requireContext()), payFeature.id)
            }
        }
    }

    /** A locked style or layer with a help key: its knowledge page tells about it. */
    override fun onInfoIdSelected(infoId: String) {
        // Opens the knowledge page configured with the given help key.
        NavigationActions.showKnowledgeConfig(this, KnowledgePageFragment.Config(infoId))
    }

    /** Start on the beacon's help pages (shown by "Send my beacon" to a Pro user) goes on to sharing, as the action would. */
    override fun onOpenRequested(dialog: KnowledgePageSliderDialog) {
        // Only the dialog with this exact tag leads on. Without beacon data the list of ids is
        // empty, as it is for the action row's own-position case.
        if (dialog.tag == "dialog_bubbybeacon_sending_knowledgepages") {
            BuddyBeaconHelper.sendBeacon(this, listOfNotNull(((selectedSnippet as? OtherSnippet)?.data as? BuddyBeaconSnippetData)?.buddyBeacon?.message?.buddy?.id))
        }
    }

    override fun onDismissRequested(dialog: KnowledgePageSliderDialog) {
    }

    /**
     * Passed to `withOrientation` on every map state update; subclasses override it.
     */
    protected open fun getOrientation(): Int {
        return -1
    }

    companion object {
        // The tag for the map snippet fragment and its back stack entry.
        private const val MY_FRAGMENT_TAG = "map_snippet_fragment"

        // The tag for the "getting there" dialog.
        private const val MY_DIALOG_FRAGMENT_TAG = "map_module_getting_there_dialog"

        /**
         * Bundle key under which `mapSnippetShown` survives re-creation.
         */
        private const val KEY_MAP_SNIPPET_SHOWN = "map_snippet_shown"
    }
}
