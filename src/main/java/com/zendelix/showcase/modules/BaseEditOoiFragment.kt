/*
 * Base screen for editing a detailed ooi through an EditOoiViewModel. Subclasses supply the view
 * model, a custom content layout and callbacks, and this class builds the shared frame around
 * them: toolbar, optional static map, title field, images section and bottom buttons. Typed edits
 * go from registered text watchers and checked listeners into viewModel.edit. Each value the view
 * model emits repopulates the views while those watchers are detached, so the repopulation is not
 * fed back as an edit. Every save path flushes pending watchers first, and navigation events from
 * the view model are routed to overridable close, preview and geometry callbacks.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.location.Location
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.viewmodel.CurrentUserViewModel
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.content.details.EditImagesFragment
import com.zendelix.showcase.content.gallery.ImageGalleryFragment
import com.zendelix.showcase.content.gallery.ImageViewerFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.EditableTextWatcher
import com.zendelix.showcase.framework.Logger
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.animation.TransitionUtils
import com.zendelix.showcase.framework.animation.TranslateBottomBehavior
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.framework.membership.toApiLocation
import com.zendelix.showcase.framework.membership.toBuilder
import com.zendelix.showcase.framework.navigation.showCommunityDialog
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.icon.FeatureFactory

/**
 * T is the detailed model type and V its builder. Subclasses must implement createViewModel,
 * onOoiLoaded, onEditGeometry and getLayoutRes, and may override the open label, visibility and
 * lifecycle hooks.
 */
