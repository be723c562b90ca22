/*
 * Decides for each banner view whether it is shown or collapsed, based on a resource flag, the app
 * config and the observed pro-user state. The fragment entry points return early when the flag is
 * false. Otherwise they subscribe through UserFeatureGate.observeHasProUser, tied to the given
 * fragment, and send every result through updateBanners. When ads are disabled, a view is hidden
 * and sized 0x0, and its earlier width and height are kept in savedBannerSizes. When ads are
 * enabled again, that size is restored before the view gets its OOI and is resumed.
 */
package com.zendelix.showcase.framework

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.user.UserFeatureGate
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.views.AdMobView
import java.util.WeakHashMap

object AdMobBanners {

    /**
     * Keys are weak, so an entry does not keep a discarded view alive. Each entry holds the layout
     * width and height from before the view's first collapse.
     */
    private val savedBannerSizes = WeakHashMap<AdMobView, Pair<Int, Int>>()

    enum class BannerType(private val internalValue: Int) {
        EXTERNAL(1), EXTERNAL_SMALL(2), ZENDELIX_INTERNAL(3), DISCOVER(4);

        companion object
    }

    @JvmStatic
    fun showBanner(fragment: BaseFragment, adMobView: AdMobView?) {

        val context = fragment.context
        // Only an explicit false stops here. A null context falls through to the observer.
        if (context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) {
            return
        }

        UserFeatureGate.observeHasProUser(fragment) { hasProUser ->
            setBannerVisibility(fragment.context, hasProUser, adMobView)
        }
    }

    @JvmStatic
    fun showDialogBanner(fragment: BaseDialogFragment, adMobView: AdMobView?) {

        val context = fragment.context
        if (context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) {
            return
        }

        UserFeatureGate.observeHasProUser(fragment) { hasProUser ->
            setBannerVisibility(fragment.context, hasProUser, adMobView)
        }
    }

    @JvmStatic
    fun setBannerVisibility(
        context: Context?,
        hasProUser: Boolean?,
        adMobView: AdMobView?
    ) {

        if (context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) {
            return
        }

        showBanners(context, hasProUser, CollectionUtils.wrap(adMobView))
    }

    @JvmStatic
    fun showOoiBanners(fragment: BaseFragment, ooi: OoiDetailed?, adMobViews: List<AdMobView>) {

        val context = fragment.context
        if (context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) {
            return
        }

        UserFeatureGate.observeHasProUser(fragment) { hasProUser ->
            updateBanners(fragment.context, hasProUser, ooi, adMobViews)
        }
    }

    /**
     * Same as updateBanners with no OOI, so each view's setOoi receives null.
     */
    @JvmStatic
    fun showBanners(context: Context?, hasProUser: Boolean?, adMobViews: List<AdMobView>) =
        updateBanners(context, hasProUser, null, adMobViews)

    @JvmStatic
    fun updateBanners(
        context: Context?,
        hasProUser: Boolean?,
        ooi: OoiDetailed?,
        adMobViews: List<AdMobView>
    ) {

        // If Firebase is not enabled
        if (context?.resources?.getBoolean(R.bool.firebase__admob__enabled) == false) {
            return
        }

        val appConfig = OAApplication.getAppConfig(context)
        // Only true disables ads. An unknown pro state or a missing config leaves the banners
        // shown.
        val adsDisabled = appConfig?.isAdsDisabled() == true || hasProUser == true

        for (adMobView in adMobViews) {
            if (adsDisabled) {
                adMobView?.visibility = View.GONE
                // The size is saved only on the first collapse. Saving again would overwrite the
                // real size with the 0x0 set below.
                if (!savedBannerSizes.containsKey(adMobView)) {
                    adMobView.layoutParams?.let { savedBannerSizes[adMobView] = it.width to it.height }
                }
                // A view with no layout params gets fresh 0x0 params, and no size is saved for it.
                adMobView?.layoutParams = adMobView.layoutParams?.apply {
                    width = 0
                    height = 0
                } ?: ViewGroup.LayoutParams(0, 0)
            } else {
                adMobView?.visibility = View.VISIBLE
                // remove returns a pair only for a view collapsed earlier, so the size is restored
                // once and the entry is dropped. Reassigning layoutParams makes the view request a
                // new layout.
                savedBannerSizes.remove(adMobView)?.let { (savedWidth, savedHeight) ->
                    adMobView.layoutParams = adMobView.layoutParams?.apply {
                        width = savedWidth
                        height = savedHeight
                    }
                }
                adMobView?.setOoi(ooi)
                adMobView?.resume()
            }
        }
    }

}
