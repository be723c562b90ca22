/*
 * Supplies ViewPager pages that each show one Image in a zoomable PhotoView, first at list size
 * and then at full size once the page is selected. instantiateItem inflates a page layout and
 * wraps it in an ImagePage, which wires up tap callbacks and starts the first load; the page is
 * stored by position until destroyItem removes it. setSelectedPosition walks the stored pages, so
 * only the selected one gets a transition name and the full image. A failed load shows an error
 * state whose reload button calls notifyDataSetChanged, and because getItemPosition returns
 * POSITION_NONE, every page is then rebuilt and reloaded.
 */
package com.zendelix.showcase.content.gallery

import android.graphics.drawable.Drawable
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener
import com.github.chrisbanes.photoview.OnPhotoTapListener
import com.github.chrisbanes.photoview.PhotoView
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.animation.TransitionUtils
import com.zendelix.showcase.framework.views.LoadingStateView

internal class ImagePagerAdapter(fragment: BaseFragment, images: List<Image>) : PagerAdapter() {
    /**
     * One request manager, built from the fragment, serves every page's loads through
     * adapter.requests.
     */
    private val requests: GlideRequests = OAGlide.with(fragment)
    /**
     * A private copy, so later changes to the caller's list cannot shift getCount or indexing.
     */
    private val images: List<Image> = images.toList()
    /**
     * Holds only the pages that are currently instantiated, keyed by adapter position.
     */
    private val pages = SparseArray<ImagePage>()
    /**
     * Only pages created after this call get the listener, because instantiateItem copies it into
     * each new ImagePage and existing pages keep theirs.
     */
    fun setTapListener(listener: OnImageTapListener?) {
        tapListener = listener
    }

    private var tapListener: OnImageTapListener? = null
    override fun getCount(): Int {
        return images.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView((item as View))
        // Dropping the entry keeps setSelectedPosition from touching pages whose views have left
        // the pager.
        pages.remove(position)
    }

    override fun instantiateItem(view: ViewGroup, position: Int): Any {
        val layoutHolder: LayoutHolder = LayoutHolder.inflate(
            R.layout.pager_item_image,
            LayoutInflater.from(view.context),
            view
        )
        // Inserted at child index 0, with -1 (MATCH_PARENT) for both width and height.
        view.addView(layoutHolder.view, 0, ViewGroup.LayoutParams(-1, -1))
        val page = ImagePage(this, images[position], layoutHolder)
        // The listener is copied before loading starts; ImagePage's init has already put the
        // loading view into BUSY.
        page.setTapListener(tapListener)
        page.loadImage()
        // If a position is instantiated again, this replaces the older entry for it.
        pages.put(position, page)
        return layoutHolder.view
    }

    // Only the selected page gets a transition name and its full-size image.
    fun setSelectedPosition(newPosition: Int) {
        // Only live pages are visited: for stored positions 2, 3 and 4 with newPosition 3, page 3
        // becomes active and loads its full image, while 2 and 4 lose their transition name. If
        // newPosition is not stored, no page is activated.
        val count = pages.size()
        for (i in 0 until count) {
            val page = pages.valueAt(i)
            val active = pages.keyAt(i) == newPosition
            if (active) {
                page.setActive(true)
                page.loadFullImage()
            } else {
                page.setActive(false)
            }
        }
    }

    fun getImage(position: Int): Image? {
        // Out-of-range positions such as -1 or images.size return null instead of throwing.
        return if (position in 0..<images.size) {
            images[position]
        } else null
    }

    /**
     * instantiateItem returns the inflated root view itself as the page key, so matching a view
     * against its key is a direct comparison.
     */
    override fun isViewFromObject(view: View, item: Any): Boolean {
        return view == item
    }

    // Forces every page to be recreated on notifyDataSetChanged().
    override fun getItemPosition(item: Any): Int {
        return POSITION_NONE
    }

