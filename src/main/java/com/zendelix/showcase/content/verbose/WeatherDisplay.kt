/*
 * Builds weather-icon URLs from a base URL plus a forecast's icon code, and binds icons, tiled
 * pattern backgrounds, colored temperatures and low/high ranges into Android views. The two URL
 * builders keep only the scheme, authority and path of the base URL and add one file-name segment.
 * The load and bind helpers use those builders and the formatting helpers, then hand the result to
 * Glide or to the view. Each bind helper returns quietly when given a null view or layout. The
 * temperature helpers reuse a caller-supplied TemperatureFormatter by calling setValue before each
 * format.
 */
package com.zendelix.showcase.content.verbose

import android.content.Context
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.format.FormattedText
import com.zendelix.formatting.TemperatureFormatter
import com.zendelix.framework.display.ScreenDensity
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.weather.Forecast
import com.zendelix.sdk.objects.weather.Icon
import com.zendelix.sdk.objects.weather.Temperature
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.framework.setTextWithLinks

/**
 * Static helpers for the weather presentation.
 */
@Suppress("MemberVisibilityCanBePrivate")
object WeatherDisplay {

    /**
     * The size number is written into the icon file name as decimal text, so it has to match the
     * sizes the icon server offers.
     */
    enum class IconSize(val size: Int) {
        NORMAL(100),
        MEDIUM(125),
        LARGE(150)
    }

    /**
     * For MEDIUM, the last segment is the icon code's raw value, then "125", then the density's
     * file suffix. Any query or fragment on the base URL is dropped, because only its scheme,
     * authority and path are copied.
     */
    fun buildIconUrl(iconBaseUrl: String, forecast: Forecast, size: IconSize, density: ScreenDensity): String {
        val iconUri = Uri.parse(iconBaseUrl)

        val uri = UriBuilder()
            .scheme(iconUri.scheme)
            .authority(iconUri.authority)
            .appendPath(iconUri.path?.let { it.removePrefix("/") })
            .appendPath(forecast.icon.code.mRawValue + size.size + density.fileSuffix())
            .build()

        return uri.toString()
    }

    fun loadIcon(context: Context, view: ImageView?, iconBaseUrl: String, forecast: Forecast, size: IconSize, density: ScreenDensity) {
        // With no view there is nothing to describe or load, so neither the content description
        // nor the Glide request is set up.
        if (view == null) return
        // The accessibility text comes from weatherCodeStringRes, so it names the same code that
        // the icon URL uses.
        view.contentDescription = context.getString(weatherCodeStringRes(forecast.icon.code))
        val iconUrl = buildIconUrl(iconBaseUrl, forecast, size, density)
        OAGlide.with(context)
            .load(iconUrl)
            .into(view)
    }

    /**
     * Same URL layout as buildIconUrl, but the file name is prefixed with "Pattern" and always
     * uses the NORMAL size (100), whatever the caller's size.
     */
    fun buildPatternIconUrl(iconBaseUrl: String, forecast: Forecast, density: ScreenDensity): String {
        val iconUri = Uri.parse(iconBaseUrl)
        val uri = UriBuilder()
            .scheme(iconUri.scheme)
            .authority(iconUri.authority)
            .appendPath(iconUri.path?.let { it.removePrefix("/") })
            .appendPath("Pattern" + forecast.icon.code.mRawValue + IconSize.NORMAL.size + density.fileSuffix())
            .build()
        return uri.toString()
    }

    fun setIconBackground(context: Context, layout: CoordinatorLayout?, iconBaseUrl: String, forecast: Forecast, density: ScreenDensity) {
        if (layout == null) return
        // The pattern image is not put in an ImageView. BackgroundTileTarget receives it and tiles
        // it across the layout.
        val url = buildPatternIconUrl(iconBaseUrl, forecast, density)
        OAGlide.with(context)
            .load(url)
            .into(BackgroundTileTarget(layout))
    }

    fun temperatureText(value: Int, temperatureFormatter: TemperatureFormatter?): String {
        // A missing formatter gives an empty string, which bindTemperatureView treats as a signal
        // to hide its view.
        if (temperatureFormatter == null) return ""
        return temperatureFormatter.setValue(value).format()
    }

