/*
 * Shows the weather description of a detailed object under the current-weather heading. The base
 * class delivers the data through onDetailedChanged. hasWeatherDescription lets callers decide
 * beforehand whether this fragment has anything to display.
 */
package com.zendelix.showcase.content.verbose.detail

import android.content.Context
import android.os.Bundle
import android.view.Gravity

import com.zendelix.hohetauern.R
import com.zendelix.showcase.framework.animation.TransitionUtils
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * A [OoiDetailFragment] displaying the weather description of the detailed ooi.
 */
class WeatherDescriptionFragment : OoiDetailFragment() {

    override fun onDetailedChanged(detailed: OoiDetailed) {
        // Nothing is added when texts is null. Unlike the risk fragment, no ad view is appended.
        if (detailed.texts != null) {
            val text = detailed.texts
            addHeaderDescriptionView(R.string.current_weather, text.weatherDescription)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(context: Context): WeatherDescriptionFragment {
            val bundle = Bundle()
            bundle.putInt(
                "module_title_id",
                R.string.current_weather
            )
            val weatherDescriptionFragment = WeatherDescriptionFragment()
            weatherDescriptionFragment.arguments = bundle
            // The fragment slides in from the end edge, the same transition the risk fragment
            // uses.
            weatherDescriptionFragment.enterTransition =
                TransitionUtils.createSlideTransition(context, Gravity.END)
            return weatherDescriptionFragment
        }

        @JvmStatic
        fun hasWeatherDescription(detailed: OoiDetailed): Boolean {
            // True only for non-null texts with a non-null, non-empty weatherDescription. A null
            // at any step makes the chain yield null, which the elvis operator turns into false.
            return detailed.texts?.weatherDescription?.isNullOrEmpty()?.not() ?: false
        }
    }
}
