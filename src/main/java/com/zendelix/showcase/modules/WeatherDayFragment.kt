/*
 * Shows one day of a weather forecast for a single object: the object id, type and day index come
 * from the fragment arguments, the forecast comes from WeatherViewModel, and the page is redrawn
 * each time the observed value changes. onCreate must run first because it checks the arguments
 * and builds the formatters that renderForecast and bindPeriod rely on. onCreateView then caches
 * the view references, and onActivityCreated starts observing. setLoadingState switches between
 * the loading view and the swipe-refresh content. renderForecast fills the graphs, warnings,
 * summary fields, up to three highlighted top periods and one inflated row per period, while
 * pull-to-refresh and the reload button send new values back through the same observer.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.format.FormattedText
import com.zendelix.format.NumberFormat
import com.zendelix.formatting.AltitudeFormatter
import com.zendelix.formatting.Labels
import com.zendelix.formatting.FormatterFactory
import com.zendelix.formatting.PercentFormatter
import com.zendelix.formatting.ScalarFormatter
import com.zendelix.formatting.TemperatureFormatter
import com.zendelix.formatting.ValueFormatter
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.display.ScreenDensity
import com.zendelix.framework.display.StringFormatter
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.weather.Importance
import com.zendelix.sdk.objects.weather.Period
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.viewmodel.WeatherViewModel
import com.zendelix.showcase.content.verbose.WeatherDisplay
import com.zendelix.showcase.content.verbose.views.weather.PrecipitationWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.SunshineWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.TemperatureWeatherGraph
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import java.util.TimeZone

/**
 * Each instance shows the day at index weatherDay of the forecast for ooiId; the state below is
 * filled in lifecycle order, arguments and formatters in onCreate and views in onCreateView.
 */
class WeatherDayFragment : BaseFragment() {

    /**
     * Kept for the findViewById lookups in renderForecast; if inflation gives no view it stays
     * null, and every lookup through it then does nothing.
     */
    private var rootView: View? = null
    /**
     * Read from a boolean resource; it decides on which side the compound drawables of the wind
     * and precipitation texts are placed.
     */
    private var isRightToLeft = false
    private var ooiId: String? = null
    private var ooiType = OoiType.OTHER
    /**
     * Index into weather.days; -1 marks it as unset and is rejected by the require in onCreate.
     */
    private var weatherDay = -1
    /**
     * Passed to WeatherDisplay.loadIcon with every icon it loads.
     */
    private var units = ScreenDensity.DEFAULT

    private lateinit var viewModel: WeatherViewModel

    /**
     * The lateinit formatters are assigned only in onCreate, so reading one before onCreate has
     * run throws UninitializedPropertyAccessException.
     */
    private lateinit var temperatureFormatter: TemperatureFormatter
    private lateinit var speedFormatter: ScalarFormatter
    private lateinit var altitudeFormatter: AltitudeFormatter
    private lateinit var dateFormatter: Labels
    private lateinit var timeFormatter: ValueFormatter
    private lateinit var percentFormatter: PercentFormatter

    /**
     * The view fields are assigned in onCreateView and used only through safe calls, so a view
     * missing from the layout is skipped rather than crashing.
     */
    private var currentDateView: TextView? = null
    private var dayContainer: LinearLayout? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var loadingStateView: LoadingStateView? = null
    private var temperatureGraph: TemperatureWeatherGraph? = null
    private var precipitationGraph: PrecipitationWeatherGraph? = null
    private var sunshineGraph: SunshineWeatherGraph? = null
    private var temperatureDivider: AppCompatTextView? = null
    private var temperatureUnderneathZero: AppCompatTextView? = null
    private var iconTemperatureUnderneathZero: AppCompatImageView? = null
    private var weatherGraphs: LinearLayout? = null
    private var snowfallHint: LinearLayout? = null
    private var rainfallHint: LinearLayout? = null
    private var snowfallUnit: TextView? = null
    private var rainfallUnit: TextView? = null
    private var precipitationHint: AppCompatTextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isRightToLeft = resources.getBoolean(R.bool.is_right_to_left)

        ooiId = arguments?.getString("ooi_id")
        // A missing or wrongly typed argument keeps the OTHER default, which later hides the tour
        // start-point line.
        ooiType = (arguments?.getSerializable("ooi_type") as? OoiType) ?: ooiType
        // There are two fallbacks: a missing bundle gives null and then -1, and a missing key
        // gives -1 directly.
        weatherDay = arguments?.getInt("weather_day", -1) ?: -1

