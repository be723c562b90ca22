/*
 * Shows an object's images in a swipeable ViewPager over the primary image, keeping the photo
 * credit, the shared transition name and the displayed image in step with the selected page.
 * showImage and setImagesWithOverlay store the Glide requests and owner ids that the inner
 * ImagePagerAdapter and the page listener read later, so pages load images only after one of them
 * has run. Right-to-left layouts receive the list reversed. The current page is saved with the
 * view state and applied on the next setImagesWithOverlay call, and taps on the view or on a page
 * report the shown Image to itemClickListener.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.zendelix.format.FormattedText
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.content.gallery.ImageLoader
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.animation.TransitionUtils

open class ViewPagerPrimaryImageView constructor(context: Context, attrs: AttributeSet) :
	PrimaryImageView(context, attrs) {

	/**
	 * While this is null, pages are inflated without loading an image and page changes don't
	 * update the primary image.
	 */
	protected var glideRequests: GlideRequests? = null

	private var images: List<Image>? = null

	private var ownerType: String? = null
	private var ownerId: String? = null
	/**
	 * Holds the page restored from saved state; the next setImagesWithOverlay call uses it once
	 * and then clears it.
	 */
	private var initialPosition: Int? = null

	private var rightToLeft = false

	private lateinit var viewPager: ViewPager

	init {
		setupViews()
	}

	private fun setupViews() {
		rightToLeft = resources.getBoolean(R.bool.is_right_to_left)

		viewPager = findViewById(R.id.primary_image_slider_view_pager)
		viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
			override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

			override fun onPageScrollStateChanged(position: Int) {}

			// The pager position indexes the stored list, which is already reversed for
			// right-to-left layouts, so it picks the image shown on that page.
			override fun onPageSelected(position: Int) {
				images?.let { images ->
					val image = images[position]

					showPhotoCredit(image, textAuthor)

					glideRequests?.let {

						val key = TransitionUtils.buildImageKey(ownerType, image.id)
						ViewCompat.setTransitionName(this@ViewPagerPrimaryImageView.image, key)

						showImage(it, key, ownerType, ownerId, image.id)
					}
				}
			}
		})

		setOnClickListener {
			// getOrNull covers an empty or unset list, where current item 0 has no image.
			val image = images?.getOrNull(viewPager.currentItem) ?: return@setOnClickListener
			itemClickListener?.invoke(image)
		}
	}

	override fun showImage(
		glideRequests: GlideRequests,
		transitionName: String?,
		objectType: String?,
		objectId: String?,
		imageId: String?
	) {
		this.glideRequests = glideRequests

		// A missing image id hides the whole view instead of showing a placeholder.
		if (imageId == null) {
			visibility = View.GONE
			return
		}

		super.showImage(glideRequests, transitionName, objectType, objectId, imageId)
	}

	override fun setImagesWithOverlay(
		glideRequests: GlideRequests?,
		transitionName: String?,
		objectType: String?,
		objectId: String?,
		imageId: String?,
		images: List<Image>?,
		overlayIconResId: Int
	) {
		this.glideRequests = glideRequests
		this.ownerType = objectType
		this.ownerId = objectId

		if (imageId == null) {
			visibility = View.GONE
			return
		}

		images?.let { images ->
			// Right-to-left layouts page through the images in reverse order
			this.images = if (rightToLeft) images.reversed() else images

			// The old adapter reads the new list through this outer instance, so its count may
			// already have changed, and ViewPager requires notifyDataSetChanged for that before
			// the adapter is replaced.
			viewPager.adapter?.notifyDataSetChanged()
			viewPager.visibility = View.VISIBLE
			viewPager.adapter = ImagePagerAdapter()

			// A restored page wins over the id lookup. For example, images a, b, c with imageId b
			// in right-to-left mode become c, b, a, giving position 1. An unmatched id gives -1,
			// which fails the range check and leaves the pager where the new adapter put it.
			val position = initialPosition ?: this.images?.indexOfFirst { it.id == imageId } ?: 0
			initialPosition = null
			if (position in images.indices) {
				viewPager.currentItem = position
			}
		}

		super.setImagesWithOverlay(glideRequests, transitionName, objectType, objectId, imageId, images, overlayIconResId)
	}

	fun showPhotoCredit(image: Image, imageAuthor: TextView?) {
		val credits = getCredits(image)
		if (showCopyright) {
			val copyrightString = TextUtils.join(", ", credits)
			if (imageAuthor != null) {
				if (credits.isNotEmpty()) {
					val photoCredits = FormattedText.ofResource(context, R.string.photo_credit)
					imageAuthor.visibility =
						if (TextViewUtils.setTextWithLinks(imageAuthor, photoCredits.withValue(copyrightString).text)) View.VISIBLE else View.INVISIBLE
				} else {
					imageAuthor.visibility = View.INVISIBLE
				}
			}
		}
	}

	// region SavedState

	override fun onSaveInstanceState(): Parcelable? {
		// Without a parent state nothing is saved, so the page position is lost as well.
		val superState = super.onSaveInstanceState() ?: return null
		return SavedState(superState).also { savedState ->
			savedState.position = viewPager.currentItem
		}
	}

	override fun onRestoreInstanceState(state: Parcelable) {
		// Assumes the state came from onSaveInstanceState above; any other Parcelable throws a
		// ClassCastException.
		val savedState = state as SavedState
		super.onRestoreInstanceState(savedState.superState)
		this.initialPosition = savedState.position
	}

	class SavedState : BaseSavedState {
		var position: Int = 0

		constructor(superState: Parcelable) : super(superState)

		/**
		 * Reads in the same order writeToParcel writes: the parent state first, then the position.
		 */
		private constructor(parcel: Parcel) : super(parcel) {
			this.position = parcel.readInt()
		}

		override fun writeToParcel(out: Parcel, flags: Int) {
			super.writeToParcel(out, flags)
			out.writeInt(position)
		}

		companion object {

			@JvmField
			val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
				override fun createFromParcel(parcel: Parcel): SavedState {
					return SavedState(parcel)
				}

				override fun newArray(size: Int): Array<SavedState?> {
					return arrayOfNulls(size)
				}
			}
		}
	}

	// endregion

	// region Click listener

	var itemClickListener: ((Image) -> Unit)? = null

	// endregion

	// region ImagePagerAdapter

	inner class ImagePagerAdapter : PagerAdapter() {

		override fun instantiateItem(container: ViewGroup, position: Int): Any {
			val inflater = LayoutInflater.from(context)
			val imageSliderPageView =
				inflater.inflate(R.layout.view_ooi_image_slider_page, container, false) as ViewGroup
			val imageView = imageSliderPageView.findViewById<ImageView>(R.id.ooi_image_slider_page_image)

			images?.let { images ->
				val image = images[position]

				// Without Glide requests the page is still added, but it has no image and no click
				// listener.
				val builder = ImageLoader.loadFullImageById(context, glideRequests ?: return@let, ownerType.orEmpty(), ownerId, image.id)
					.placeholder(getPlaceHolderResId())
					.error(getErrorImageResId())
					.transition(DrawableTransitionOptions.withCrossFade())
				builder.into(imageView)

				imageView.setOnClickListener {
					itemClickListener?.invoke(image)
				}
			}

			container.addView(imageSliderPageView)
			return imageSliderPageView
		}

		/**
		 * Each page view is its own key object, so it is removed directly; isViewFromObject relies
		 * on the same identity.
		 */
		override fun destroyItem(container: ViewGroup, position: Int, someObject: Any) {
			container.removeView(someObject as View)
		}

		override fun getCount(): Int {
			return images?.size ?: 0
		}

		override fun isViewFromObject(view: View, someObject: Any): Boolean {
			return view == someObject
		}
	}

	// endregion

	companion object {

		/**
		 * Returns the first image marked as background, or null when the list is null or contains
		 * none.
		 */
		@JvmStatic
		fun findBackgroundImage(images: List<Image>?): Image? {
			return images?.firstOrNull {
				it.hasRelation(ImageSnippet.Relation.IS_BACKGROUND)
			}
		}
	}
}
