package com.zendelix.showcase.content.verbose

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.showcase.content.verbose.views.weather.PrecipitationWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.TemperatureWeatherGraph
import com.zendelix.showcase.startStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The weather display of a hut's forecast from the stand-in (temperature texts and colours). */
@RunWith(RobolectricTestRunner::class)
class WeatherDisplayTest {

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        startStandIns()
    }

    @Test
    fun hutForecastShowsLowToHighAndColoursFrostBlue() {
        val forecast = OAX(context).weather().loadForecast("4001").sync()!!
        val today = forecast.days[0].forecast.temperature
        val formatter = FormatterFactory.create(context).createTemperatureFormatter()

        val high = formatter.setValue(today.high).formatWithLabel()
        val low = formatter.setValue(today.low).formatWithLabel()
        // The high value fills the first slot of the text, the low value the second.
        val text = WeatherDisplay.lowToHighText(context, today, formatter, false)
        assertTrue(text, text.indexOf(high) in 0 until text.indexOf(low))

        // The hut lies at 3454 m, so its low is below zero and gets the frost colour.
        assertTrue(today.low < 0)
        val view = TextView(context)
        WeatherDisplay.bindTemperatureView(view, context, today.low, formatter, true)
        assertEquals(ContextCompat.getColor(context, R.color.weather_temperature_underneath_zero), view.currentTextColor)
        WeatherDisplay.bindTemperatureView(view, context, 20, formatter, true)
        assertEquals(ContextCompat.getColor(context, R.color.weather_temperature_mid), view.currentTextColor)
    }

    @Test
    fun lastDaysGraphsDrawWithTheDayBeforesLastPeriodInFront() {
        val forecast = OAX(context).weather().loadForecast("4001").sync()!!
        // as the day page gives the graphs the last day: the day before's last period first (on another date)
        val last = forecast.days.last()
        val day = last.newBuilder().periods(listOf(forecast.days[forecast.days.size - 2].periods.last()) + last.periods).build()
        for (graph in listOf(TemperatureWeatherGraph(context, null).apply { setData(day) }, PrecipitationWeatherGraph(context, null).apply { setData(day) })) {
            graph.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            graph.layout(0, 0, 480, graph.measuredHeight)
            // the first period's neighbour was looked up at index -1
            graph.draw(Canvas(Bitmap.createBitmap(480, graph.measuredHeight, Bitmap.Config.ARGB_8888)))
        }
    }

    @Test
    fun withoutFormatterTheTemperatureViewIsHidden() {
        val view = TextView(context)
        WeatherDisplay.bindTemperatureView(view, context, 5, null, true)
        assertEquals(View.GONE, view.visibility)
    }
}