abstract class BaseEditOoiFragment<T : OoiDetailed, V : OoiDetailedBuilder<V, T>> : NavigationRequest(),
    EditImagesFragment.Listener,
    BaseFragment.OnSubmoduleClosedListener,
    AlertDialogFragment.OnButtonClickListener,
    ImageLicenseFragment.ImageChangeListener {

    // A view model maintaining the model object
    protected lateinit var viewModel: EditOoiViewModel<T, V>

    // Caution: must not be used before onCreate()
    protected lateinit var formatter: FormatterFactory

    /**
     * View references are assigned in onCreateView and are nullable because each lookup in the
     * inflated layout may return null. Every use goes through a safe call.
     */
    private var loadingStateView: LoadingStateView? = null
    private var toolbar: Toolbar? = null
    private var contentContainer: ViewGroup? = null
    private var buttonLayoutBottom: ViewGroup? = null
    /**
     * Set only when the static map is enabled and a fragment transaction was possible; otherwise
     * it stays null and the map update in the observer is skipped.
     */
    protected var mapFragment: MapBoxFragment? = null
        private set
    private var staticMapEditButton: Button? = null
    private var titleEdit: EditText? = null
    private var deleteButton: Button? = null
    protected var leftButton: Button? = null
        private set
    protected var rightButton: Button? = null
        private set
    private var imagesFragment: EditImagesFragment? = null

    /**
     * Maps each EditText to its delayed watcher. Registering only stores the pair; the watcher is
     * first attached after the first emission of the view model, detached around every
     * repopulation, and the map is cleared in onDestroyView. The map is created in onCreate, so
     * registering before onCreate would fail on the uninitialized lateinit.
     */
    private lateinit var textWatchers: MutableMap<EditText, EditableTextWatcher>
    /**
     * Same scheme as textWatchers for switches and checkboxes: a stored listener is removed with
     * setOnCheckedChangeListener(null) during repopulation and set again afterwards.
     */
    private lateinit var compoundButtonListeners: MutableMap<CompoundButton, CompoundButton.OnCheckedChangeListener>

    // Customizable properties

    protected open fun isStaticMapEnabled(): Boolean = true

    /**
     * Must run before onCreateView, because viewModel, the two listener maps and formatter are all
     * created here.
     */
    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        val ooiId = args?.getString(ARG_OOI_ID)

        // Only an existing item (non-null id) on first creation is added to the recently viewed
        // basket, so recreation with saved state does not add it again. The async(null) call
        // passes no result listener.
        if (ooiId != null && savedInstanceState == null && isTrackRecentlyViewed()) {
            RepositoryManager.instance(requireContext()).baskets
                .updateItems(
                    BasketsRepository.BasketId.RECENTLY_VIEWED.localId,
                    BasketsRepository.Utils.BasketOp.ADD,
                    ooiId
                ).async(null)
        }

        viewModel = createViewModel()
        // The id is null for a new item. The view model then starts from the optional initial
        // options bundle instead of loading a stored item.
        viewModel.initialize(ooiId, args?.getBundle(ARG_INITIAL_OPTIONS))
        textWatchers = HashMap()
        compoundButtonListeners = HashMap()
        formatter = FormatterFactory.of(requireContext())
    }

    @CallSuper
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The shared shell layout; the subclass layout is inflated into its custom container
        // further down.
        val layout = LayoutHolder.inflate(R.layout.fragment_edit_ooi_module, inflater, container)

        toolbar = layout.findView(R.id.toolbar) as Toolbar?
        setupToolbar(toolbar)
        // Toolbar navigation behaves like back: it shows the discard dialog when
        // viewModel.isLoading is true and only closes directly otherwise.
        toolbar?.setNavigationOnClickListener {
            if (!showDiscardDialogIfDirty()) {
                onClose()
            }
        }

        // If the static map is disabled or no transaction can run now, the whole static map block
        // is hidden, including its edit button.
        if (isStaticMapEnabled() && canExecuteTransaction(this)) {
            mapFragment = MapBoxFragment.newInstance(false)?.also {
                childFragmentManager.beginTransaction()
                    .replace(R.id.static_map_fragment_container, it, "map_box_fragment")
                    .commit()
            }
            staticMapEditButton = layout.findView(R.id.static_map_button_edit) as Button?
            staticMapEditButton?.setText(requireContext().getString(getEditButtonLabelRes()))
            staticMapEditButton?.setOnClickListener {
                // Pending delayed text is pushed into the model before saving, otherwise the last
                // characters typed before the tap could be missing from the saved item.
                flushPendingWatchers()
                viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.EDIT_GEOMETRY)
            }
        } else {
            layout.findView<View>(R.id.static_map_layout)?.apply {
                visibility = View.GONE
            }
        }

        loadingStateView = layout.findView(R.id.loading_state) as LoadingStateView?
        contentContainer = layout.findView(R.id.content_container) as ViewGroup?
        contentContainer?.visibility = View.INVISIBLE
        buttonLayoutBottom = layout.findView(R.id.button_layout_bottom) as ViewGroup?
        buttonLayoutBottom?.visibility = View.INVISIBLE
        titleEdit = layout.findEditText(R.id.edit_title)
        val titleLayout = layout.findView<View>(R.id.edit_title)
        if (isTitleVisible()) {
            titleLayout?.visibility = View.VISIBLE
            // Each title change replaces the builder title with the full current text, not a diff.
            registerTextWatcher(
                titleEdit,
                object : EditableTextWatcher() {
                    override fun onTextChanged(editableText: Editable) {
                        viewModel.edit { builder, _ -> builder.title(editableText.toString()) }
                    }
                }
            )
        } else {
            (titleLayout?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                topMargin = 0
            }?.let {
                titleLayout?.layoutParams = it
            }
            titleLayout?.visibility = View.GONE
        }

        // Distinguishes editing an existing item (id present) from creating a new one.
        val hasOoiId = arguments?.getString(ARG_OOI_ID) != null
        deleteButton = layout.findView(R.id.button_delete) as Button?
        deleteButton?.setOnClickListener {
            // A dialog is shown for an existing item, or for a new item while viewModel.isLoading
            // is true. For example, a new item with isLoading false is simply cancelled via
            // onCancelled, with no dialog.
            if (hasOoiId || viewModel.isLoading) {
                // Existing items get the delete message and a delete title; new items get the
                // reset message and no title.
                @StringRes val messageRes: Int = if (hasOoiId) getDeleteMessageRes() else getResetMessageRes()
                val builder = AlertDialogFragment.builder()
                    .setMessage(getString(messageRes))
                    .setPositiveButton(getString(R.string.yes))
                    .setNegativeButton(getString(R.string.no))
                    .apply {
                        if (hasOoiId) {
                            setTitle(getString(getDeleteLabelRes()))
                        }
                    }
                showIfAbsent(builder.build(), "delete_dialog")
            } else {
                onCancelled()
            }
        }
        // For a new item the button reads "discard" and stays visible; for an existing one
        // isDeleteVisible decides.
        if (hasOoiId) {
            deleteButton?.visibility = if (isDeleteVisible()) View.VISIBLE else View.GONE
        } else {
            deleteButton?.setText(R.string.discard)
        }

        // Both bottom buttons flush pending text and then save. Left asks for CLOSE_SAVED and
        // right for PREVIEW, and the resulting navigation event comes back through
        // getNavigationEvents.
        leftButton = layout.findView(R.id.button_left) as Button?
        leftButton?.setOnClickListener {
            flushPendingWatchers()
            viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.CLOSE_SAVED)
        }
        rightButton = layout.findView(R.id.button_right) as Button?
        rightButton?.setOnClickListener {
            flushPendingWatchers()
            viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.PREVIEW)
        }

        // With the community flag off, the images container is hidden.
        if (!resources.getBoolean(R.bool.community__enabled)) {
            layout.findView<View>(R.id.edit_images_fragment_container)?.apply {
                visibility = View.GONE
            }
        }

        // Custom content
        (layout.findView(R.id.custom_content_container) as ViewGroup?).also {
            // The subclass layout is attached to the custom container here, so its views exist
            // before subclasses register watchers in their own onCreateView.
            inflater.inflate(getLayoutRes(), it)
        }

        // After recreation the child manager may already hold the images fragment under its tag;
        // reusing it prevents adding a second one.
        imagesFragment = (childFragmentManager.findFragmentByTag(EDIT_IMAGES_FRAGMENT_TAG) as? EditImagesFragment)

        if (canExecuteTransaction(this) && imagesFragment == null) {
            val container = layout.findView<View>(R.id.edit_images_fragment_container)
            if (container != null) {
                imagesFragment = EditImagesFragment.newInstance(getString(R.string.media))?.also {
                    childFragmentManager.beginTransaction()
                        .replace(R.id.edit_images_fragment_container, it, EDIT_IMAGES_FRAGMENT_TAG)
                        .commit()
                }
            }
        }

        return layout.root
    }

    /**
     * Watchers are detached before the views go away, so pending debounced edits are delivered now
     * and none runs after destruction.
     */
    override fun onDestroyView() {
        detachWatchers()
        // Clearing drops the watchers bound to the destroyed views; the next onCreateView
        // registers fresh ones for the new views.
        textWatchers.clear()
        compoundButtonListeners.clear()
        super.onDestroyView()
    }

    /**
     * Has an effect only when the bottom bar sits in a CoordinatorLayout; a false argument removes
     * any behavior.
     */
    protected fun setBottomBehavior(translate: Boolean) {
        (buttonLayoutBottom?.layoutParams as? CoordinatorLayout.LayoutParams)?.apply {
            behavior = if (translate) {
                TranslateBottomBehavior()
            } else {
                null
            }
        }
    }

    /**
     * Content and buttons are visible only in the two IDLE states; BUSY and ERRONEOUS states hide
     * both and leave the loading view in front.
     */
    protected fun setLoadingState(state: LoadingState) {
        loadingStateView?.setState(state)

        when (state) {
            LoadingState.IDLE, LoadingState.IDLE_MESSAGE -> {
                contentContainer?.visibility = View.VISIBLE
                buttonLayoutBottom?.visibility = View.VISIBLE
            }
            LoadingState.BUSY, LoadingState.BUSY_MESSAGE -> {
                contentContainer?.visibility = View.INVISIBLE
                buttonLayoutBottom?.visibility = View.INVISIBLE
            }
            LoadingState.ERRONEOUS, LoadingState.ERRONEOUS_MESSAGE -> {
                contentContainer?.visibility = View.INVISIBLE
                buttonLayoutBottom?.visibility = View.INVISIBLE
                loadingStateView?.setMessage(context?.getString(R.string.action_try_reload))
                // In the error state, tapping reload calls viewModel.stop().
                loadingStateView?.setOnReloadClickListener {
                    viewModel.stop()
                }
            }
        }
    }

    @CallSuper
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Busy until the view model emits, since the shell was inflated with content hidden.
        setLoadingState(LoadingState.BUSY)
        viewModel.asLiveData().observe(
            safeViewLifecycleOwner,
            Observer { ooi ->
                detachWatchers()

                // A null value shows the error state only if nothing unsaved exists; with unsaved
                // changes the current views are left as they are. onOoiLoaded is called in both
                // cases.
                if (ooi != null) {
                    setLoadingState(LoadingState.IDLE)

                    // A null or blank title keeps the previous toolbar title, for example while a
                    // new item has no title yet.
                    toolbar?.title = ooi.title.takeUnless { it.isNullOrBlank() } ?: toolbar?.title
                    TextViewUtils.setTextIfNotFocused(titleEdit, ooi.title)
                    // Once the map can be used, its layers are cleared and the item's detailed
                    // layer is added when FeatureFactory returns features; the layers are applied,
                    // then the map zooms to the item.
                    mapFragment?.onMapInteractionReady(object : ResultListener<MapBoxFragment.MapInteraction> {
                        override fun onResult(result: MapBoxFragment.MapInteraction?) {
                            val mapInteraction = result ?: return
                            val layers = mapInteraction.createSnapshot().cleared()
                            FeatureFactory.create(requireContext(), ooi)?.run {
                                layers.addDetailedLayer(ooi, this)
                            }
                            mapInteraction.applySnapshot(layers)
                            mapInteraction.zoomTo(ooi, false)
                        }
                    })
                    imagesFragment?.setImages(ooi.images)
                    // Runs before applyPermissions below, so a missing UPDATE permission can still
                    // disable this button afterwards.
                    leftButton?.isEnabled = viewModel.isLoading || viewModel.isDetailAvailable
                } else if (!viewModel.hasUnsavedChanges) {
                    setLoadingState(LoadingState.ERRONEOUS)
                }
                onOoiLoaded(ooi)

                // Permissions apply only with the DMS flag on and for content the repository does
                // not count as owned. Null meta yields an empty set, which disables delete, save
                // and geometry edit.
                if (
                    ooi != null &&
                    resources.getBoolean(R.bool.dms__enabled) &&
                    !RepositoryManager.instance(requireContext()).utils().isOwnedContent(ooi)
                ) {
                    val permissions = ooi.meta?.permissions.orEmpty()
                    applyPermissions(permissions)
                }

                // Watchers are reattached only after every view, including the subclass views in
                // onOoiLoaded, has been filled.
                attachWatchers()
            }
        )

        // Null events are ignored; each event is passed to onNavigationEvent.
        viewModel.getNavigationEvents().observe(
            safeViewLifecycleOwner,
            Observer { navigationEvent ->
                navigationEvent?.let { onNavigationEvent(it) }
            }
        )
    }

    protected open fun onNavigationEvent(navigationEvent: EditOoiViewModel.NavigationEvent) {
        // The keyboard is hidden for every event, including those that are only logged.
        hideKeyboard()
        when (navigationEvent) {
            EditOoiViewModel.NavigationEvent.CLOSE_SAVED -> onSaved()
            EditOoiViewModel.NavigationEvent.CLOSE_DELETED -> onDeleted()
            EditOoiViewModel.NavigationEvent.PREVIEW -> onPreview()
            EditOoiViewModel.NavigationEvent.EDIT_GEOMETRY -> onEditGeometry()
            else -> Logger.log(
                javaClass.name,
                "Skip navigation event: $navigationEvent"
            )
        }
    }

    /**
     * A null EditText is ignored. Registering again for the same EditText replaces the earlier
     * watcher.
     */
    protected fun registerTextWatcher(editText: EditText?, delayedTextWatcher: EditableTextWatcher) {
        editText?.also {
            textWatchers[it] = delayedTextWatcher
        }
    }

    protected fun registerCheckedListener(
        button: CompoundButton?,
        listener: CompoundButton.OnCheckedChangeListener
    ) {
        button?.also {
            compoundButtonListeners[it] = listener
        }
    }

    /**
     * Lacking DELETE disables the delete button; lacking UPDATE disables both saving and the
     * geometry edit.
     */
    protected open fun applyPermissions(permissions: Set<Permission>) {
        deleteButton?.isEnabled = permissions.contains(Permission.DELETE)
        leftButton?.isEnabled = permissions.contains(Permission.UPDATE)
        staticMapEditButton?.isEnabled = permissions.contains(Permission.UPDATE)
    }

    // Life cycle methods
    protected open fun onSaved() {
        // Toast first, then back; subclasses overriding this must navigate themselves.
        Toast.makeText(context, getSaveMessageRes(), Toast.LENGTH_SHORT).show()
        navigateBack()
    }

    protected open fun onCancelled() {
        navigateBack()
    }

    protected open fun onClose() {
        navigateBack()
    }

    protected open fun onDeleted() {
        navigateBack()
    }

    protected open fun onPreview() {
        // Uses the latest value held by the live data and does nothing while it is null. The cast
        // assumes the detailed type is also an OoiSnippet.
        val ooi = viewModel.asLiveData().value
        if (ooi != null) {
            hideKeyboard()
            navigationDelegate()!!
                .navigate(
                    ContentRequests.forSnippet(ooi as OoiSnippet, ContentRequests.Mode.PREVIEW),
                    null
                )
        }
    }

    /**
     * Pops the entry that showSubmoduleFragment added to the child back stack.
     */
    override fun onSubmoduleClosed(fragment: BaseFragment) {
        if (!canExecuteTransaction(this)) {
            return
        }
        childFragmentManager.popBackStack()
    }

    override fun onBackPressed(): Boolean {
        // Handling by super comes first; otherwise back either shows the discard dialog or closes.
        // It always returns true, so back is always consumed here.
        if (super.onBackPressed()) {
            return true
        }

        if (showDiscardDialogIfDirty()) return true

        onClose()

        return true
    }

    /**
     * viewModel.isLoading is the flag that triggers the dialog. Yes saves and closes, No cancels,
     * and the neutral Cancel only dismisses, because onClick2 has no branch for it.
     */
    private fun showDiscardDialogIfDirty(): Boolean = if (viewModel.isLoading) {
        val dialog = AlertDialogFragment.builder()
            .setMessage(context?.getString(R.string.alert_discard_changes))
            .setPositiveButton(getString(R.string.yes))
            .setNeutralButton(getString(R.string.cancel))
            .setNegativeButton(getString(R.string.no))
            .build()
        showIfAbsent(dialog, "discard_dialog")
        true
    } else {
        false
    }

    /**
     * Dialogs are told apart by the tags given to showIfAbsent. Both checks run, but a fragment
     * matches at most one tag.
     */
    override fun onClick2(fragment: AlertDialogFragment, which: Int) {
        if (fragment.tag == "delete_dialog") {
            fragment.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Only the positive answer deletes; the negative answer just dismisses.
                viewModel.deleteItem()
            }
        }

        if (fragment.tag == "discard_dialog") {
            fragment.dismiss()
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // The same flush-then-save sequence as the left button, so answering Yes keeps
                    // text typed just before pressing back.
                    flushPendingWatchers()
                    viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.CLOSE_SAVED)
                }
                DialogInterface.BUTTON_NEGATIVE -> onCancelled()
            }
        }
    }

    override fun onImagesLoaded(fragment: EditImagesFragment) = Unit

    override fun onImageFileSelected(fragment: EditImagesFragment, uri: Uri, location: Location?) {
        // The picked file first becomes a draft image of the item, which is then found by its uri
        if (!viewModel.hasImageFile(uri.toString())) {
            // If the file is not yet a draft image, it is added and this method runs again from
            // the callback, provided the fragment is still added. The second pass finds the file
            // and continues below.
            viewModel.addImageFile(uri.toString()) { if (isAdded) onImageFileSelected(fragment, uri, location) }
            return
        }
        // Waits for one current-user value. The image found by uri gets the picked location,
        // author and source from the user's meta (null when there is no user) and the gallery
        // relation. If no image matches, nothing is added.
        CurrentUserViewModel.forFragment(this).observeOnce(safeViewLifecycleOwner) { user ->
            viewModel.findImage(uri.toString()) { image ->
                if (image == null) return@findImage

                viewModel.addImage(
                    image.newBuilder()
                        .point(location?.toApiLocation())
                        .meta(
                            Meta.builder()
                                .author(user?.meta?.author)
                                .source(user?.meta?.source)
                                .build()
                        )
                        .addRelation(ImageSnippet.Relation.IS_GALLERY)
                        .build()
                )
            }
        }
    }

    override fun onImageAction(fragment: EditImagesFragment, imageId: String, action: EditImagesFragment.ImageAction) {
        // Stale actions are ignored when no item is loaded or the id is no longer among its
        // images.
        val ooi = viewModel.asLiveData().value ?: return
        val image = ooi.images?.find { it.id == imageId } ?: return

        when (action) {
            EditImagesFragment.ImageAction.VIEW -> {
                ooi.images?.also { images ->
                    val fragment = if (images.size == 1) {
                        ImageViewerFragment.newInstance(images)
                    } else {
                        ImageGalleryFragment.newInstance(images)
                    }
                    navigationDelegate()!!
                        .navigate(
                            fragment,
                            imagesFragment?.selectedImageIds()
                        )
                }
            }
            EditImagesFragment.ImageAction.EDIT -> {
                // The license editor opens as a submodule once the current user is known, with the
                // user passed as a possibly null snippet.
                CurrentUserViewModel.forFragment(this).observeOnce(safeViewLifecycleOwner) { user ->
                    showSubmoduleFragment(
                        ImageLicenseFragment.newInstance(
                            user as UserSnippet?,
                            getString(R.string.edit_image),
                            image
                        )
                    )
                }
            }
            EditImagesFragment.ImageAction.REMOVE -> {
                viewModel.removeImage(image)
            }
            EditImagesFragment.ImageAction.SET_PRIMARY -> {
                // The cover is set from a copy of the image that carries the IS_PRIMARY relation.
                viewModel.setCoverImage(
                    image.newBuilder()
                        .addRelation(ImageSnippet.Relation.IS_PRIMARY)
                        .build()
                )
            }
        }
    }

    override fun onImageChanged(image: Image) {
        // Called by the license editor with the changed image, which is handed to the view model's
        // addImage.
        viewModel.addImage(image)
    }

    /**
     * Pending delayed text changes are flushed into the model before the views are repopulated, so
     * an edit of another field (or a save, which flushes one field after the other) keeps them.
     */
    private fun detachWatchers() {
        flushPendingWatchers()

        for ((editText, delayedTextWatcher) in textWatchers) {
            editText.removeTextChangedListener(delayedTextWatcher)
        }

        // Listeners are only unset on the buttons and stay in the map for attachWatchers.
        for ((compoundButton, _) in compoundButtonListeners) {
            compoundButton.setOnCheckedChangeListener(null)
        }
    }

    private fun attachWatchers() {
        // Anything still pending is cancelled before reattaching, so only changes made after this
        // point reach the model.
        cancelPendingWatchers()

        for ((editText, delayedTextWatcher) in textWatchers) {
            editText.addTextChangedListener(delayedTextWatcher)
        }

        for ((compoundButton, onCheckedChangeListener) in compoundButtonListeners) {
            compoundButton.setOnCheckedChangeListener(onCheckedChangeListener)
        }
    }

    private fun cancelPendingWatchers() {
        for (delayedTextWatcher in textWatchers.values) {
            delayedTextWatcher.cancel()
        }
    }

    /**
     * Delivers every pending delayed change now. Every save path above calls it before
     * saveAndNavigate, and so does the repopulation in detachWatchers.
     */
    protected fun flushPendingWatchers() {
        for (delayedTextWatcher in textWatchers.values) {
            delayedTextWatcher.flush()
        }
    }

    protected fun showSubmoduleFragment(fragment: BaseFragment) {
        // Skipped when no transaction can run now, so the request is dropped rather than queued.
        if (!canExecuteTransaction(this)) {
            return
        }

        hideKeyboard()
        // Both enter and exit slide from the end edge.
        fragment.enterTransition =
            TransitionUtils.createSlideTransition(context, Gravity.END)
        fragment.exitTransition =
            TransitionUtils.createSlideTransition(context, Gravity.END)

        // Added to the back stack so that onSubmoduleClosed or back can pop it again.
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container_sub_module, fragment, "submodule_fragment")
            .addToBackStack("submodule_fragment")
            .commit()
    }

    /**
     * validate returns a message to reject a toggle, or null to accept it; without validate every
     * toggle is accepted once a user is present.
     */
    protected fun createPublishSwitchListener(
        validate: (() -> String?)? = null
    ): CompoundButton.OnCheckedChangeListener {
        return PublishSwitchListener(validate)
    }

    /**
     * Creates the view model.
     */
    protected abstract fun createViewModel(): EditOoiViewModel<T, V>

    /**
     * Callback for when the ooi was loaded.
     *
     * @param ooi the loaded model object
     */
    protected abstract fun onOoiLoaded(ooi: T?)

    /**
     * Callback to edit the geometry of this model object
     */
    protected abstract fun onEditGeometry()

    @LayoutRes
    protected abstract fun getLayoutRes(): Int

    @StringRes
    protected open fun getEditButtonLabelRes(): Int = R.string.edit_btn

    @StringRes
    protected open fun getDeleteLabelRes(): Int = R.string.delete

    @StringRes
    protected open fun getDeleteMessageRes(): Int = R.string.alert_delete_text

    @StringRes
    protected open fun getResetMessageRes(): Int = R.string.alert_reset_generic

    @StringRes
    protected open fun getSaveMessageRes(): Int = R.string.alert_save_text

    protected open fun isDeleteVisible(): Boolean = true

    protected open fun isTitleVisible(): Boolean = true

    protected open fun isTrackRecentlyViewed(): Boolean = true

    /**
     * Checked maps to PUBLISHED and unchecked to NEW. Each toggle waits for one current-user value
     * before acting.
     */
    private inner class PublishSwitchListener(
        private val validate: (() -> String?)?
    ) : CompoundButton.OnCheckedChangeListener {

        override fun onCheckedChanged(buttonView: CompoundButton?, published: Boolean) {
            val workflowState = if (published) Meta.WorkflowState.PUBLISHED else Meta.WorkflowState.NEW

            CurrentUserViewModel.forFragment(this@BaseEditOoiFragment).observeOnce(
                safeViewLifecycleOwner,
                PublishSwitchObserver<T>(buttonView, published, workflowState)
            )
        }

        private inner class PublishSwitchObserver<T>(
            private val buttonView: CompoundButton?,
            private val isChecked: Boolean,
            private val workflowState: Meta.WorkflowState
        ) : Observer<User?> {

            /**
             * With a user, a failed validation reverts the switch and shows the message; a passing
             * one writes the workflow state into the item's meta.
             */
            override fun onChanged(user: User?) {
                if (user != null) {
                    val validationMessage = validate?.invoke()

                    if (validationMessage != null) {
                        // The listener is removed while the switch is reset, otherwise reverting
                        // it would call onCheckedChanged again; it is then set back.
                        buttonView?.setOnCheckedChangeListener(null)
                        buttonView?.isChecked = !isChecked
                        buttonView?.setOnCheckedChangeListener(this@PublishSwitchListener)
                        Toast.makeText(requireContext(), validationMessage, Toast.LENGTH_LONG).show()
                    } else {
                        viewModel.edit { builder, currentData ->
                            builder.meta(
                                currentData.meta.toBuilder()
                                    .workflow(workflowState)
                                    .build()
                            )
                        }
                    }
                } else {
                    // Without a user the toggle is reverted the same way and the community dialog
                    // is shown under the login_dialog tag.
                    buttonView?.setOnCheckedChangeListener(null)
                    buttonView?.isChecked = !isChecked
                    buttonView?.setOnCheckedChangeListener(this@PublishSwitchListener)
                    showCommunityDialog(this@BaseEditOoiFragment, tag = "login_dialog")
                }
            }
        }
    }

    companion object {

        /**
         * Argument keys: ARG_OOI_ID holds the id of an existing item, and ARG_INITIAL_OPTIONS is a
         * bundle passed to viewModel.initialize.
         */
        const val ARG_OOI_ID = "ooi_id"
        const val ARG_INITIAL_OPTIONS = "initial_args"

        /**
         * The tag used both to add the images fragment and to find it again after recreation.
         */
        private const val EDIT_IMAGES_FRAGMENT_TAG = "edit_images_fragment"
    }
}
