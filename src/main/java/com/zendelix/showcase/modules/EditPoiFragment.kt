/*
 * Edits an existing POI or builds a new one, using a text field, a category picker, a publish
 * switch and a geometry picker. Each input listener passes a lambda to viewModel.edit, and that
 * lambda changes a Poi.Builder. Loaded data comes back through onOoiLoaded, which fills the views
 * again. Category and geometry results arrive through the TreePickerListener and
 * PickResultListener callbacks. A flag kept in the saved instance state makes sure a new POI
 * without a point opens the geometry picker only once, even after the fragment is recreated.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.transition.ChangeBounds
import android.transition.ChangeTransform
import android.transition.Fade
import android.transition.TransitionSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.SelectionButton
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.viewmodel.PoiDetailViewModel
import com.zendelix.showcase.content.category.FavoriteActivitiesFragment
import com.zendelix.showcase.framework.EditableTextWatcher
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.membership.toBuilder
import com.zendelix.showcase.framework.views.LoadingStateView

/**
 * Edit a POI object or create a new one.
 */
class EditPoiFragment : BaseEditOoiFragment<Poi, Poi.Builder>(), FavoriteActivitiesFragment.TreePickerListener,
    GeometryPickerFragment.PickResultListener {

    /**
     * Says whether the geometry picker should still open by itself. It is cleared after the first
     * automatic opening and saved under KEY_FORWARD_TO_GEOMETRY, so a recreated fragment does not
     * open the picker again.
     */
    private var forwardToGeometryPicker = true
    private var categoryButton: SelectionButton? = null
    private var textInput: EditText? = null
    private var publishSwitch: Switch? = null

    override fun getLayoutRes(): Int {
        return R.layout.layout_edit_poi
    }

    override fun getDeleteMessageRes(): Int {
        return R.string.alert_delete_text
    }

    override fun getResetMessageRes(): Int {
        return R.string.alert_reset_generic
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shared elements animate their bounds and transforms together over 250 ms, both on enter
        // and on return.
        val setTransition = TransitionSet()
            .setOrdering(TransitionSet.ORDERING_TOGETHER)
            .addTransition(ChangeBounds())
            .addTransition(ChangeTransform())
            .setDuration(250)
        sharedElementEnterTransition = setTransition
        sharedElementReturnTransition = setTransition
        enterTransition = Fade().addTarget(R.id.scroll_container)
        // With no saved state, as on first creation, the flag starts as true.
        forwardToGeometryPicker = savedInstanceState?.getBoolean(KEY_FORWARD_TO_GEOMETRY) ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = super.onCreateView(inflater, container, savedInstanceState)
        // Copied into a local val so the null check can smart-cast it. This screen does not use
        // the right button.
        val rightButton = rightButton
        if (rightButton != null) rightButton.visibility = View.GONE
        textInput = layout.findViewById(R.id.edit_text_poi)
        // Every change to the text writes the same string into both the long text and the teaser
        // text. The texts object is rebuilt from the current data's texts, so the other text
        // fields are kept.
        EditableTextWatcher {
            viewModel.edit { builder: Poi.Builder, data: Poi ->
                builder.texts(data.texts.toBuilder().longText(it.toString()).build())
                    .teaserText(it.toString())
            }
        }.let {
            registerTextWatcher(textInput, it)
        }
        categoryButton = layout.findViewById(R.id.button_poi_category)
        categoryButton?.setOnClickListener {
            val builder = FavoriteActivitiesFragment.builder()
                .treeSource(CategoryTreeLiveData.CategoryTreeType.POI_TREE)
                .moduleTitle(resources.getString(R.string.choose_category))
                .setSingleSelect(true)
                .showAssumeButton(true)
            // If the POI already has a category, its id is wrapped in a one-element set so the
            // picker opens with that entry selected.
            viewModel.asLiveData().value?.category?.let {
                builder.preselectedIds(CollectionUtils.wrapInSet(it.id))
            }
            showSubmoduleFragment(builder.build())
        }
        publishSwitch = layout.findViewById(R.id.switch_publish)
        registerCheckedListener(publishSwitch, createPublishSwitchListener())
        // Publishing is hidden unless both the community flag and the dms flag are set. Its header
        // is hidden with it.
        if (!resources.getBoolean(R.bool.community__enabled) || !resources.getBoolean(R.bool.dms__enabled)) {
            publishSwitch?.visibility = View.GONE
            layout.findViewById<View?>(R.id.header_community)?.visibility = View.GONE
        }
        return layout
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The flag is stored before super so the base class saves it in the same bundle.
        outState.putBoolean(KEY_FORWARD_TO_GEOMETRY, forwardToGeometryPicker)
        super.onSaveInstanceState(outState)
    }

    override fun onEditGeometry() {
        // With no loaded data there is no point to prefill, so the picker does not open. Setting
        // the target fragment is what routes the result back to onPickerResult.
        val value = viewModel.asLiveData().value ?: return
        GeometryPickerFragment.create(GeometryPickerFragment.PickerType.POINT, value.point).run {
            setTargetFragment(this@EditPoiFragment, 0)
            this@EditPoiFragment.navigationDelegate.navigate(this, null)
        }
    }

    override fun onPickerResult(fragment: GeometryPickerFragment, geoJson: GeoJson) {
        // Only the point is replaced; every other field in the builder is left as it was.
        viewModel.edit { builder, _ ->
            builder.point(geoJson.getPoint())
        }
    }

    override fun onTreesSelected(selectedCategories: List<CategoryTree>) {
        // The picker allows a single selection, as a POI holds one category; any selection other
        // than exactly one is ignored and the current category stays.
        if (selectedCategories.size == 1) {
            viewModel.edit { builder: Poi.Builder, _: Poi ->
                builder.category(selectedCategories[0] as Category?)
            }
        }
    }

    override fun applyPermissions(permissions: Set<Permission>) {
        super.applyPermissions(permissions)
        // The switch is enabled only when the given set contains PUBLISH.
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    override fun onOoiLoaded(poi: Poi?) {
        if (poi == null) return
        // Example: a new POI with no detail available, no point and the flag still true. The
        // loading state becomes BUSY, the views are filled, the flag is cleared and the picker
        // opens. Later loads skip this because the flag is now false.
        var isBusy = false
        // A new POI without a location opens the geometry picker once
        if (poi.point == null && !viewModel.isDetailAvailable && forwardToGeometryPicker) {
            isBusy = true
            setLoadingState(LoadingStateView.LoadingState.BUSY)
        }
        TextViewUtils.setTextIfNotFocused(textInput, poi.texts?.long)
        categoryButton?.run { subText = poi.category?.title }
        // A null meta or any workflow other than PUBLISHED leaves the switch unchecked.
        publishSwitch?.isChecked = poi.meta?.workflow == Meta.WorkflowState.PUBLISHED
        if (resources.getBoolean(R.bool.dms__enabled)) {
            // For content that isRepositoryManager does not report as owned, the switch follows
            // the POI's own meta permissions, and null permissions disable it. Owned content keeps
            // the state set by applyPermissions.
            val utils = RepositoryManager.instance(requireContext()).utils().isOwnedContent(poi)
            if (!utils) {
                publishSwitch?.run { isEnabled = poi.meta?.permissions?.contains(Permission.PUBLISH) == true }
            }
        }
        if (isBusy) {
            // The flag is cleared before opening the picker, so a reload triggered while the
            // picker is open cannot open it a second time.
            forwardToGeometryPicker = false
            onEditGeometry()
        }
    }

    companion object {
        private const val KEY_FORWARD_TO_GEOMETRY = "forward_to_geometry_picker"

        /**
         * Edit the details for a new ("create") or existing ("edit") POI.
         *
         * @param poiId if NULL, a new POI will be created
         * @return a new instance in either edit or create mode
         */
        @JvmStatic
        fun newInstance(poiId: String?): EditPoiFragment {
            return create(poiId)
        }

        /**
         * Edit the details for a new ("create") or existing ("edit") POI.
         *
         * @param poiId if NULL, a new POI will be created
         * @param location optional initial location
         * @return a new instance in either edit or create mode
         */
        @JvmStatic
        fun create(poiId: String? = null, location: ApiLocation? = null): EditPoiFragment {
            val args = Bundle().apply {
                // The title switches between edit and create mode. ooi_id is written only when
                // editing, and the location is nested in an "initial_args" bundle under the key
                // "location".
                val titleRes = if (poiId != null) R.string.poi else R.string.poi_create
                putInt("module_title_id", titleRes)
                if (poiId != null) {
                    putString("ooi_id", poiId)
                }
                if (location != null) {
                    putBundle("initial_args", BundleUtils.put(Bundle(), "location", location))
                }
            }
            return EditPoiFragment().apply { arguments = args }
        }
    }

    override fun createViewModel(): EditOoiViewModel<Poi, Poi.Builder> {
        // The view model is scoped to this fragment, so the same PoiDetailViewModel survives
        // configuration changes.
        return ViewModelProvider(this).get(PoiDetailViewModel::class.java)
    }
}