        // require throws IllegalArgumentException, so an instance created without the newInstance
        // arguments fails here rather than later when weather.days is indexed.
        require(ooiId != null && weatherDay != -1) {
            "WeatherDayModuleFragment needs an ooi and day to be initialized correctly"
        }

        // ViewModelProvider(this) scopes the model to this fragment, so each day page gets its own
        // instance that survives configuration changes.
        viewModel = ViewModelProvider(this).get(WeatherViewModel::class.java)

        units = ScreenDensity.fromResources(resources)

        // A single factory built from the current context creates all six formatters used by the
        // rendering methods.
        val formatterFactory = FormatterFactory.create(requireContext())
        temperatureFormatter = formatterFactory.createTemperatureFormatter()
        speedFormatter = formatterFactory.createScalarFormatter()
        altitudeFormatter = formatterFactory.createAltitudeFormatter()
        dateFormatter = formatterFactory.createLabels()
        timeFormatter = formatterFactory.createValueFormatter()
        percentFormatter = formatterFactory.createPercentFormatter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_weather_day_page, inflater, container)

        // The lookups run inside apply on the inflated view; if layoutHolder.view is null, none of
        // the fields are assigned and all of them stay null.
        rootView = layoutHolder.view?.apply {
            currentDateView = findViewById(R.id.weather_current_date)
            dayContainer = findViewById(R.id.weather_module_day_container)

            swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
            loadingStateView = findViewById(R.id.loading_state)
            temperatureGraph = findViewById(R.id.temperature_weather_graph)
            temperatureDivider = findViewById(R.id.temperature_divider)
            temperatureUnderneathZero = findViewById(R.id.temperature_underneath_zero)
            iconTemperatureUnderneathZero = findViewById(R.id.icon_temperature_underneath_zero)
            weatherGraphs = findViewById(R.id.weather_graphs)
            precipitationGraph = findViewById(R.id.precipitation_weather_graph)
            snowfallHint = findViewById(R.id.weather_precipitation_snowfall_hint)
            rainfallHint = findViewById(R.id.weather_precipitation_rainfall_hint)
            snowfallUnit = findViewById(R.id.weather_precipitation_snowfall_unit)
            rainfallUnit = findViewById(R.id.weather_precipitation_rainfall_unit)
            precipitationHint = findViewById(R.id.weather_precipitation_hint)
            sunshineGraph = findViewById(R.id.sunshine_weather_graph)
        }

        // Converts 180 dp to pixels for the current density, so the pull needed to start a refresh
        // has the same physical length on every screen.
        swipeRefreshLayout?.setDistanceToTriggerSync(DisplayUtils.dpToPxInt(requireContext(), 180f))

        // The spinner stays on until setLoadingState clears isRefreshing, which happens when the
        // observer receives the next forecast value or null.
        swipeRefreshLayout?.setOnRefreshListener {
            swipeRefreshLayout?.isRefreshing = true
            viewModel.refresh()
        }

        // Reloading from the error view switches to BUSY first, so the content stays hidden until
        // the observer delivers a result.
        loadingStateView?.setOnReloadClickListener {
            setLoadingState(LoadingStateView.LoadingState.BUSY)
            viewModel.reload()
        }

        return layoutHolder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // ooiId is non-null once the require in onCreate has passed, so this block always runs;
        // the lambda parameter shadows the field.
        ooiId?.let { ooiId ->
            setLoadingState(LoadingStateView.LoadingState.BUSY)

            // Observing with viewLifecycleOwner ties the observer to the view, so it is removed
            // when the view is destroyed. A null forecast is treated as a failed load and shows
            // the error state.
            viewModel.getForecast(ooiId).observe(viewLifecycleOwner) { weather ->
                if (weather != null) {
                    setLoadingState(LoadingStateView.LoadingState.IDLE)

                    renderForecast(weather)
                } else {
                    setLoadingState(LoadingStateView.LoadingState.ERRONEOUS)
                }
            }
        }
    }

    /**
     * The content is visible only in the IDLE states, while BUSY and ERRONEOUS leave the loading
     * view on its own. isRefreshing is cleared in every case, so the pull spinner stops whatever
     * the outcome.
     */
    private fun setLoadingState(loadingState: LoadingStateView.LoadingState) {
        loadingStateView?.state = loadingState
        when (loadingState) {
            LoadingStateView.LoadingState.IDLE,
            LoadingStateView.LoadingState.IDLE_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.VISIBLE
            }
            LoadingStateView.LoadingState.BUSY,
            LoadingStateView.LoadingState.BUSY_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.GONE
            }
            LoadingStateView.LoadingState.ERRONEOUS,
            LoadingStateView.LoadingState.ERRONEOUS_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.GONE
            }
        }

        swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * Fills one of the three top slots from a period; every view parameter may be null, and a null
     * view is skipped.
     */
    private fun bindPeriod(period: Period,
                           iconBaseUrl: String,
                           title: TextView?,
                           icon: ImageView?,
                           highTemperature: TextView?,
                           chill: TextView?,
                           snowLine: TextView?) {
        title?.text = period.title

        icon?.apply {
            // Inside apply, icon is the parameter that loadIcon targets, and contentDescription is
            // set on that same view from the weather code.
            WeatherDisplay.loadIcon(requireContext(), icon, iconBaseUrl, period.forecast, WeatherDisplay.IconSize.LARGE, units)
            contentDescription = requireContext().getString(WeatherDisplay.weatherCodeStringRes(period.forecast.icon.code))
        }

        WeatherDisplay.bindTemperatureView(highTemperature, requireContext(), period.forecast.temperature.high, temperatureFormatter, true)
        // Without a chill value, the high temperature is shown in its place, so the chill slot is
        // never blank; for example, a high of 5 with no chill shows 5 twice.
        period.forecast.temperature.chill?.let {
            chill?.text = WeatherDisplay.temperatureText(it, temperatureFormatter)
        } ?: run {
            chill?.text = WeatherDisplay.temperatureText(period.forecast.temperature.high, temperatureFormatter)
        }

        // A snow line of zero or below counts as none, and its view is hidden instead of showing
        // an altitude.
        if (period.forecast.precipitation.snowLine > 0L) {
            snowLine?.text = altitudeFormatter.formatAltitude(period.forecast.precipitation.snowLine)
            snowLine?.contentDescription = requireContext().getString(R.string.weather_snowLine) + " ${snowLine?.text}"
        } else {
            snowLine?.visibility = View.GONE
        }
    }

    /**
     * weatherDay must be a valid index into weather.days, otherwise the first lookup throws
     * IndexOutOfBoundsException.
     */
    private fun renderForecast(weather: WeatherForecast) {
        val day = weather.days[weatherDay]

        // Fewer than three periods hides the whole graph block, and none of the graph data is set.
        if (day.periods.size < 3) {
            weatherGraphs?.visibility = View.GONE
        } else {
            // The list must be mutable because neighbouring periods are added to it; the sunshine
            // graph and the row loop below still read day.periods without those neighbours.
            val periods = CollectionUtils.safeCopy(day.periods)

            // Day 0 has no previous day, so nothing is prepended; otherwise the last period of
            // the previous day is put in front.
            if (weatherDay >= 1) {
                // A neighbouring day with null or empty periods yields null here, and nothing is
                // added.
                val lastPeriodFromYesterday = weather.days[weatherDay - 1].periods?.lastOrNull()
                lastPeriodFromYesterday?.let {
                    periods.add(0, it)
                }
            }

            // The last day has no following day; otherwise the first period of the next day is
            // appended, so the list can grow by two, e.g. 4 periods become 6.
            if (weatherDay < weather.days.size - 1) {
                val firstPeriodFromTomorrow = weather.days[weatherDay + 1].periods?.firstOrNull()
                firstPeriodFromTomorrow?.let {
                    periods.add(it)
                }
            }

            // Builds a day carrying the padded list for the temperature and precipitation graphs.
            // For example, day 2 of a five-day forecast with 4 periods gets 6: yesterday's last
            // period, its own 4 and tomorrow's first.
            val dayWithCorrectPeriods = day.newBuilder().periods(periods).build()

            temperatureGraph?.setData(dayWithCorrectPeriods)
            precipitationGraph?.setData(dayWithCorrectPeriods)
            sunshineGraph?.setData(day)

            precipitationHint?.text = StringFormatter.format(getString(R.string.weather_precipitation_probability))

            // Whenever the graphs are drawn, this branch hides the below-zero notice, its icon and
            // the divider.
            temperatureUnderneathZero?.visibility = View.GONE
            iconTemperatureUnderneathZero?.visibility = View.GONE
            temperatureDivider?.visibility = View.GONE
        }

        // The unit labels are set whether or not the graphs are shown.
        snowfallUnit?.text = altitudeFormatter.snowUnit()
        rainfallUnit?.text = altitudeFormatter.rainfallUnit()

        val tz = TimeZone.getDefault().id
        // Indices 0 and 1 use the today and tomorrow strings; any later index shows day.date
        // through the date formatter.
        currentDateView?.text = when (weatherDay) {
            0 -> resources.getString(R.string.today)
            1 -> resources.getString(R.string.tomorrow)
            else -> dateFormatter.fromMillis(day.date).getLabel(65558)
        }

        // The top block is made visible before the loop and is hidden again after it if no titled
        // period filled a slot.
        rootView?.findViewById<ConstraintLayout>(R.id.weather_period_top)?.visibility = View.VISIBLE

        // Show warnings
        if (day.forecast.main.probabilityOfThunderstorm == Importance.HIGH) {
            // Both warnings share one wrapper, which is shown if either applies; this method only
            // ever sets these views to VISIBLE.
            rootView?.findViewById<LinearLayout>(R.id.weather_module_danger_wrapper)?.visibility = View.VISIBLE
            rootView?.findViewById<TextView>(R.id.weather_module_danger_thunderstorm)?.visibility = View.VISIBLE
        }

        if (day.forecast.wind.strength == Importance.EXTREME) {
            rootView?.findViewById<LinearLayout>(R.id.weather_module_danger_wrapper)?.visibility = View.VISIBLE
            rootView?.findViewById<TextView>(R.id.weather_module_danger_storm)?.visibility = View.VISIBLE
        }

        // The start-point altitude is shown only for tours with a real altitude; NaN means no
        // altitude, and the line is hidden.
        if (!weather.point.altitude.isNaN() && ooiType == OoiType.TOUR) {
            val altitude = altitudeFormatter.formatAltitude(weather.point.altitude)
            rootView?.findViewById<TextView>(R.id.weather_module_tour_start_point)?.apply {
                text = FormattedText.ofResource(requireContext(), R.string.weather_tourStartpoint).withFirst(altitude).text
            }
        } else {
            rootView?.findViewById<TextView>(R.id.weather_module_tour_start_point)?.visibility = View.GONE
        }

        // The day summary shows the weather-code text, sunrise and sunset from the astronomy data,
        // and the day's hours of sun.
        rootView?.findViewById<TextView>(R.id.weather_current_period)?.text = resources.getString(WeatherDisplay.weatherCodeStringRes(day.forecast.icon.code))
        rootView?.findViewById<TextView>(R.id.weather_module_day_sunrise)?.text =
            dateFormatter.fromMillis(day.forecast.astronomy.sunrise).getLabel(1)
        rootView?.findViewById<TextView>(R.id.weather_module_day_sunset)?.text =
            dateFormatter.fromMillis(day.forecast.astronomy.sunset).getLabel(1)
        // Hours of sun are rounded and then printed with one decimal place.
        rootView?.findViewById<TextView>(R.id.weather_module_day_sun)?.text =
            timeFormatter.formatRounded(day.forecast.main.hoursOfSun).formatAs(NumberFormat.oneDecimal())

        // Clears the rows from any earlier render, because the observer calls renderForecast again
        // after each refresh or reload.
        dayContainer?.removeAllViews()

        // These flags are gathered over all of the day's periods and decide, after the loop, which
        // precipitation hints are visible.
        var hasSnowPeriod = false
        var hasRainPeriod = false

        // Counts the titled periods placed in top slots. Untitled periods are skipped, so if the
        // first period has no title, the second one fills slot 0.
        var periodCounter = 0

        for (period in day.periods) {
            val snowPrecip = period.forecast.precipitation.snow
            if (snowPrecip > 0.0) {
                hasSnowPeriod = true
            }

            val rainPrecip = period.forecast.precipitation.rain
            if (rainPrecip > 0.0) {
                hasRainPeriod = true
            }


            // The row is inflated without a parent and added to dayContainer at the end of this
            // iteration.
            val rowView = layoutInflater.inflate(R.layout.view_weather_period_row, null)

            //show top periods
            if (periodCounter < 3 && !period.title.isNullOrEmpty()) {
                // The counter picks the slot, so the first three titled periods fill the first,
                // second and third slots in order.
                when (periodCounter) {
                    0 ->
                        bindPeriod(period, weather.iconBaseUrl,
                            rootView?.findViewById(R.id.weather_period_top_first_title),
                            rootView?.findViewById(R.id.weather_period_top_first_icon),
                            rootView?.findViewById(R.id.weather_period_top_first_temperature),
                            rootView?.findViewById(R.id.weather_period_top_first_temperature_chill),
                            rootView?.findViewById(R.id.weather_period_top_first_snow_line))

                    1 -> bindPeriod(period, weather.iconBaseUrl,
                        rootView?.findViewById(R.id.weather_period_top_second_title),
                        rootView?.findViewById(R.id.weather_period_top_second_icon),
                        rootView?.findViewById(R.id.weather_period_top_second_temperature),
                        rootView?.findViewById(R.id.weather_period_top_second_temperature_chill),
                        rootView?.findViewById(R.id.weather_period_top_second_snow_line))

                    2 -> bindPeriod(period, weather.iconBaseUrl,
                        rootView?.findViewById(R.id.weather_period_top_third_title),
                        rootView?.findViewById(R.id.weather_period_top_third_icon),
                        rootView?.findViewById(R.id.weather_period_top_third_temperature),
                        rootView?.findViewById(R.id.weather_period_top_third_temperature_chill),
                        rootView?.findViewById(R.id.weather_period_top_third_snow_line))
                }

                // This is incremented only inside the branch, which is why the top slots stop
                // filling after three periods.
                periodCounter++
            }

            val periodStart: TextView = rowView.findViewById(R.id.weather_module_period_start)
            val periodEnd: TextView = rowView.findViewById(R.id.weather_module_period_end)
            val periodIcon: ImageView = rowView.findViewById(R.id.weather_module_period_icon)
            val periodTemperature: TextView = rowView.findViewById(R.id.weather_module_period_temperature)
            val periodWind: TextView = rowView.findViewById(R.id.weather_module_period_wind)
            val periodSunHours: TextView = rowView.findViewById(R.id.weather_module_period_sun_hours)
            val periodPrecipitation: TextView = rowView.findViewById(R.id.weather_module_period_precipitation)

            // The row shows the begin and end times of the period, both formatted through the date
            // formatter.
            periodStart.text = dateFormatter.fromMillis(period.begin).getLabel(1)
            periodEnd.text = dateFormatter.fromMillis(period.end).getLabel(1)

            WeatherDisplay.loadIcon(requireContext(), periodIcon, weather.iconBaseUrl, period.forecast, WeatherDisplay.IconSize.NORMAL, units)

            WeatherDisplay.bindTemperatureView(periodTemperature, requireContext(), period.forecast.temperature.high, temperatureFormatter, true)

            // Wind speed is printed as a whole number.
            periodWind.text = speedFormatter.setValue(period.forecast.wind.speed).format(NumberFormat.wholeNumber())

            // The direction is converted to an Exposition and mapped to an arrow drawable; with no
            // direction, or no Exposition for it, a blank spacer drawable takes the arrow's place.
            val altDrawable = period.forecast.wind.direction?.let { Exposition.from(it) }?.let {
                when (it) {
                    Exposition.NORTH -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_up75)
                    Exposition.EAST -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_right75)
                    Exposition.SOUTH -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_down75)
                    Exposition.WEST -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_left75)
                    Exposition.NORTH_EAST -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_up_right75)
                    Exposition.SOUTH_EAST -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_down_right75)
                    Exposition.NORTH_WEST -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_up_left75)
                    Exposition.SOUTH_WEST -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_down_left75)
                }
            } ?: ContextCompat.getDrawable(requireContext(), R.drawable.ic_blank_spacer_75)

            // The wind icon is added only when the wind strength is EXTREME; otherwise that
            // drawable slot is left empty.
            val stormDrawable = if (period.forecast.wind.strength == Importance.EXTREME)
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_wind75)
            else null

            // In right-to-left layouts the arrow and the wind icon swap sides, so the arrow stays
            // on the start side of the text.
            if (isRightToLeft) {
                periodWind.setCompoundDrawablesWithIntrinsicBounds(stormDrawable, null, altDrawable, null)
            } else {
                periodWind.setCompoundDrawablesWithIntrinsicBounds(altDrawable, null, stormDrawable, null)
            }

            periodSunHours.text = timeFormatter.formatRounded(period.forecast.main.hoursOfSun).formatAs(NumberFormat.oneDecimal())

            val precipitation = period.forecast.precipitation
            val snow = precipitation.snow
            val rain = precipitation.rain

            // The period counts as snow if any snow falls, or if there is no precipitation at all
            // and the high is below zero. For example, snow 0, rain 0 and a high of -2 counts as
            // snow, while snow 0 and rain 1.5 counts as rain.
            val isSnow = snow > 0.0 ||
                    // fallback
                    snow == 0.0 && rain == 0.0 && period.forecast.temperature.high < 0

            // The formatted probability becomes the first argument of the low_to_high string; the
            // snow depth or rainfall amount becomes the second.
            val formattedProbability = percentFormatter.setValue(precipitation.probability).format()
            val text = FormattedText.ofResource(requireContext(), R.string.low_to_high).withFirst(formattedProbability)
            // Snow rows get a snowflake drawable on the start side, and rain rows get none; each
            // row is freshly inflated, so no drawable is left over from an earlier render.
            if (isSnow) {
                periodPrecipitation.text = text.withSecond(altitudeFormatter.formatSnowDepth(snow)).text

                val snowflakesDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_snowflake_alt75)
                if (isRightToLeft) {
                    periodPrecipitation.setCompoundDrawablesWithIntrinsicBounds(null, null, snowflakesDrawable, null)
                } else {
                    periodPrecipitation.setCompoundDrawablesWithIntrinsicBounds(snowflakesDrawable, null, null, null)
                }
            } else {
                periodPrecipitation.text = text.withSecond(altitudeFormatter.formatRainfall(rain)).text
            }

            dayContainer?.addView(rowView)
        }

        if (periodCounter == 0) {
            // hide top container, we didn't display any period
            rootView?.findViewById<ConstraintLayout>(R.id.weather_period_top)?.visibility = View.GONE
        } else {
            // hide chill and snow line of the top slots that got no period
            // eg: if 2 periods are rendered, hide the ones for the third one
            for (i in periodCounter..3) {
                // The range starts at the first unfilled slot. For example, with a counter of 2, i
                // = 2 hides the third slot's views and i = 3 matches no branch.
                when (i) {
                    0 -> {
                        rootView?.findViewById<View>(R.id.weather_period_top_first_chill)?.visibility = View.GONE
                        rootView?.findViewById<View>(R.id.weather_period_top_first_snow_line)?.visibility = View.GONE
                    }
                    1 -> {
                        rootView?.findViewById<View>(R.id.weather_period_top_second_chill)?.visibility = View.GONE
                        rootView?.findViewById<View>(R.id.weather_period_top_second_snow_line)?.visibility = View.GONE
                    }
                    2 -> {
                        rootView?.findViewById<View>(R.id.weather_period_top_third_chill)?.visibility = View.GONE
                        rootView?.findViewById<View>(R.id.weather_period_top_third_snow_line)?.visibility = View.GONE
                    }
                }
            }
        }

        // Each hint is shown only when its kind of precipitation occurs in the day.
        snowfallHint?.visibility = if (hasSnowPeriod) View.VISIBLE else View.GONE
        rainfallHint?.visibility = if (hasRainPeriod) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * A non-null title is stored as a string; otherwise the weather string resource id is
         * stored, and this class's own code reads neither key. The other three keys are the ones
         * onCreate reads, and weatherDay must not be -1, or the require in onCreate throws.
         */
        fun newInstance(ooiId: String,
                        title: String?,
                        ooiType: OoiType,
                        weatherDay: Int): WeatherDayFragment {
            val fragment = WeatherDayFragment()

            val args = Bundle()
            if (title != null) {
                args.putString("module_title", title)
            } else {
                args.putInt("module_title_id", R.string.weather)
            }

            args.putString("ooi_id", ooiId)
            // The OoiType is stored as Serializable and cast back with as? in onCreate.
            args.putSerializable("ooi_type", ooiType)
            args.putInt("weather_day", weatherDay)

            fragment.arguments = args

            return fragment
        }
    }
}
