package com.zendelix.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.weather.WeatherForecast;

/**
 * The module interface of {@link com.zendelix.sdk.api.weather.WeatherApi}.
 */
public interface WeatherModule extends BaseModule
{
    BaseRequest<WeatherForecast> loadForecast(@NonNull ApiLocation location);

    BaseRequest<WeatherForecast> loadForecast(@NonNull String id);

    BaseRequest<WeatherForecast> loadForecast(@NonNull ApiLocation location, @Nullable CachingOptions cachingOptions);

    BaseRequest<WeatherForecast> loadForecast(@NonNull String id, @Nullable CachingOptions cachingOptions);


    /**
     * Loads forecasts before (or instead of) the remote source; {@code nextDataSource} is the
     * source to fall back to, or null.
     */
    interface DataSource
    {
        BaseRequest<WeatherForecast> loadForecast(@Nullable DataSource nextDataSource, @NonNull String id, @Nullable CachingOptions cachingOptions);
    }
}