    /**
     * Binds one Image to one inflated page and owns its loading view, photo view, video icon and
     * tap forwarding.
     */
    private class ImagePage(
        private val adapter: ImagePagerAdapter,
        private val image: Image,
        layoutHolder: LayoutHolder
    ) {
        private val loadingView: LoadingStateView =
            layoutHolder.find(R.id.loading_state)
        private val photoView: PhotoView
        fun getTapListener(): OnImageTapListener? {
            return tapListener
        }

        fun setTapListener(listener: OnImageTapListener?) {
            tapListener = listener
        }

        private var tapListener: OnImageTapListener? = null
        private val videoIcon: ImageView
        /**
         * Deactivating always clears the name, but activating sets it only once a drawable is
         * present, so a page activated before its image arrives stays unnamed. The key is built
         * from null and the image id.
         */
        fun setActive(active: Boolean) {
            if (!active) {
                ViewCompat.setTransitionName(photoView, null)
            } else if (photoView.getDrawable() != null) {
                ViewCompat.setTransitionName(
                    photoView,
                    TransitionUtils.buildImageKey(
                        null,
                        image.getId()
                    )
                )
            }
        }

        /**
         * List-size load. Both callbacks return false, so Glide still applies its normal handling
         * to photoView. Zoom stays off on this path.
         */
        fun loadImage() {
            val imageContext = photoView.getContext()
            ImageLoader.loadListImage(
                imageContext,
                adapter.requests,
                null,
                null,
                image
            )
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        exception: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        loadingView.setState(LoadingStateView.LoadingState.ERRONEOUS)
                        // Reloading rebuilds every page, not just this one, because
                        // getItemPosition returns POSITION_NONE.
                        loadingView.setOnReloadClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                adapter.notifyDataSetChanged()
                            }
                        })
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        loadingView.setState(LoadingStateView.LoadingState.IDLE)
                        return false
                    }
                })
                .into(photoView)
        }

        /**
         * Full-size load into the same photoView, which replaces the list-size request for that
         * target. It is called each time the page is selected.
         */
        fun loadFullImage() {
            val imageContext = photoView.getContext()
            ImageLoader.loadFullImage(
                imageContext,
                adapter.requests,
                null,
                null,
                image
            )
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        exception: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        loadingView.setState(LoadingStateView.LoadingState.ERRONEOUS)
                        loadingView.setOnReloadClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                adapter.notifyDataSetChanged()
                            }
                        })
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        loadingView.setState(LoadingStateView.LoadingState.IDLE)
                        // Zoom is enabled only when the full-size image succeeds; on failure it
                        // stays disabled from init.
                        photoView.setZoomable(true)
                        return false
                    }
                })
                .into(photoView)
        }

        /**
         * Sets the page's starting state: minimum size equal to the display's pixel size (for
         * example 1080 by 1920), BUSY loading state, zoom off, and the video icon shown only when
         * the image has a non-null YouTube id.
         */
        init {
            photoView = layoutHolder.find(com.zendelix.skyline.R.id.image)
            videoIcon = layoutHolder.find(R.id.video_icon)
            photoView.adjustViewBounds = true
            photoView.setMinimumWidth(photoView.getResources().displayMetrics.widthPixels)
            photoView.setMinimumHeight(photoView.getResources().displayMetrics.heightPixels)
            photoView.setOnPhotoTapListener(object : OnPhotoTapListener {
                override fun onPhotoTap(view: ImageView, x: Float, y: Float) {
                    // The listener is read at tap time, so a later setTapListener on this page
                    // takes effect; with none set, taps are ignored.
                    val listener = tapListener
                    listener?.onTap(image, false)
                }
            })
            photoView.setOnOutsidePhotoTapListener(object : OnOutsidePhotoTapListener {
                override fun onOutsidePhotoTap(imageView: ImageView) {
                    val listener = tapListener
                    // Taps outside the drawn photo report outside = true; taps on it report false.
                    listener?.onTap(image, true)
                }
            })
            loadingView.setState(LoadingStateView.LoadingState.BUSY)
            photoView.setZoomable(false)
            videoIcon.visibility =
                if (image.getVideoInfo()?.getYoutubeId() != null) View.VISIBLE else View.GONE
        }
    }

    /**
     * Receives the tapped Image, plus whether the tap fell outside the photo bounds.
     */
    interface OnImageTapListener {
        fun onTap(image: Image, outside: Boolean)
    }
}
