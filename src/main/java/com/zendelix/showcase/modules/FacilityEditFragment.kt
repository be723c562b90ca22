/*
 * Edits a facility through a view model. onCreateView wires a location-number field, a category
 * picker, details and signpost submodules and a child document editor. Every change from these
 * widgets and from the listener callbacks goes into the facility builder through viewModel.edit.
 * Loaded data comes back through onOoiLoaded, which refreshes the widgets and can open the point
 * picker once. The forwardToGeometryPicker flag is kept in the saved instance state so that this
 * automatic jump is not repeated after the fragment is recreated.
 */
package com.zendelix.showcase.modules

import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.transition.ChangeBounds
import android.transition.ChangeTransform
import android.transition.Fade
import android.transition.TransitionSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.FloatingLabelLayout
import com.zendelix.framework.views.SelectionButton
import com.zendelix.framework.views.ViewFinder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.DocumentDialogFragment as PdfDialogFragment
import com.zendelix.showcase.livedata.CategoryTreeLiveData.CategoryTreeType
import com.zendelix.showcase.viewmodel.CurrentUserViewModel
import com.zendelix.showcase.viewmodel.FacilityViewModel
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.content.category.FavoriteActivitiesFragment
import com.zendelix.showcase.content.details.ContentKind
import com.zendelix.showcase.content.details.DocumentEditFragment
import com.zendelix.showcase.content.details.DocumentEditFragment.DocumentAction
import com.zendelix.showcase.content.details.FacilityDetailsFragment
import com.zendelix.showcase.content.details.EditSignpostFragment as SignpostFragment
import com.zendelix.showcase.content.details.EditSignpostFragment.PoleDimension
import com.zendelix.showcase.content.details.EditSignpostFragment.PoleFootingPart
import com.zendelix.showcase.content.details.EditSignpostFragment.Listener as SignpostListener
import com.zendelix.showcase.framework.EditableTextWatcher
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.framework.membership.toBuilder
import com.zendelix.showcase.modules.GeometryPickerFragment.PickerType

