/*
 * Loads weather forecasts for objects known by a local id by mapping that id to exactly one
 * backend id and forwarding the call to the default data source with the same caching options. A
 * non-local id, a missing default source or a failed mapping gives a request with a null result.
 */
package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.WeatherModule;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.weather.WeatherForecast;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

public class LocalWeatherDataSource implements WeatherModule.DataSource {

	private OAX mOA;

	public OAX getOA() {
		return mOA;
	}

	public void setOA( OAX oa ) {
		mOA = oa;
	}

	@Override
	public BaseRequest<WeatherForecast> loadForecast( final WeatherModule.DataSource defaultDataSource, final String id, final CachingOptions cachingOptions ) {
		// The mapping runs synchronously on the calling thread, and the forecast is requested only
		// when the mapping returns exactly one backend id.
		if ( SyncUtils.isLocalId( id ) && defaultDataSource != null ) {
			List<String> listResult = RepositoryManager.instance( getOA().getContext() ).mapLocalIdsToBackendIdsOrFail( CollectionUtils.wrap( id ) );
			if ( listResult != null && listResult.size() == 1 ) {
				return defaultDataSource.loadForecast( null, listResult.get( 0 ), cachingOptions );
			}
		}

		return RequestFactory.createResultRequest( null );
	}
}
