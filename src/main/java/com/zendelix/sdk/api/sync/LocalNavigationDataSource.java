/*
 * Serves navigation GeoJSON for an object from an offline blob when possible, and otherwise hands
 * the request to the default data source. A blob lookup request is chained into a step that checks
 * the blob. It needs a data URI and "sources" metadata that match the query, and then parses the
 * stored file. Any failure along that path falls through to a second chain. That chain first maps
 * the local id to one backend id on a blocking request and then calls the default source with it.
 * setOA must be called first, because every step reads the context from the shared OAX field.
 */
package com.zendelix.sdk.api.sync;

import android.net.Uri;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.NavigationModule;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.RoutingModule;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.navigation.NavigationQuery;
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob;
import com.zendelix.sdk.api.util.StreamUtils;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

/**
 * A Navigation data source that fetches data from local content first, or if not available
 * delegates the request to the default data source.
 */
public class LocalNavigationDataSource implements NavigationModule.DataSource {

	/**
	 * Shared by both chained steps for context access; while it is null, loadNavigationGeoJson
	 * does nothing but return a null result.
	 */
	private OAX mOA;

	public OAX getOA() {
		return mOA;
	}

	public void setOA( OAX oa ) {
		mOA = oa;
	}

	@Override
	public BaseRequest<GeoJsonFeatureCollection> loadNavigationGeoJson( final NavigationModule.DataSource defaultDataSource, final String id, final NavigationQuery query, final CachingOptions cachingOptions ) {
		// Without an OAX there is no context for either the blob store or the id mapping, so
		// neither the local path nor the default source is tried.
		if ( mOA == null ) {
			return RequestFactory.createResultRequest( null );
		}

		// The blob is looked up by the object id together with the fixed navigation blob name, so
		// each object has at most this one navigation blob to check.
		final BaseRequest<SyncBlob> blobRequest = RepositoryManager.instance( mOA.getContext() ).getOffline().getBlob( id, OfflineRepository.KEY_BLOB_NAVIGATION );

		return new ChainedOptionalRequest<SyncBlob, GeoJsonFeatureCollection>( blobRequest ) {
			@Override
			public BaseRequest<GeoJsonFeatureCollection> with( SyncBlob blob ) {
				// A missing blob or a null query skips the local read entirely and goes straight
				// to delegation below.
				if ( blob != null && query != null ) {
					ObjectNode metaData = blob.getMetadata();
					String dataUriString = blob.getDataUri();
					Uri dataUri = ( dataUriString != null ? Uri.parse( dataUriString ) : null );
					if ( dataUri != null && metaData != null && metaData.has( OfflineRepository.METADATA_KEY_BLOB_NAVIGATION_SOURCES ) ) {
						ObjectMapper mapper = ObjectMappers.getSharedValidatingMapper();
						// The stored "sources" node is turned back into a set of routing sources
						// so that it can be compared with the query's sources.
						Set<RoutingModule.RoutingSource> metaDataSources = mapper.convertValue( metaData.path( OfflineRepository.METADATA_KEY_BLOB_NAVIGATION_SOURCES ), new TypeReference<Set<RoutingModule.RoutingSource>>() {
						} );
						// Stored data is used only when the sources match exactly as sets, so a
						// blob saved for sources {A, B} does not answer a query for {A} alone.
						if ( metaDataSources != null && metaDataSources.equals( query.getSources() ) ) {
							// The stream is closed by try-with-resources; an IOException here, or
							// a null stream, falls through to delegation instead of failing the
							// request.
							try ( InputStream inputStream = StreamUtils.getStreamFromUri( mOA.getContext(), Uri.parse( blob.getDataUri() ) ) ) {
								if ( inputStream != null ) {
									GeoJsonFeatureCollection featureCollection = ObjectMappers.getSharedValidatingMapper().readValue( inputStream, GeoJsonFeatureCollection.class );
									if ( featureCollection != null ) {
										return RequestFactory.createResultRequest( featureCollection );
									}
								}
							} catch ( IOException exception ) {
								exception.printStackTrace();
							}
						}
					}
				}

				// We didn't obtain a usable blob: delegate
				// The default data source needs the backend id, so map the local id first
				BaseRequest<String> idRequest = mOA.util().block( new Block<String>() {
					@Override
					public String get() {
						// The mapping result is accepted only when it has exactly one element;
						// otherwise the block yields null and that null is passed on as the id.
						List<String> listResult = RepositoryManager.instance( getOA().getContext() ).mapLocalIdsToBackendIdsOrFail( CollectionUtils.wrap( id ) );
						// must contain exactly one element
						if ( listResult != null && listResult.size() == 1 ) {
							return listResult.get( 0 );
						}
						else {
							return null;
						}
					}
				} );

				return new ChainedRequest<String, GeoJsonFeatureCollection>( idRequest ) {
					@Override
					public BaseRequest<GeoJsonFeatureCollection> with( String input ) {
						// The default source is called with null in its own default-source
						// parameter and with the mapped backend id.
						return defaultDataSource.loadNavigationGeoJson( null, input, query, cachingOptions );
					}
				};
			}
		};
	}
}
