/*
 * Shows a two-page pager with dot tabs inside a bottom sheet and chooses which page opens first.
 * The start page comes from the arguments if present, else from saved state, else from the current
 * user's membership delivered to ProStatusObserver. A page-change listener keeps currentPage in
 * step with swipes so onSaveInstanceState stores it under the same key the arguments use.
 * onPurchased dismisses the whole sheet.
 */
package com.zendelix.showcase.community

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.framework.Logger
import com.zendelix.showcase.framework.dialog.BottomSheetFragment
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.viewmodel.CurrentUserViewModel

/**
 * Hosts a [ViewPager] with two [ProLandingBottomSheetFragment] pages.
 * Without a given or saved start page, Pro users start on the second page.
 */
class ProLandingFragment : BottomSheetFragment(), ProLandingBottomSheetFragment.PurchaseCallback {

    companion object Factory {

        /**
         * @param startPage 0 or 1; null or any other value leaves the start page unset
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(startPage: Int? = null): ProLandingFragment {
            // A null or out-of-range startPage also logs and leaves KEY_PAGE unset; for example,
            // newInstance(5) yields no page key, so onCreateView later reads -1 and falls through.
            val args = Bundle()
            args.putBoolean("start_expanded", true)
            if (startPage != null && (startPage in 0..1)) {
                args.putInt(KEY_PAGE, startPage)
            } else {
                Logger.log(
                    ProLandingFragment::class.java.name,
                    "Start page is not within possible page index."
                )
            }
            val fragment = ProLandingFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Shared by the arguments and the saved state, so both sources are read with the same key.
         */
        private const val KEY_PAGE = "current_page"
    }

    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null

    /**
     * Briefly holds -1 after the argument read in onCreateView, meaning no start page was given.
     */
    private var currentPage: Int = 0
    private var pagerAdapter: LandingPagerAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Analytics.trackScreen(null, this)
        val rootView = inflater.inflate(
            R.layout.fragment_pro_landing_slider,
            container,
            false
        )

        viewPager = rootView.findViewById(R.id.pro_landing_view_pager) as ViewPager?
        pagerAdapter = LandingPagerAdapter(childFragmentManager)
        viewPager?.adapter = pagerAdapter

        tabLayout = rootView.findViewById(R.id.pro_landing_view_pager_dots) as TabLayout?
        tabLayout?.setupWithViewPager(viewPager, true)

        // getInt returns -1 when the key is absent, and the elvis covers null arguments, so -1
        // means no usable start page.
        currentPage = arguments?.getInt(KEY_PAGE, -1) ?: -1

        // Arguments are checked before saved state, so a page given to newInstance is applied
        // again whenever the view is recreated.
        when {
            currentPage != -1 -> viewPager?.currentItem = currentPage
            savedInstanceState != null -> {
                currentPage = savedInstanceState.getInt(KEY_PAGE, 0)
                viewPager?.currentItem = currentPage
            }
            else -> {
                // Only reached with no argument page and no saved state; the observer then picks
                // page 1 or 0 from membership.
                CurrentUserViewModel.forFragment(this).observeOnce(
                    lifecycleHolder, ProStatusObserver()
                )
            }
        }

        // Without this, currentPage would keep the start value and onSaveInstanceState would store
        // a stale page after swipes.
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                currentPage = position
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageScrollStateChanged(state: Int) {}
        })

        return rootView
    }

    override fun onPurchased() {
        dismiss()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt(KEY_PAGE, currentPage)
    }

    private inner class ProStatusObserver : Observer<User?> {
        override fun onChanged(user: User?) {
            onUserLoaded(user)
        }

        private fun onUserLoaded(user: User?) {
            // Pro users start on the second page, all others on the first
            currentPage = if (user?.membership?.isProUser() == true) {
                1
            } else {
                0
            }

            viewPager?.setCurrentItem(currentPage)
        }
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches the resumed state;
     * the state adapter may destroy off-screen pages and keep their saved state.
     */
    class LandingPagerAdapter(fragmentManager: FragmentManager) :
        FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(i: Int): Fragment {
            val args = Bundle()
            // Each page fragment receives its own position, 0 or 1, under this key.
            args.putInt("pro_landing_page", i)
            return ProLandingBottomSheetFragment.newInstance(args)
        }

        override fun getCount(): Int {
            // Must stay 2 to match the 0..1 range checked in newInstance and the pages the
            // observer selects.
            return 2
        }
    }
}
