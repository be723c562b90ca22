/*
 * Builds a fragment whose whole view is a full-width frame holding one AdMobView banner, centred
 * and with vertical margins. The factory stores the banner type and a position in the argument
 * bundle. onCreateView reads them back, filling in defaults, then builds the view and hands it to
 * AdMobBanners.showBanner, which shows or collapses the banner.
 */
package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.showcase.framework.views.AdMobView

/**
 * Fragment that shows a single AdMob banner.
 */
class AdMobBannerFragment : BaseFragment() {

    companion object BannerFragmentFactory {
        private const val ARG_BANNER_TYPE = "arg_banner_type"
        private const val ARG_BANNER_POSITION = "arg_banner_position"

        @JvmStatic
        fun newInstance(bannerType: AdMobBanners.BannerType, bannerPosition: Int): AdMobBannerFragment {
            val fragment = AdMobBannerFragment()

            val args = Bundle()
            // The enum is stored as a Serializable, so onCreateView has to cast it back. A missing
            // or wrongly typed entry becomes EXTERNAL there.
            args.putSerializable(ARG_BANNER_TYPE, bannerType)
            args.putInt(ARG_BANNER_POSITION, bannerPosition)
            fragment.arguments = args

            return fragment
        }
    }

    // region LIFECYCLE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val bannerType = arguments?.getSerializable(ARG_BANNER_TYPE) as? AdMobBanners.BannerType
            ?: AdMobBanners.BannerType.EXTERNAL
        // The position becomes the AdMobView id. If there is no argument bundle, it is 0.
        val bannerPosition = arguments?.getInt(ARG_BANNER_POSITION, 0) ?: 0

        // Without an attached context no view is built, and the fragment shows nothing.
        val context = context ?: return null

        return FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }.apply {
            val adMobView = AdMobView(context = context, bannerType = bannerType, id = bannerPosition)
            val layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER)
                .apply {
                    // Adds 30 dp above and below, converted to pixels for the display's density.
                    setMargins(
                        0,
                        DisplayUtils.dpToPxInt(context, 30f),
                        0,
                        DisplayUtils.dpToPxInt(context, 30f)
                    )
                }
            addView(adMobView, layoutParams)

            // The view is added to the frame first, so it already has layout params. Collapsing
            // can then save its MATCH_PARENT/WRAP_CONTENT size and restore it later.
            AdMobBanners.showBanner(this@AdMobBannerFragment, adMobView)
        }
    }

    // endregion
}
