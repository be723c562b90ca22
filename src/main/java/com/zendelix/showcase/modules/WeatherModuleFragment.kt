/*
 * Shows a multi-day weather forecast for the item whose id and type arrive in the fragment
 * arguments built by newInstance. onCreate reads those arguments, gets the view model and builds
 * the formatters. onCreateView inflates the layout, caches its views and wires pull-to-refresh and
 * the error reload button. onActivityCreated observes the forecast and switches the loading state.
 * renderForecast then fills in the current conditions, the three graphs, the precipitation hints
 * and one clickable row per day, and each row opens a per-day fragment for its index. The
 * formatters and views must exist before the first forecast arrives, so this lifecycle order
 * matters.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.format.FormattedText
import com.zendelix.format.NumberFormat
import com.zendelix.formatting.AltitudeFormatter
import com.zendelix.formatting.FormatterFactory
import com.zendelix.formatting.Labels
import com.zendelix.formatting.PercentFormatter
import com.zendelix.formatting.TemperatureFormatter
import com.zendelix.formatting.ValueFormatter
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.display.ScreenDensity
import com.zendelix.framework.display.StringFormatter
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.showcase.content.verbose.WeatherDisplay
import com.zendelix.showcase.content.verbose.views.weather.PrecipitationWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.SunshineWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.TemperatureWeatherGraph
import com.zendelix.showcase.viewmodel.WeatherViewModel
import com.zendelix.showcase.framework.ColorParser
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState

class WeatherModuleFragment : NavigationRequest() {

    // Used to determine if snowflake should be shown to the left of the precipitation value
    private var isRightToLeft = false
    /**
     * Scoped to this fragment through ViewModelProvider(this), so the same instance survives
     * configuration changes and refresh, reload and getForecast all act on it.
     */
    private lateinit var viewModel: WeatherViewModel

    private var rootView: View? = null

    /**
     * Stays null when the "ooi_id" argument is absent; then no forecast is observed and day-row
     * clicks do nothing.
     */
    private var ooiId: String? = null

    /**
     * Set only in onCreate; reading any of these formatters earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var altitudeFormatter: AltitudeFormatter
    private lateinit var temperatureFormatter: TemperatureFormatter
    private lateinit var dateFormatter: Labels
    private lateinit var timeFormatter: ValueFormatter
    private lateinit var percentFormatter: PercentFormatter

    /**
     * View references are filled in onCreateView and read through safe calls, so a view missing
     * from the layout is skipped rather than crashing.
     */
    private var currentContainer: ConstraintLayout? = null
    private var currentPattern: CoordinatorLayout? = null
    private var dayContainer: LinearLayout? = null
    private var currentIcon: ImageView? = null
    private var currentTemperature: TextView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var loadingState: LoadingStateView? = null

    private var temperatureGraph: TemperatureWeatherGraph? = null
    private var precipitationGraph: PrecipitationWeatherGraph? = null
    private var sunshineGraph: SunshineWeatherGraph? = null
    private var snowfallHint: LinearLayout? = null
    private var rainfallHint: LinearLayout? = null
    private var snowfallUnit: TextView? = null
    private var rainfallUnit: TextView? = null
    private var precipitationHint: AppCompatTextView? = null

    /**
     * Only OoiType.TOUR lets renderForecast show the start-point altitude.
     */
    private var ooiType = OoiType.OTHER
    private var iconStyle: ScreenDensity = ScreenDensity.DEFAULT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isRightToLeft = resources.getBoolean(R.bool.is_right_to_left)

        ooiId = arguments?.getString("ooi_id")
        // Falls back to OTHER if "ooi_type" is missing, null or not an OoiType.
        ooiType = arguments?.getSerializable("ooi_type") as? OoiType ?: OoiType.OTHER

        // Created before the view exists, so onCreateView listeners and the observer in
        // onActivityCreated can use it.
        viewModel = ViewModelProvider(this).get(WeatherViewModel::class.java)

        iconStyle = ScreenDensity.fromResources(resources)

        // Formatter init
        val formatterFactory = FormatterFactory.create(requireContext())
        altitudeFormatter = formatterFactory.createAltitudeFormatter()
        temperatureFormatter = formatterFactory.createTemperatureFormatter()
        dateFormatter = formatterFactory.createLabels()
        timeFormatter = formatterFactory.createValueFormatter()
        percentFormatter = formatterFactory.createPercentFormatter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Kept in a field because renderForecast looks up the tour start point view on it each
        // time it renders.
        rootView = LayoutHolder.inflate(R.layout.fragment_weather_module, inflater, container).view

        setupToolbar(rootView?.findViewById<Toolbar>(R.id.toolbar))

        rootView?.run {
            currentContainer = findViewById(R.id.weather_module_current_container)
            currentPattern = findViewById(R.id.weather_module_current_pattern)
            currentIcon = findViewById(R.id.weather_module_current_icon)
            currentTemperature = findViewById(R.id.weather_module_current_temperature)
            dayContainer = findViewById(R.id.weather_module_day_container)
            swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
            loadingState = findViewById(R.id.loading_state)

            temperatureGraph = findViewById(R.id.temperature_weather_graph)
            precipitationGraph = findViewById(R.id.precipitation_weather_graph)
            snowfallHint = findViewById(R.id.weather_precipitation_snowfall_hint)
            rainfallHint = findViewById(R.id.weather_precipitation_rainfall_hint)
            snowfallUnit = findViewById(R.id.weather_precipitation_snowfall_unit)
            rainfallUnit = findViewById(R.id.weather_precipitation_rainfall_unit)
            precipitationHint = findViewById(R.id.weather_precipitation_hint)
            sunshineGraph = findViewById(R.id.sunshine_weather_graph)
        }

        // Swipe to refresh
        swipeRefreshLayout?.run {
            // A 180 dp pull distance is converted to pixels for the current screen before it is
            // passed on.
            setDistanceToTriggerSync(DisplayUtils.dpToPxInt(requireContext(), 180F))
            setOnRefreshListener {
                // The spinner is set on here and turned off by the next updateLoadingState call,
                // which always clears isRefreshing.
                swipeRefreshLayout?.isRefreshing = true
                viewModel.refresh()
            }
        }

        // Reload click in error message
        loadingState?.setOnReloadClickListener {
            // BUSY hides the content while the reload runs, so only the loading view is visible.
            updateLoadingState(LoadingStateView.LoadingState.BUSY)
            viewModel.reload()
        }

        setupRootView(rootView)

        return rootView
    }

    /**
     * Maps the loading state to content visibility: both IDLE states show the swipe layout, while
     * the BUSY and ERRONEOUS states hide it. Any other state leaves visibility unchanged, and the
     * refresh spinner is reset in every case.
     */
    private fun updateLoadingState(state: LoadingState) {
        loadingState?.state = state
        when (state) {
            LoadingState.IDLE,
            LoadingState.IDLE_MESSAGE -> swipeRefreshLayout?.visibility = View.VISIBLE

            LoadingState.BUSY,
            LoadingState.BUSY_MESSAGE -> swipeRefreshLayout?.visibility = View.GONE

            LoadingState.ERRONEOUS,
            LoadingState.ERRONEOUS_MESSAGE -> swipeRefreshLayout?.visibility = View.GONE

            else -> {
            }
        }
        swipeRefreshLayout?.isRefreshing = false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without an id nothing is requested and the loading view keeps whatever state the layout
        // gives it.
        ooiId?.let { ooiId ->

            updateLoadingState(LoadingState.BUSY)

            // Bound to viewLifecycleOwner so updates stop when the view is destroyed; each
            // non-null emission re-renders everything, and null means an error.
            viewModel.getForecast(ooiId).observe(viewLifecycleOwner, Observer { forecast ->
                // Update LoadingState view
                if (forecast != null) {
                    updateLoadingState(LoadingState.IDLE)
                    renderForecast(forecast)
                } else {
                    updateLoadingState(LoadingState.ERRONEOUS)
                }
            })
        }
    }

    /**
     * Redraws the whole screen from one forecast and can run many times, so each step overwrites
     * or clears what an earlier call left behind.
     */
    private fun renderForecast(forecast: WeatherForecast) {
        // Current
        currentIcon.let { icon ->
            WeatherDisplay.loadIcon(requireContext(), icon, forecast.getIconBaseUrl(), forecast.getCurrent(), WeatherDisplay.IconSize.LARGE, iconStyle)
        }

        // The high temperature is cut to an Int before formatting, so 7.8 becomes 7 and -2.7
        // becomes -2.
        currentTemperature?.let { temperature ->
            temperature.text = temperatureFormatter.setValue(forecast.getCurrent().getTemperature().high.toInt()).format()
        }

        // Graphs
        temperatureGraph?.setData(forecast)
        precipitationGraph?.setData(forecast)
        sunshineGraph?.setData(forecast)

        // Hints
        precipitationHint?.text = StringFormatter.format(getString(R.string.weather_precipitation_probability))
        snowfallUnit?.text = altitudeFormatter.snowUnit()
        rainfallUnit?.text = altitudeFormatter.rainfallUnit()

        // Current background color
        val iconBackgroundColor = forecast.getCurrent()?.icon?.backgroundColor
        // If the color string cannot be parsed, the container keeps its previous background.
        ColorParser.parse(iconBackgroundColor)?.run {
            currentContainer?.setBackgroundColor(this)
        }

        // Current background pattern
        WeatherDisplay.setIconBackground(requireContext(), currentPattern, forecast.getIconBaseUrl(), forecast.getCurrent(), iconStyle)

        // Hide tour start point if not available
        if (forecast.getPoint().altitude.isNaN() || ooiType != OoiType.TOUR) {
            rootView?.findViewById<TextView>(R.id.weather_module_tour_start_point)?.visibility = View.GONE
        } else {
            altitudeFormatter.formatAltitude(forecast.getPoint().altitude).also { formattedAltitude ->
                rootView?.findViewById<TextView>(R.id.weather_module_tour_start_point)?.text = FormattedText.ofResource(requireContext(), R.string.weather_tourStartpoint).withFirst(formattedAltitude).text
            }
        }

        // Clearing first keeps repeated emissions from stacking duplicate day rows.
        dayContainer?.removeAllViews()

        // These flags collect over all days and afterwards decide which precipitation hints are
        // visible.
        var hasSnow = false
        var hasRain = false
        var dayIndex = 0
        for (day in forecast.getDays()) {
            if (day.forecast.precipitation.snow > 0) {
                hasSnow = true
            }
            if (day.forecast.precipitation.rain > 0) {
                hasRain = true
            }
            val row = layoutInflater.inflate(R.layout.view_weather_day_row, null)

            val dayText = row.findViewById<TextView>(R.id.weather_module_day_text)
            val dayIcon = row.findViewById<ImageView>(R.id.weather_module_day_icon)
            val dayTemperature = row.findViewById<TextView>(R.id.weather_module_day_temperature)
            val dayPrecipitation = row.findViewById<TextView>(R.id.weather_module_day_precipitation)
            val daySunHours = row.findViewById<TextView>(R.id.weather_module_day_sun_hours)

            dayText.text = day.title
            // When the title is just the weekday name, the row shows the date label from the
            // formatter instead.
            if (day.title == day.weekday) {
                dayText.text = dateFormatter.fromMillis(day.date).getLabel(163858)
            }

            WeatherDisplay.loadIcon(requireContext(), dayIcon, forecast.getIconBaseUrl(), day.forecast, WeatherDisplay.IconSize.NORMAL, iconStyle)

            WeatherDisplay.bindLowToHighView(requireContext(), dayTemperature, day.forecast.temperature, temperatureFormatter, true)

            // A snowflake appears when snow is forecast, or when rain probability is 0 and the
            // truncated high is below zero: a high of -1.5 gives -1 and a flake, while -0.4 gives
            // 0 and none. The drawable goes on the end side for right-to-left layouts.
            if (day.forecast.precipitation.snow > 0 ||
                (day.forecast.precipitation.probability == 0 && day.forecast.temperature.high.toInt() < 0)
            ) {
                val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_snowflake_alt75)
                if (isRightToLeft) {
                    dayPrecipitation.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
                } else {
                    dayPrecipitation.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                }
            }

            dayPrecipitation.text = percentFormatter.setValue(day.forecast.precipitation.probability).format()
            // Hours of sunshine are rounded and shown as a whole number.
            daySunHours.text = timeFormatter.formatRounded(day.forecast.main.hoursOfSun).formatAs(NumberFormat.wholeNumber())

            // A val copy is captured so each row's listener keeps its own position; capturing the
            // var dayIndex would give every row the final count.
            val index = dayIndex
            row.setOnClickListener {
                ooiId?.let { ooiId ->
                    val fragment = WeatherDayModuleFragment.newInstance(ooiId, null, ooiType, index)
                    navigationHost().navigate(fragment, null)
                }
            }

            // Weekend background color
            if (day.isWeekend) {
                // Weekend rows get a gray background; other rows keep the background from the row
                // layout.
                row.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.oa_gray_background))
            }

            dayContainer?.addView(row)

            // Advanced after the row is added, so indices match the order of forecast.getDays().
            dayIndex += 1
        }

        // Each hint is shown only when its kind of precipitation occurs in the forecast.
        snowfallHint?.visibility = if (hasSnow) View.VISIBLE else View.GONE
        rainfallHint?.visibility = if (hasRain) View.VISIBLE else View.GONE
    }

    companion object {

        /**
         * Packs the arguments that onCreate reads; a null ooiType is stored as is, and onCreate
         * turns it into OTHER.
         */
        fun newInstance(ooiId: String, ooiType: OoiType?): WeatherModuleFragment {
            val args = Bundle()
            // This title resource id is put in the arguments but never read within this fragment.
            args.putInt("module_title_id", R.string.weather_10dayPreview)
            args.putString("ooi_id", ooiId)
            args.putSerializable("ooi_type", ooiType)

            return WeatherModuleFragment().apply { arguments = args }
        }
    }
}