    /**
     * The view is hidden when the formatter is null or formats to "", or when the view is null.
     * Otherwise the text is set and, if colored is true, tinted by raw value: -1 goes below zero,
     * 0 and 14 go low, 15 and 29 go mid, and 30 or more goes high.
     */
    fun bindTemperatureView(view: TextView?, context: Context, value: Int, temperatureFormatter: TemperatureFormatter?, colored: Boolean) {
        val text = temperatureText(value, temperatureFormatter)
        if (text != "" && view != null) {
            view.text = text
            if (colored) {
                val color = when {
                    value < 0 -> ContextCompat.getColor(context, R.color.weather_temperature_underneath_zero)
                    0 <= value && value <= 14 -> ContextCompat.getColor(context, R.color.weather_temperature_low)
                    15 <= value && value <= 29 -> ContextCompat.getColor(context, R.color.weather_temperature_mid)
                    else -> ContextCompat.getColor(context, R.color.weather_temperature_high)
                }
                view.setTextColor(color)
            }
        } else {
            // The safe call means a null view falls through to here without any effect.
            view?.visibility = View.GONE
        }
    }

    fun lowToHighText(context: Context, temperature: Temperature, temperatureFormatter: TemperatureFormatter, bold: Boolean): String {
        // The formatter is shared and stateful, so each formatted string is taken right after its
        // own setValue call. Reordering these calls would label both values the same.
        val high = temperatureFormatter.setValue(temperature.high).formatWithLabel()
        val low = temperatureFormatter.setValue(temperature.low).formatWithLabel().let {
            // Only the low value is wrapped in strong tags when bold is set. The result is markup
            // for setTextWithLinks, not plain text.
            if (bold) "<strong>$it</strong>" else it
        }

        // The high value fills the first placeholder of low_to_high and the low value fills the
        // second.
        return FormattedText
            .ofResource(context, R.string.low_to_high)
            .withFirst(high)
            .withSecond(low)
            .text
    }

    fun bindLowToHighView(
        context: Context, view: TextView?, temperature: Temperature, temperatureFormatter: TemperatureFormatter, bold: Boolean
    ) {
        if (view == null) return
        val text = lowToHighText(context, temperature, temperatureFormatter, bold)
        // setTextWithLinks is used because the text may carry the strong markup built in
        // lowToHighText.
        view.setTextWithLinks(text)
    }

