/*
 * Shows a three-day weather teaser card for an OOI whose id and type arrive in the arguments
 * bundle that newInstance builds. onCreate reads those arguments and prepares the view model,
 * screen density and temperature formatter, and onCreateView builds the card. onActivityCreated
 * then observes the forecast and, once at least three days arrive, passes it to showForecast to
 * fill the icons and columns. For OOIs that are not tours, a second observation fills the city
 * line. Each column tap and the action button go through loadOoi, which opens the full weather
 * module.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.format.FormattedText
import com.zendelix.formatting.FormatterFactory
import com.zendelix.formatting.TemperatureFormatter
import com.zendelix.framework.display.ScreenDensity
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.ThreeColumnTeaserView
import com.zendelix.showcase.modules.WeatherModuleFragment
import com.zendelix.showcase.user.OaxFragment
import com.zendelix.showcase.viewmodel.WeatherViewModel

/**
 * Weather teaser content for OOIs.
 */
class WeatherForecastFragment : OaxFragment() {

    /**
     * Created in onCreateView and reached only through safe calls, so updates made before the view
     * exists do nothing.
     */
    private var weatherCardView: ThreeColumnTeaserView? = null
    private var ooiId: String? = null
    private var ooiType = OoiType.OTHER
    private lateinit var viewModel: WeatherViewModel
    private lateinit var temperatureFormatter: TemperatureFormatter
    private var units = ScreenDensity.DEFAULT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ooiId = arguments?.getString("ooi_id")
        // The non-null cast requires the ooi_type argument, so a bundle without it fails here;
        // build the fragment through newInstance.
        ooiType = arguments?.getSerializable("ooi_type") as OoiType
        viewModel = ViewModelProvider(this).get(WeatherViewModel::class.java)
        // The density is passed to every icon load in showForecast.
        units = ScreenDensity.fromResources(resources)
        temperatureFormatter = FormatterFactory.create(requireContext()).createTemperatureFormatter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        weatherCardView = ThreeColumnTeaserView(requireContext())
        // A reload only switches the card to BUSY and asks the view model again; the observer
        // registered in onActivityCreated handles the new result.
        weatherCardView?.setLoadingStateOnReloadClickListener {
            weatherCardView?.setProgressState(LoadingStateView.LoadingState.BUSY)
            viewModel.reload()
        }
        weatherCardView?.setTitle(resources.getString(R.string.weather))
        return weatherCardView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without an id nothing is observed, and the card stays in the state onCreateView left it
        // in.
        val ooiId = ooiId ?: return
        weatherCardView?.setProgressState(LoadingStateView.LoadingState.BUSY)
        viewModel.getForecast(ooiId)
            .observe(viewLifecycleOwner, Observer { weatherForecast: WeatherForecast? ->
                if (weatherForecast == null || weatherForecast.days.size < 3) {
                    // A null forecast or one with fewer than three days hides the whole view,
                    // because showForecast reads days 0 to 2 without checking; for example, a
                    // forecast with two days is hidden and marked ERRONEOUS.
                    view?.visibility = View.GONE
                    weatherCardView?.setProgressState(LoadingStateView.LoadingState.ERRONEOUS)
                } else {
                    weatherCardView?.setProgressState(LoadingStateView.LoadingState.IDLE)
                    showForecast(weatherForecast)
                    // Tours skip the city lookup, so their card never receives additional text
                    // from this observer.
                    if (ooiType != OoiType.TOUR) {
                        viewModel.getForecastSummary(weatherForecast.point)
                            .observe(viewLifecycleOwner, Observer { address ->
                                val cityName = address?.city
                                // A null address, null city or empty city hides the extra line; a
                                // city such as "Linz" is inserted into the weather_for resource as
                                // its value.
                                if (cityName.isNullOrEmpty()) {
                                    weatherCardView?.setAdditionalTextOrHide(null)
                                } else {
                                    weatherCardView?.setAdditionalTextOrHide(
                                        FormattedText
                                            .createResource(requireContext(), R.string.weather_for)
                                            .withValue(cityName)
                                            .text
                                    )
                                }
                            })
                    }
                }
            })
    }

    private fun showForecast(weatherForecast: WeatherForecast) {
        // Indices 0 to 2 are in range only because the caller checked for at least three days.
        val todayForecast = weatherForecast.days[0].forecast
        val tomorrowForecast = weatherForecast.days[1].forecast
        val afterTomorrowForecast = weatherForecast.days[2].forecast
        val context = requireContext()

        WeatherDisplay.loadIcon(
            context,
            weatherCardView?.firstIcon,
            weatherForecast.iconBaseUrl,
            todayForecast,
            WeatherDisplay.IconSize.NORMAL,
            units
        )
        WeatherDisplay.loadIcon(
            context,
            weatherCardView?.secondIcon,
            weatherForecast.iconBaseUrl,
            tomorrowForecast,
            WeatherDisplay.IconSize.NORMAL,
            units
        )
        WeatherDisplay.loadIcon(
            context,
            weatherCardView?.thirdIcon,
            weatherForecast.iconBaseUrl,
            afterTomorrowForecast,
            WeatherDisplay.IconSize.NORMAL,
            units
        )

        // The first two columns use fixed "today" and "tomorrow" labels, and low-to-high
        // temperatures are formatted with the same formatter.
        weatherCardView?.setFirstColumn(
            resources.getString(R.string.today), WeatherDisplay.lowToHighText(
                context,
                todayForecast.temperature,
                temperatureFormatter,
                false
            )
        ) { loadOoi() }
        weatherCardView?.setSecondColumn(
            resources.getString(R.string.tomorrow), WeatherDisplay.lowToHighText(
                context,
                tomorrowForecast.temperature,
                temperatureFormatter,
                false
            )
        ) { loadOoi() }
        // The third label comes from the forecast day itself rather than from a string resource.
        weatherCardView?.setThirdColumn(
            weatherForecast.days[2].getTitle(),
            WeatherDisplay.lowToHighText(
                context,
                afterTomorrowForecast.temperature,
                temperatureFormatter,
                false
            )
        ) { loadOoi() }

        // The action button opens the same target as the three columns.
        weatherCardView?.setActionButton(resources.getString(R.string.forecast)) { loadOoi() }
    }

    private fun loadOoi() {
        // With no id there is nothing to open, so the tap is ignored.
        val ooiId = ooiId ?: return
        // The module receives the same id and type this fragment was created with.
        navigator().navigate(WeatherModuleFragment.newInstance(ooiId, ooiType), null)
    }

    companion object {
        @JvmStatic
        fun newInstance(ooiId: String, ooiType: OoiType): WeatherForecastFragment {
            // These keys must match the ones read in onCreate.
            return WeatherForecastFragment().also {
                it.arguments = Bundle().also { arguments ->
                    arguments.putString("ooi_id", ooiId)
                    arguments.putSerializable("ooi_type", ooiType)
                }
            }
        }
    }
}
