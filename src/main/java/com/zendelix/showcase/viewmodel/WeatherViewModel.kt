/*
 * Serves a weather forecast per id and reverse-geocoded addresses per location. The forecast live
 * data is cached for one id and replaced when the id changes, with a default refresh and an
 * UPDATE-policy forceRefresh. Summary live data are never reused: each lookup runs client.lookup
 * inside an SDK block, and every instance is kept in a list so onCleared can unregister them all.
 * onCleared also calls cancel on the view model's own OAX instance.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.geocode.CacheGeoPlaceSource
import com.zendelix.geocode.GeoPlaceResolver
import com.zendelix.geocode.GeoAddress
import com.zendelix.geocode.ReverseGeocoder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.showcase.framework.membership.toLocation
import com.zendelix.showcase.livedata.BroadcastLiveData

class WeatherViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    /**
     * The resolver is built with a ReverseGeocoder and a CacheGeoPlaceSource as its sources.
     */
    private val client = GeoPlaceResolver.create()
        .withSource(ReverseGeocoder(application))
        .withSource(CacheGeoPlaceSource())

    private var forecastId: String? = null

    private var forecastLiveData: BroadcastLiveData<WeatherForecast>? = null

    private val summaryLiveData = mutableListOf<BroadcastLiveData<GeoAddress>>()

    fun getForecast(id: String): LiveData<WeatherForecast> {
        // The cached forecast is reused only for the same id; a new id builds a fresh live data
        // and the old one is unregistered.
        if (forecastLiveData != null && id == this.forecastId) {
            return forecastLiveData!!
        }

        forecastLiveData?.unregister()
        this.forecastId = id

        // The forecast loaders capture the id parameter, so a replaced instance keeps loading its
        // own id.
        object : BroadcastLiveData<WeatherForecast>(getApplication()) {
            override fun refresh() {
                oaxClient.weather().loadForecast(id).async(object : ResultListener<WeatherForecast?> {
                    override fun onResult(result: WeatherForecast?) {
                        value = result
                    }
                })
            }

            override fun forceRefresh() {
                oaxClient.weather().loadForecast(id, CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
                    .async(object : ResultListener<WeatherForecast?> {
                        override fun onResult(result: WeatherForecast?) {
                            value = result
                        }
                    })
            }
        }.also {
            forecastLiveData = it
            it.register()
            return it
        }
    }

    fun getForecastSummary(location: ApiLocation): LiveData<GeoAddress> {
        // No instance is cached here: each call registers a new live data, and onCleared
        // unregisters it.
        object : BroadcastLiveData<GeoAddress>(getApplication()) {
            override fun refresh() {
                // oaxClient.cancel() is called before each new lookup is started.
                oaxClient.cancel()
                // The lookup runs inside a Block through util().block, and its result, null
                // included, becomes the value.
                oaxClient.util().block(Block { client.lookup(location.toLocation()) })
                    .async(object : ResultListener<GeoAddress> {
                        override fun onResult(result: GeoAddress?) {
                            value = result
                        }
                    })
            }
        }.also {
            // The list grows by one entry for each call until onCleared empties it.
            summaryLiveData.add(it)
            it.register()
            return it
        }
    }

    override fun onCleared() {
        super.onCleared()

        oax.cancel()

        forecastLiveData?.unregister()
        summaryLiveData.forEach { it.unregister() }
        summaryLiveData.clear()
    }

    /**
     * Does nothing until getForecast has been called. refresh uses the UPDATE-policy load instead.
     */
    fun reload() {
        forecastLiveData?.refresh()
    }

    fun refresh() {
        forecastLiveData?.forceRefresh()
    }
}