class FacilityEditFragment : BaseEditOoiFragment<Facility, Facility.Builder>(),
    FavoriteActivitiesFragment.TreePickerListener,
    DocumentEditFragment.DocumentListener,
    FacilityDetailsFragment.FacilityDetailsListener,
    SignpostListener,
    GeometryPickerFragment.PickResultListener {

    companion object {

        /**
         * Creates a new fragment instance.
         *
         * @param ooiId Optional OOI ID.
         *
         * @return FacilityEditFragment instance
         */
        @JvmStatic
        fun newInstance(ooiId: String? = null): FacilityEditFragment {
            // The title resource is always stored, but ooi_id is put only when an id is given, so
            // a null id leaves that key out of the bundle.
            return FacilityEditFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.facilityLocation)

                    ooiId?.let {
                        putString("ooi_id", ooiId)
                    }
                }
            }
        }
    }

    private var locationNumberEdit: EditText? = null

    private var categoryButton: SelectionButton? = null

    private var signpostButton: SelectionButton? = null

    private var documentsFragment: DocumentEditFragment? = null

    /**
     * Starts true and is set to false after the first automatic jump to the geometry picker;
     * onCreate restores it from saved state so recreation does not reopen the picker.
     */
    private var forwardToGeometryPicker = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Shared-element enter and return both use this one set, so bounds and transform changes
        // run together for 250 ms in both directions.
        val transitionSet = TransitionSet()
            .setOrdering(TransitionSet.ORDERING_TOGETHER)
            .addTransition(ChangeBounds())
            .addTransition(ChangeTransform())
            .setDuration(250)

        sharedElementEnterTransition = transitionSet
        sharedElementReturnTransition = transitionSet

        enterTransition = Fade().addTarget(R.id.scroll_container)

        // With no saved state (first creation) the flag defaults to true; a non-null bundle
        // without the key would yield false from getBoolean.
        forwardToGeometryPicker = savedInstanceState?.getBoolean("forward_to_geometry_picker") ?: true
    }

    override fun createViewModel(): EditOoiViewModel<Facility, Facility.Builder> {
        // ViewModelProvider(this) scopes the facility model to this fragment, so it outlives view
        // recreation but not the fragment.
        return ViewModelProvider(this).get(FacilityViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The base class inflates getLayoutRes; each lookup below may return null and is handled
        // with safe calls.
        val viewFinder = ViewFinder(super.onCreateView(inflater, container, savedInstanceState))

        rightButton?.visibility = View.GONE
        locationNumberEdit = viewFinder.findEditText(R.id.edit_text_facility_location_number)
            ?.apply {
                // The 200-character limit matches the counter maximum on the floating label below,
                // so both need to change together.
                filters = arrayOf(InputFilter.LengthFilter(200))
            }

        (viewFinder.findView(R.id.edit_text_facility_location_number) as FloatingLabelLayout?)
            ?.apply {
                setCounterEnabled(true)
                setCounterMaxLength(200)
            }

        // Each text change writes the whole current string as locationNumber, so clearing the
        // field stores an empty string rather than null.
        registerTextWatcher(locationNumberEdit, object : EditableTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                viewModel.edit { builder, it -> with(builder) { locationNumber(editable.toString()) }}
            }
        })

        categoryButton = (viewFinder.findView(R.id.button_facility_category) as SelectionButton?)?.apply {
            setOnClickListener {
                val builder = FavoriteActivitiesFragment.builder()
                    .treeSource(CategoryTreeType.FACILITY_TREE)
                    .moduleTitle(resources.getString(R.string.choose_category))
                    .setSingleSelect(true)
                    .showAssumeButton(true)

                // Preselects the current category so the single-select picker opens with it
                // ticked; with no loaded value or no category nothing is preselected.
                viewModel.asLiveData().value?.category?.let { category ->
                    builder.preselectedIds(CollectionUtils.wrapInSet(category.id))
                }

                showSubmoduleFragment(builder.build())
            }
        }

        val facilityDetailsButton = viewFinder.findView(R.id.button_facility_details) as SelectionButton?
        facilityDetailsButton?.setOnClickListener {
            // Taps before a facility has loaded do nothing, because the live data value is still
            // null.
            viewModel.asLiveData().value?.let { facility ->
                showSubmoduleFragment(FacilityDetailsFragment.create(facility))
            }
        }

        signpostButton = (viewFinder.findView(R.id.button_facility_signpost) as SelectionButton?)?.apply {
            setOnClickListener {
                viewModel.asLiveData().value?.let { facility ->
                    showSubmoduleFragment(SignpostFragment.newInstance(facility))
                }
            }
        }

        // The tag lookup comes first so that after recreation the restored document editor is
        // reused instead of a second one being added.
        documentsFragment = childFragmentManager.findFragmentByTag("edit_documents_fragment") as? DocumentEditFragment

        // A new child editor is added only when a transaction may run, none exists yet and the
        // layout has the container view.
        if (canExecuteTransaction() && documentsFragment == null &&
            viewFinder.findView<View>(R.id.edit_documents_fragment_container) != null
        ) {
            documentsFragment = DocumentEditFragment.newInstance(getString(R.string.document))

            documentsFragment?.let {
                childFragmentManager.beginTransaction()
                    .replace(R.id.edit_documents_fragment_container, it, "edit_documents_fragment")
                    .commit()
            }
        }

        return viewFinder.root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Persists whether the automatic picker jump has already happened.
        outState.putBoolean("forward_to_geometry_picker", forwardToGeometryPicker)

        super.onSaveInstanceState(outState)
    }

    override fun onEditGeometry() {
        // Without a loaded facility there is no point to edit, so the call returns silently.
        val facility = viewModel.asLiveData().value ?: return

        GeometryPickerFragment.create(PickerType.POINT, facility.point)
            .also {
                // Setting this fragment as target lets the picker deliver its result to
                // onPickerResult here.
                it.setTargetFragment(this, 0)
            }
            .also {
                navigationDelegate.navigate(it, null)
            }
    }

    override fun onOoiLoaded(facility: Facility?) {
        facility?.let {
            // Only navigate to the geometry picker when the facility has no point yet
            // and the detail is not available.
            val navigateToGeometryPicker = it.point == null &&
                !viewModel.isDetailAvailable &&
                forwardToGeometryPicker

            // setTextIfNotFocused is used so that a refresh does not replace text in the field
            // while the user is editing it.
            TextViewUtils.setTextIfNotFocused(locationNumberEdit, it.locationNumber)
            categoryButton?.subText = it.category?.title
            // The signpost button shows only when the category id equals this exact string; any
            // other id or a missing category hides it.
            signpostButton?.visibility = if (it.category?.id == "4501") View.VISIBLE else View.GONE

            // The flag is cleared before onEditGeometry runs, so a later load that still has no
            // point (for example after leaving the picker without picking) does not open it again.
            if (navigateToGeometryPicker) {
                // Disable navigation after initial binding
                forwardToGeometryPicker = false

                onEditGeometry()
            }

            // The document list is pushed to the child editor on every load; if no child editor
            // was created this call is skipped.
            documentsFragment?.setDocuments(it.documents)
        }
    }

    override fun onPickerResult(fragment: GeometryPickerFragment, geoJson: GeoJson) {
        // Update geometry via view model
        viewModel.edit { builder, it -> with(builder) {
            // The picked point replaces the facility's point outright.
            point(geoJson.point)
        }}
    }

    override fun getDeleteMessageRes(): Int = R.string.alert_delete_facility_text

    override fun getSaveMessageRes(): Int = R.string.alert_facility_success_text

    override fun getLayoutRes(): Int = R.layout.layout_edit_facility

    override fun onTreesSelected(selectedCategories: List<CategoryTree>) {
        // The picker allows a single selection, and only an exact single selection is applied; an
        // empty selection leaves the current category unchanged.
        when (selectedCategories.size == 1) {
            true -> viewModel.edit { builder, it -> with(builder) {
                // Requires the chosen tree node to be a Category instance, since the cast throws
                // otherwise.
                category(selectedCategories[0] as Category)
            }}
            else -> Unit
        }
    }

    override fun onTextChanged(key: ContentKind, text: String) {
        when (key) {
            ContentKind.LONG -> viewModel.edit { builder, it -> with(builder) {
                // Only LONG text is applied: the current texts are copied into a builder, the long
                // text is replaced and the whole texts object is written back, so other text kinds
                // keep their values.
                val texts = it.getTexts().toBuilder()
                    .longText(text)
                    .build()

                texts(texts)
            }}
            else -> { /* Nothing is going on here */ }
        }
    }

    override fun onActivitiesChanged(activities: List<Category>) {
        // The list from the details submodule replaces the facility's activities as a whole.
        viewModel.edit { builder, it -> with(builder) { activities(activities) }}
    }

    override fun onPartSelected(key: PoleFootingPart, value: PlatformDataObject?) {
        viewModel.edit { builder, it -> with(builder) {
            // Pole type, mounting and footing live on the nested pole, so each of these branches
            // copies the pole, changes one field and puts it into a copy of signpostInfo;
            // reachability sits on signpostInfo itself. toBuilder is called on values that may be
            // null, so it has to accept a null receiver.
            val signpostInfo = it.getSignpostInfo()

            when (key) {
                PoleFootingPart.POLE -> {
                    signpostInfo(signpostInfo.toBuilder().pole(signpostInfo?.pole.toBuilder().poleType(value).build()).build())
                }
                PoleFootingPart.MOUNTING -> {
                    signpostInfo(signpostInfo.toBuilder().pole(signpostInfo?.pole.toBuilder().mountingType(value).build()).build())
                }
                PoleFootingPart.FOOTING -> {
                    signpostInfo(signpostInfo.toBuilder().pole(signpostInfo?.pole.toBuilder().footingType(value).build()).build())
                }
                PoleFootingPart.REACHABILITY -> {
                    signpostInfo(signpostInfo.toBuilder().reachabilityType(value).build())
                }
            }
        }}
    }

    override fun onDimensionChanged(key: PoleDimension, value: Int?) {
        viewModel.edit { builder, it -> with(builder) {
            val signpostInfo = it.getSignpostInfo()

            when (key) {
                PoleDimension.DIAMETER -> {
                    // A cleared dimension arrives as null and is stored as 0; for example,
                    // emptying the diameter field writes a diameter of 0.
                    signpostInfo(signpostInfo.toBuilder().pole(signpostInfo?.pole.toBuilder().diameter(value ?: 0).build()).build())
                }
                PoleDimension.LENGTH -> {
                    signpostInfo(signpostInfo.toBuilder().pole(signpostInfo?.pole.toBuilder().length(value ?: 0).build()).build())
                }
            }
        }}
    }

    override fun onDocumentPicked(fragment: DocumentEditFragment, uri: Uri) {
        viewModel.let {
            // Document upload works only with FacilityViewModel; with any other model the picked
            // URI is ignored.
            if (it !is FacilityViewModel) return

            val currentUserViewModel = CurrentUserViewModel.forFragment(this)

            // Waits for one current-user value, tied to the view lifecycle, before loading the
            // file at the URI; a null document ends the chain with no change.
            currentUserViewModel.observeOnce(safeViewLifecycleOwner) { user ->
                it.loadDocument(uri.toString()) { document ->
                    val d = document ?: return@loadDocument

                    // The title is the URI's last path segment, and author and source are copied
                    // from the user's meta; a missing user or meta leaves them null.
                    val uploadDocument = d.newBuilder()
                        // Set name
                        .title(uri.lastPathSegment)
                        // Add author meta
                        .meta(
                            Meta.builder()
                                .author(user?.meta?.author)
                                .source(user?.meta?.source)
                                .build()
                        )
                        .build()

                    it.addDocument(uploadDocument)
                }
            }
        }
    }

    override fun onDocumentAction(fragment: DocumentEditFragment, documentId: String, action: DocumentAction) {
        // Returns early when nothing is loaded, when the model is not a FacilityViewModel or when
        // no document has the given id.
        val current = viewModel.asLiveData().value ?: return
        val f = viewModel.let { if (it is FacilityViewModel) it else return }
        val d = current.getDocuments()?.firstOrNull { it.id == documentId } ?: return

        when (action) {
            DocumentAction.REMOVE -> f.removeDocument(d)
            // VIEW opens the matched document in a dialog under a fixed tag, while REMOVE hands it
            // to the view model.
            DocumentAction.VIEW -> showIfAbsent(PdfDialogFragment.newInstance(d), "pdf_dialog_fragment")
        }
    }
}
