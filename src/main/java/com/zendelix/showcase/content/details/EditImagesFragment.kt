/*
 * Builds its view in code: a title, a horizontally scrolling row of thumbnails and an add button.
 * It holds no image list of its own. The editor pushes images in through setImages, which rebuilds
 * the row and the thumbnails map and then calls onImagesLoaded. User actions go out as an
 * ImageAction with the image id. A file pick starts from the add button with
 * startActivityForResult and returns through onActivityResult as onImageFileSelected.
 */
package com.zendelix.showcase.content.details

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import androidx.core.util.Pair
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.framework.BaseFragment

/**
 * The images of an object under edit: a row of thumbnails and an "add" button that picks an image
 * file. A tap on a thumbnail views it; a long tap offers edit, set as cover and remove. Every
 * action goes to the [Listener] (the editor), which changes its model.
 */
class EditImagesFragment : BaseFragment() {

    /**
     * The ordinals double as popup menu item ids; showActions maps them back with
     * values()[itemId], so reordering the constants changes which action a menu entry sends.
     */
    enum class ImageAction { VIEW, EDIT, REMOVE, SET_PRIMARY }

    interface Listener {
        fun onImagesLoaded(fragment: EditImagesFragment)
        fun onImageFileSelected(fragment: EditImagesFragment, uri: android.net.Uri, location: Location?)
        fun onImageAction(fragment: EditImagesFragment, imageId: String, action: ImageAction)
    }

    @BaseFragment.ChildListener
    private var listener: Listener? = null

    /**
     * Null until onCreateView, and setImages returns without effect while it is null.
     */
    private var row: LinearLayout? = null
    /**
     * Image id to thumbnail, rebuilt on each setImages call; images without an id get no entry.
     */
    private val thumbnails = mutableMapOf<String, ImageView>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        root.addView(TextView(context).apply { text = arguments?.getString(ARG_TITLE) })
        row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        root.addView(HorizontalScrollView(context).apply { addView(row) })
        root.addView(Button(context).apply {
            id = R.id.button_add_image
            setText(R.string.add_image)
            setOnClickListener {
                // the fragment's (a view has a hidden one of its own, whose result never reaches the fragment)
                this@EditImagesFragment.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE)
            }
        })
        return root
    }

    /** Shows [images] (the cover first as the model holds it) and tells the listener. */
    fun setImages(images: List<Image>?) {
        val row = row ?: return
        row.removeAllViews()
        thumbnails.clear()
        val size = resources.getDimensionPixelSize(R.dimen.edit_image_thumbnail_size)
        images.orEmpty().forEach { image ->
            val id = image.id ?: return@forEach
            val view = ImageView(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(size, size)
                scaleType = ImageView.ScaleType.CENTER_CROP
                // The transition name is the image id, the same name selectedImageIds pairs with
                // this view.
                transitionName = id
                // The cover image is drawn at full opacity and all others are dimmed to 0.8.
                alpha = if (image.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) 1f else 0.8f
                setOnClickListener { listener?.onImageAction(this@EditImagesFragment, id, ImageAction.VIEW) }
                // Returning true consumes the long tap, so the click listener does not fire as
                // well.
                setOnLongClickListener { showActions(this, id); true }
            }
            OAGlide.with(this).load(OAImage.builder(image).build()).into(view)
            thumbnails[id] = view
            row.addView(view)
        }
        // Called after every rebuild, including for a null or empty list.
        listener?.onImagesLoaded(this)
    }

    /** The thumbnails as shared elements for the image viewer, named by image id. */
    fun selectedImageIds(): List<Pair<View, String>> = thumbnails.map { (id, view) -> Pair.create(view as View, id) }

    private fun showActions(anchor: View, imageId: String) {
        PopupMenu(requireContext(), anchor).apply {
            // Orders 0 to 2 put edit, set cover and remove in that order; VIEW is not offered
            // here, only through a plain tap.
            menu.add(0, ImageAction.EDIT.ordinal, 0, R.string.edit_image)
            menu.add(0, ImageAction.SET_PRIMARY.ordinal, 1, R.string.set_cover_image)
            menu.add(0, ImageAction.REMOVE.ordinal, 2, R.string.remove_image)
            setOnMenuItemClickListener { item ->
                listener?.onImageAction(this@EditImagesFragment, imageId, ImageAction.values()[item.itemId])
                true
            }
        }.show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // Only a successful pick that carries a URI goes to the listener; cancelled picks and
        // other request codes go to the superclass.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK && uri != null) {
            // No location is read from the picked file, so null is always passed.
            listener?.onImageFileSelected(this, uri, null)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        private const val ARG_TITLE = "title"
        /**
         * Tags the pick request so onActivityResult can tell its result apart from others.
         */
        private const val REQUEST_PICK_IMAGE = 4711

        @JvmStatic
        fun newInstance(title: String): EditImagesFragment =
            EditImagesFragment().apply { arguments = Bundle().apply { putString(ARG_TITLE, title) } }
    }
}
