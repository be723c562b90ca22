/*
 * Shows a preview of an item's images with a button for adding a new one. onCreate reads the id,
 * title, type and button flag that newInstance put into the arguments and obtains an
 * ImagesViewModel. onCreateView binds the loading state, the preview pager and the button.
 * onActivityCreated then observes loadImages and drives the loading state from each emission: a
 * null list shows the error state, an empty list hides the preview, and otherwise the images fill
 * the pager, where a click opens either the gallery or the single-image viewer. reloadImages lets
 * other code request a refresh through the view model.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.user.UserFeatureGate
import com.zendelix.showcase.viewmodel.ImagesViewModel
import com.zendelix.showcase.content.ViewPagerPrimaryImageView
import com.zendelix.showcase.content.gallery.ImageGalleryFragment
import com.zendelix.showcase.content.gallery.ImageViewerFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.modules.EditCommentFragment

/**
 * Preview of the images of an OOI, containing a LoadingStateView
 * and a ViewPagerPrimaryImageView.
 */
class OoiImagesFragment : BaseFragment() {

    /**
     * Created in onCreate, before onCreateView wires the reload listener to it.
     */
    private lateinit var viewModel: ImagesViewModel

    private var loadingState: LoadingStateView? = null

    private lateinit var ooiId: String
    private lateinit var ooiTitle: String
    private lateinit var ooiType: OoiType
    private var imagePreview: ViewPagerPrimaryImageView? = null
    private var createImageButton: Button? = null
    private var showCreateButton: Boolean = true

    companion object Factory {
        @JvmStatic
        fun newInstance(ooiId: String, ooiTitle: String, ooiType: OoiType, showCreateButton: Boolean): OoiImagesFragment {
            val args = Bundle()
            args.putString("ooi_id", ooiId)
            args.putString("ooi_title", ooiTitle)
            args.putBoolean("show_create_button", showCreateButton)
            args.putSerializable("ooi_type", ooiType)
            val fragment = OoiImagesFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ooiId = arguments
            ?.getString("ooi_id") ?: throw IllegalArgumentException("Must not be started without ooiId argument")
        ooiTitle = arguments
            ?.getString("ooi_title") ?: throw IllegalArgumentException("Must not be started without ooiTitle argument")
        // The type travels as a Serializable; a missing value or one of another type fails here.
        ooiType =
            arguments?.getSerializable("ooi_type") as? OoiType ?: throw IllegalArgumentException("Must not be started without ooiType argument")
        showCreateButton = arguments?.getBoolean("show_create_button") ?: true

        viewModel = ViewModelProvider(this).get(ImagesViewModel::class.java)
    }

    /* ktlint-disable unused-parameter */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val holder = LayoutHolder.inflate(
            R.layout.fragment_community_images_preview,
            inflater,
            container
        )

        loadingState = holder.findView(R.id.loading_state) as LoadingStateView?
        loadingState?.setOnReloadClickListener { viewModel.reload() }

        imagePreview = holder.findView(R.id.view_pager_primary_image_view) as ViewPagerPrimaryImageView?

        createImageButton = holder.findView(R.id.button_create_image) as Button?
        if (!showCreateButton) {
            createImageButton?.visibility = View.GONE
        }

        createImageButton?.setOnClickListener {
            // Whether a user is present is checked at click time: with one, EditCommentFragment
            // opens in IMAGES mode for this item; without one, the community dialog is shown.
            UserFeatureGate.observeHasUser(this) { hasUser ->
                if (hasUser) {
                    val targetFragment = EditCommentFragment.createFragment(
                        null, EditCommentFragment.CommentType.IMAGES, ooiId, ooiType, ooiTitle
                    )
                    navigationDelegate.show(targetFragment, null)
                } else {
                    NavigationActions.showCommunityDialog(this)
                }
            }
        }

        return holder.containerView
    }
    /* ktlint-enable unused-parameter */

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Stays busy until the observer receives its first value.
        loadingState?.setState(LoadingStateView.LoadingState.BUSY)
        // Every emission rebuilds the preview from scratch, so a refreshed list replaces the
        // images shown before.
        viewModel.loadImages(ooiId).observe(
            observerLifecycleOwner(),
            Observer { images: List<Image>? ->
                if (images == null) {
                    // On a null list only the loading state changes, and any preview from an
                    // earlier emission is left as it was.
                    loadingState?.setState(LoadingStateView.LoadingState.ERRONEOUS)
                    return@Observer
                }

                loadingState?.setState(LoadingStateView.LoadingState.IDLE)
                if (images.isEmpty()) {
                    // An empty list still moves the loading state to idle but hides the pager.
                    imagePreview?.visibility = View.GONE
                    return@Observer
                }

                imagePreview?.visibility = View.VISIBLE
                // The first image of the list becomes the primary one.
                imagePreview?.let { imagePreview ->
                    imagePreview.setImages(
                        requests = OAGlide.with(this),
                        pivotCanonicalUrl = null,
                        imageCategory = null,
                        title = null,
                        primaryImageId = images.firstOrNull()?.id,
                        images = images
                    )
                }

                // The listener is replaced on each emission, so it always closes over the latest
                // list.
                imagePreview?.itemClickListener = { image ->
                    // Several images open in the gallery, a single one in the viewer
                    val targetFragment: NavigationRequest
                    targetFragment = if (images.size > 1) {
                        ImageGalleryFragment.newInstance(images)
                    } else {
                        ImageViewerFragment.newInstance(images, images.indexOf(image))
                    }

                    navigationDelegate.show(targetFragment, imagePreview)
                }
            }
        )
    }

    /**
     * Loads the images again unless the fragment is detached or its state is already saved
     */
    fun reloadImages() {
        // Once the fragment is detached or its state is saved, the call just returns without
        // requesting anything.
        if (isDetached || isStateSaved) {
            return
        }

        // The refresh goes through the view model rather than calling loadImages again, so no
        // second observer is added.
        viewModel.forceRefresh()
    }
}
