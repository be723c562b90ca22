/*
 * Shows a swipeable weather forecast for one ooi, one page per day, with dot tabs tied to the
 * pager. newInstance packs the id, type, start day and title into the arguments. onCreate reads
 * them back, and onCreateView builds the pager, attaches a state-saving adapter and opens the
 * requested day.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.framework.NavigationRequest

class WeatherDayModuleFragment : NavigationRequest() {

    private var pager: ViewPager? = null
    private var tabLayout: TabLayout? = null
    private var ooiId: String? = null
    private var ooiType: OoiType = OoiType.OTHER
    private var initialDay: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ooiId = arguments?.getString("ooi_id")
        // The cast assumes "ooi_type" is present, which newInstance always puts.
        ooiType = arguments?.getSerializable("ooi_type") as OoiType
        // -1 is the fallback when no start day was passed.
        initialDay = arguments?.getInt("weather_day", -1) ?: -1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_weather_day_view_pager_module, inflater, container)
        val view = layoutHolder.rootView
        setupToolbar(view?.findViewById<Toolbar>(R.id.toolbar))

        pager = view.findViewById<ViewPager>(R.id.weather_day_view_pager)
        // Without an id no adapter is attached, so the pager stays empty.
        ooiId?.let {
            val adapter = WeatherDayPagerAdapter(childFragmentManager, it, ooiType)
            pager?.adapter = adapter
        }
        // Runs after the adapter is set so the index refers to a real page; for example,
        // weatherDay 3 opens the fourth page.
        pager?.currentItem = initialDay
        tabLayout = view.findViewById(R.id.weather_day_view_pager_dots)
        // Passing true makes the dots refresh whenever the adapter's data changes.
        tabLayout?.setupWithViewPager(pager, true)
        setupContentView(view)

        return view
    }

    // One page per forecast day, each showing the weather for that day index
    private inner class WeatherDayPagerAdapter(fm: FragmentManager, private val ooiId: String, private val ooiType: OoiType)
        : androidx.fragment.app.FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Pages are created on demand. Only the visible one is resumed, and each page gets its
         * position as the day index.
         */
        override fun getItem(position: Int): Fragment {
            return WeatherDayFragment.newInstance(ooiId, null, ooiType, position)
        }

        override fun getCount(): Int {
            // There are always ten pages, so useful start days run from 0 to 9.
            return 10
        }
    }

    companion object {
        fun newInstance(ooiId: String, title: String?, ooiType: OoiType, weatherDay: Int): WeatherDayModuleFragment {
            val fragment = WeatherDayModuleFragment()

            val args = Bundle()
            // Only one title key is stored: an explicit title wins over the default forecast
            // string resource.
            if (title != null) {
                args.putString("module_title", title)
            } else {
                args.putInt("module_title_id", R.string.weather_forecast)
            }
            args.putString("ooi_id", ooiId)
            args.putSerializable("ooi_type", ooiType)
            args.putInt("weather_day", weatherDay)
            fragment.arguments = args

            return fragment
        }
    }

}