    /**
     * Maps a weather icon code to its description string; day and night variants share one text except for sunny.
     */
    fun weatherCodeStringRes(weatherCode: Icon.Code): Int {
        // The when has no else branch, so it must cover every Icon.Code value for the code to
        // compile. A new code needs a mapping here.
        return when (weatherCode) {
            Icon.Code.CLOUD_BRIGHT_RAIN_DRIZZLE, Icon.Code.CLOUD_BRIGHT_RAIN_DRIZZLE_NIGHT -> R.string.WeatherCode_CloudBrightRainDrizzle
            Icon.Code.CLOUD_BRIGHT_RAIN_EASY, Icon.Code.CLOUD_BRIGHT_RAIN_EASY_NIGHT -> R.string.WeatherCode_CloudBrightRainEasy
            Icon.Code.CLOUD_BRIGHT_RAIN_HARD, Icon.Code.CLOUD_BRIGHT_RAIN_HARD_NIGHT -> R.string.WeatherCode_CloudBrightRainHard
            Icon.Code.CLOUD_BRIGHT_RAIN_SNOW_EASY, Icon.Code.CLOUD_BRIGHT_RAIN_SNOW_EASY_NIGHT -> R.string.WeatherCode_CloudBrightRainSnowEasy
            Icon.Code.CLOUD_BRIGHT_RAIN_SNOW_HARD, Icon.Code.CLOUD_BRIGHT_RAIN_SNOW_HARD_NIGHT -> R.string.WeatherCode_CloudBrightRainSnowHard
            Icon.Code.CLOUD_BRIGHT_SNOW_DRIZZLE, Icon.Code.CLOUD_BRIGHT_SNOW_DRIZZLE_NIGHT -> R.string.WeatherCode_CloudBrightSnowDrizzle
            Icon.Code.CLOUD_BRIGHT_SNOW_EASY, Icon.Code.CLOUD_BRIGHT_SNOW_EASY_NIGHT -> R.string.WeatherCode_CloudBrightSnowEasy
            Icon.Code.CLOUD_BRIGHT_SNOW_HARD, Icon.Code.CLOUD_BRIGHT_SNOW_HARD_NIGHT -> R.string.WeatherCode_CloudBrightSnowHard
            Icon.Code.CLOUD_THUNDER_RAIN, Icon.Code.CLOUD_THUNDER_RAIN_NIGHT -> R.string.WeatherCode_CloudThunderRain
            Icon.Code.CLOUD_THUNDER_RAIN_SNOW, Icon.Code.CLOUD_THUNDER_RAIN_SNOW_NIGHT -> R.string.WeatherCode_CloudThunderRainSnow
            Icon.Code.CLOUD_THUNDER_SNOW, Icon.Code.CLOUD_THUNDER_SNOW_NIGHT -> R.string.WeatherCode_CloudThunderSnow
            Icon.Code.CLOUDY_BRIGHT, Icon.Code.CLOUDY_BRIGHT_NIGHT -> R.string.WeatherCode_CloudyBright
            Icon.Code.SUN_BRIGHT_CLOUD, Icon.Code.SUN_BRIGHT_CLOUD_NIGHT -> R.string.WeatherCode_SunBrightCloud
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_DRIZZLE, Icon.Code.SUN_CLOUD_BRIGHT_RAIN_DRIZZLE_NIGHT -> R.string.WeatherCode_SunCloudBrightRainDrizzle
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_EASY, Icon.Code.SUN_CLOUD_BRIGHT_RAIN_EASY_NIGHT -> R.string.WeatherCode_SunCloudBrightRainEasy
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_HARD, Icon.Code.SUN_CLOUD_BRIGHT_RAIN_HARD_NIGHT -> R.string.WeatherCode_SunCloudBrightRainHard
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_EASY, Icon.Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_EASY_NIGHT -> R.string.WeatherCode_SunCloudBrightRainSnowEasy
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_SNOW, Icon.Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_NIGHT -> R.string.WeatherCode_SunCloudBrightRainSnow
            Icon.Code.SUN_CLOUD_BRIGHT_SNOW_DRIZZLE, Icon.Code.SUN_CLOUD_BRIGHT_SNOW_DRIZZLE_NIGHT -> R.string.WeatherCode_SunCloudBrightSnowDrizzle
            Icon.Code.SUN_CLOUD_BRIGHT_SNOW_EASY, Icon.Code.SUN_CLOUD_BRIGHT_SNOW_EASY_NIGHT -> R.string.WeatherCode_SunCloudBrightSnowEasy
            Icon.Code.SUN_CLOUD_BRIGHT_SNOW_HARD, Icon.Code.SUN_CLOUD_BRIGHT_SNOW_HARD_NIGHT -> R.string.WeatherCode_SunCloudBrightSnowHard
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_THUNDER, Icon.Code.SUN_CLOUD_BRIGHT_RAIN_THUNDER_NIGHT -> R.string.WeatherCode_SunCloudBrightRainThunder
            Icon.Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_THUNDER, Icon.Code.SUN_CLOUD_BRIGHT_RAIN_SNOW_THUNDER_NIGHT -> R.string.WeatherCode_SunCloudBrightRainSnowThunder
            Icon.Code.SUN_CLOUD_BRIGHT_SNOW_THUNDER, Icon.Code.SUN_CLOUD_BRIGHT_SNOW_THUNDER_NIGHT -> R.string.WeatherCode_SunCloudBrightSnowThunder
            Icon.Code.SUN_CLOUDY_BRIGHT, Icon.Code.SUN_CLOUDY_BRIGHT_NIGHT -> R.string.WeatherCode_SunCloudyBright
            Icon.Code.SUNNY -> R.string.WeatherCode_Sunny
            Icon.Code.SUNNY_NIGHT -> R.string.WeatherCode_Sunny_Night
        }
    }

    /**
     * Repeats the loaded bitmap as the layout's background.
     */
    private class BackgroundTileTarget(private val layout: CoordinatorLayout) : SimpleTarget<Drawable>() {
        /**
         * Only bitmap drawables can take a tile mode. Any other drawable is ignored and the layout
         * keeps its previous background.
         */
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            if (resource is BitmapDrawable) {
                // Repeat mode is set on both axes before the drawable is assigned, so a small
                // pattern image fills the whole layout instead of being stretched.
                resource.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                layout.background = resource
            }
        }
    }
}
