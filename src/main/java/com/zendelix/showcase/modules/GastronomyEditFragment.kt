/*
 * Backs the edit screen for a Gastronomy: widgets write into the view model through edit lambdas,
 * and each object the view model delivers comes back through onOoiLoaded to refresh those widgets.
 * The category is chosen in a tree picker sub-fragment whose result arrives in onTreesSelected.
 * The point is chosen in a geometry picker whose result arrives in onPickerResult. A flag, saved
 * across recreation, lets the geometry picker open automatically at most once for a gastronomy
 * that has no point yet.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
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
import com.zendelix.framework.views.ViewFinder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.viewmodel.GastronomyViewModel
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.content.category.FavoriteActivitiesFragment
import com.zendelix.showcase.framework.EditableTextWatcher
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.membership.toBuilder
import com.zendelix.showcase.framework.views.LoadingStateView

/**
 * A fragment to edit a [Gastronomy] instance.
 */
class GastronomyEditFragment : BaseEditOoiFragment<@JvmSuppressWildcards Gastronomy, Gastronomy.Builder>(),
    FavoriteActivitiesFragment.TreePickerListener,
    GeometryPickerFragment.PickResultListener {

    /**
     * Set in onCreateView and used with safe calls throughout, since each lookup may yield null.
     */
    private var editText: EditText? = null
    private var categoryButton: SelectionButton? = null
    private var publishSwitch: Switch? = null

    /**
     * After closing the geometry picker, the user returns here. We don't want to open it right
     * away in that situation...
     */
    private var forwardToGeometryPicker = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // One transition set serves both the shared-element enter and return animations, running
        // bounds and transform changes together over 250 ms.
        val sharedElementTransition = TransitionSet()
            .setOrdering(TransitionSet.ORDERING_TOGETHER)
            .addTransition(ChangeBounds())
            .addTransition(ChangeTransform())
            .setDuration(250)

        sharedElementEnterTransition = sharedElementTransition
        sharedElementReturnTransition = sharedElementTransition

        // Only the scroll container fades in; other views appear without this fade.
        enterTransition = Fade().addTarget(R.id.scroll_container)

        // On a first start savedInstanceState is null and the flag stays true; after recreation it
        // takes the value written in onSaveInstanceState.
        forwardToGeometryPicker = savedInstanceState?.getBoolean("forward_to_geometry_picker") ?: true
    }

    override fun createViewModel(): EditOoiViewModel<@JvmSuppressWildcards Gastronomy, Gastronomy.Builder> {
        // The view model is scoped to this fragment, so it survives recreation along with the
        // edited data.
        return ViewModelProvider(this).get(GastronomyViewModel::class.java)
    }

    override fun getLayoutRes(): Int {
        return R.layout.layout_edit_gastronomy
    }

    override fun getResetMessageRes(): Int {
        return R.string.alert_reset_generic
    }

    override fun getDeleteMessageRes(): Int {
        return R.string.alert_delete_text
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewFinder = ViewFinder(super.onCreateView(inflater, container, savedInstanceState))

        // The right button supplied by the base layout is not used on this screen.
        rightButton?.visibility = View.GONE

        // Text
        editText = viewFinder.find(R.id.edit_text_gastronomy) as EditText?

        registerTextWatcher(editText, object : EditableTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                // Every text change writes the same string as both long text and teaser text,
                // building the texts from the current data's texts so only the long text is
                // replaced there.
                viewModel.edit { builder, currentData ->
                    builder.texts(currentData.texts.toBuilder().longText(editable.toString()).build()).teaserText(editable.toString())
                }
            }
        })

        // Category
        categoryButton = viewFinder.find(R.id.button_gastronomy_category) as SelectionButton?
        categoryButton?.setOnClickListener {
            // The picker is limited to the gastronomy category tree and allows one selection.
            val fragmentBuilder = FavoriteActivitiesFragment.builder()
                .treeSource(CategoryTreeLiveData.CategoryTreeType.GASTRONOMY_TREE)
                .moduleTitle(resources.getString(R.string.choose_category))
                .setSingleSelect(true)
                .showAssumeButton(true)

            // The current category's id is preselected; with no category nothing is preselected.
            viewModel.ooi.value?.category?.let { currentCategory ->
                fragmentBuilder.preselectedIds(CollectionUtils.wrapInSet(currentCategory.id))
            }

            showSubmoduleFragment(fragmentBuilder.build())
        }

        // Community
        publishSwitch = viewFinder.find(R.id.switch_publish) as Switch?
        registerCheckedListener(publishSwitch, createPublishSwitchListener())

        // The publish switch and its header are shown only when both the community and DMS flags
        // are true.
        if (!resources.getBoolean(R.bool.community__enabled) || !resources.getBoolean(R.bool.dms__enabled)) {
            publishSwitch?.visibility = View.GONE
            viewFinder.find<View>(R.id.header_community)?.visibility = View.GONE
        }

        return viewFinder.root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved so a recreated fragment does not open the geometry picker again after it already
        // opened once.
        outState.putBoolean("forward_to_geometry_picker", forwardToGeometryPicker)

        super.onSaveInstanceState(outState)
    }

    override fun onEditGeometry() {
        // Without a loaded object there is no current point to pass, so nothing opens.
        val gastronomy = viewModel.ooi.value ?: return
        val geometryPickerFragment = GeometryPickerFragment.create(GeometryPickerFragment.PickerType.POINT, gastronomy.point)
        // This fragment is set as target so the picker can deliver its result to onPickerResult.
        geometryPickerFragment.setTargetFragment(this, 0)
        navigationDelegate.navigate(
            geometryPickerFragment,
            null
        )
    }

    override fun applyPermissions(permissions: Set<Permission>) {
        super.applyPermissions(permissions)

        // The switch is enabled only when the granted permissions include PUBLISH.
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    override fun onOoiLoaded(gastronomy: Gastronomy?) {
        if (gastronomy == null) return

        val aGeometry = gastronomy.point
        // A new gastronomy without a point: open the geometry picker right away
        val openGeometryPicker = aGeometry == null && !viewModel.isDetailAvailable && forwardToGeometryPicker
        // The busy state is shown because the geometry picker is about to open at the end of this
        // method.
        if (openGeometryPicker) {
            setLoadingState(LoadingStateView.LoadingState.BUSY)
        }

        // Text is not overwritten while the field has focus, so the user's typing is kept when
        // edits echo back.
        TextViewUtils.setTextIfNotFocused(editText, gastronomy.texts?.long)

        categoryButton?.subText = gastronomy.category?.title

        // Checked only for the PUBLISHED workflow state; a null meta leaves it unchecked.
        publishSwitch?.isChecked = gastronomy.meta?.workflow == Meta.WorkflowState.PUBLISHED
        if (resources.getBoolean(R.bool.dms__enabled)) {
            // For content the user does not own, PUBLISH must be in the object's own permissions;
            // a null meta or permission set disables the switch.
            if (!RepositoryManager.instance(requireContext()).utils().isOwnedContent(gastronomy)) {
                publishSwitch?.isEnabled = gastronomy.meta?.permissions?.contains(Permission.PUBLISH) ?: false
            }
        }

        if (openGeometryPicker) {
            // Cleared before navigating: if the user leaves the picker without choosing, the point
            // is still null, but the next onOoiLoaded call will not reopen it.
            forwardToGeometryPicker = false
            onEditGeometry()
        }
    }

    override fun onPickerResult(geometryPickerFragment: GeometryPickerFragment, geoJson: GeoJson) {
        // Only the point of the picked geometry is stored.
        viewModel.edit { builder, _ ->
            builder.point(geoJson.point)
        }
    }

    override fun onTreesSelected(selectedCategories: List<CategoryTree>) {
        // The picker is opened with single select, and only a selection of exactly one category is
        // applied; zero or several leave the current category unchanged.
        if (selectedCategories.size == 1) {
            // Assumes the selected tree node is a Category; the cast fails otherwise.
            viewModel.edit { builder, _ ->
                builder.category(selectedCategories[0] as Category)
            } // Single select
        }
    }

    companion object {

        /**
         * Factory for [GastronomyEditFragment].
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(ooiId: String?, location: ApiLocation? = null): GastronomyEditFragment {
            // For example, newInstance(null) gets the poi_create title and no ooi_id, while
            // newInstance with an id gets the poi title and that id.
            val args = Bundle()
            args.putInt("module_title_id", if (ooiId != null) R.string.poi else R.string.poi_create)
            if (ooiId != null) {
                args.putString("ooi_id", ooiId)
            }
            if (location != null) {
                // The location is stored under "location" inside a nested "initial_args" bundle
                // and is omitted when null.
                args.putBundle("initial_args", BundleUtils.put(Bundle(), "location", location))
            }
            val gastronomyEditFragment = GastronomyEditFragment()
            gastronomyEditFragment.arguments = args
            return gastronomyEditFragment
        }

    }

}
