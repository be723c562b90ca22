/*
 * Loads weather forecasts by coordinates or by id. A location request goes straight to the
 * weather/location endpoint with lat and lng query parameters. An id request first asks the
 * DataSource from the configuration, passing the inner remote source as the next one, and falls
 * back to that remote source when the configured one yields null or when none is configured. The
 * remote source only contacts the server for ids made up of digits.
 */
package com.zendelix.sdk.api.weather;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.WeatherModule;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.weather.WeatherForecast;

import okhttp3.Request;

public class WeatherApi extends BaseApi implements WeatherModule {

    // The data source delegate

    private final DataSource mRemoteDataSource = new RemoteDataSource();

    public WeatherApi(@NonNull OABase base, @NonNull Configuration configuration) {
        super(base, configuration);
    }

    @Override
    public BaseRequest<WeatherForecast> loadForecast(@NonNull ApiLocation location) {
        return loadForecast(location, null);
    }

    @Override
    public BaseRequest<WeatherForecast> loadForecast(@NonNull String id) {
        return loadForecast(id, null);
    }

    @Override
    public BaseRequest<WeatherForecast> loadForecast(@NonNull ApiLocation location, @Nullable CachingOptions cachingOptions) {
        // Builds a GET such as weather/location?lat=47.5&lng=8.25 from Double.toString of the
        // coordinates, parses the Response wrapper and unwraps its single forecast.
        return RequestFactory.createSingleResultRequest(
                createBaseRequest(createWeatherRequest(location), new TypeReference<Response<ContentsAnswer<WeatherForecast>, WeatherForecast>>() {}, cachingOptions));
    }

    @Override
    public BaseRequest<WeatherForecast> loadForecast(@NonNull String id, @Nullable CachingOptions cachingOptions) {
        DataSource dataSource = getConfiguration().getWeatherDataSource();
        if (dataSource != null) {
            // The configured source gets the remote source as its nextDataSource argument.
            BaseRequest<WeatherForecast> dataSourceRequest = dataSource.loadForecast(mRemoteDataSource, id, cachingOptions);
            return new ChainedOptionalRequest<WeatherForecast, WeatherForecast>(dataSourceRequest) {
                @Override
                public BaseRequest<WeatherForecast> with(final WeatherForecast result) {
                    // A non-null forecast is passed on as a ready result; null triggers a second
                    // lookup through the remote source with the same id and caching options.
                    if (result != null) {
                        return RequestFactory.createResultRequest(result);
                    }

                    // No result from the configured data source, fall back to the remote one

                    return mRemoteDataSource.loadForecast(null, id, cachingOptions);
                }
            };
        } else {
            // No weather data source
            return mRemoteDataSource.loadForecast(null, id, cachingOptions);
        }
    }

    private Request createWeatherRequest(@NonNull final String id) {
        return createHttpGet(getBaseUriBuilder()
                .appendPath("weather")
                .appendPath(id));
    }

    private Request createWeatherRequest(@NonNull final ApiLocation location) {
        return createHttpGet(getBaseUriBuilder()
                .appendPath("weather")
                .appendPath("location")
                .appendQueryParameter("lat", Double.toString(location.getLatitude()))
                .appendQueryParameter("lng", Double.toString(location.getLongitude())));
    }

    @NonNull
    @Override
    public CachingOptions getDefaultCachingOptions() {
        // Defaults for this module: a max-stale of 1800 with the UPDATE policy.
        return CachingOptions.builder()
                .maxStale(1800)
                .policy(CachingOptions.Policy.UPDATE)
                .build();
    }

    /**
     * Server-backed source used as the fallback; nextDataSource is ignored. An id of only ASCII
     * digits such as 4711 becomes a GET on weather/4711, while an id like abc, or an empty one,
     * returns a null forecast without any request.
     */
    private class RemoteDataSource implements DataSource {
        @Override
        public BaseRequest<WeatherForecast> loadForecast(@Nullable DataSource nextDataSource, @NonNull String id, @Nullable CachingOptions cachingOptions) {
            if (id.matches("[0-9]+")) {
                return RequestFactory.createSingleResultRequest(
                        createBaseRequest(createWeatherRequest(id), new TypeReference<Response<ContentsAnswer<WeatherForecast>, WeatherForecast>>() {}, cachingOptions));
            } else {
                return new ResultRequest<>(
                        (WeatherForecast) null);
            }
        }
    }

}
